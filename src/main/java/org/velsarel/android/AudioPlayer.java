/*
 * Plays a sound clip from a URL by downloading it completely into the app cache directory and then
 * handing that local file to one MediaPlayer shared by every instance. Each call to play starts
 * its own background thread. The threads lock on the shared player, so only one at a time resets
 * it, downloads, writes the cache file and starts playback. The listener callbacks only log what
 * the player reports.
 */
package org.velsarel.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AudioPlayer implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener {

    /**
     * Created once when the class loads and shared by all instances; play also uses it as its lock
     * object.
     */
    private static final MediaPlayer player;

    static {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setVolume(1.0f, 1.0f);
    }

    /**
     * Returns at once, and the download and playback run on a new thread named "audioplayer". Any
     * failure is logged there and is not passed back to the caller.
     */
    public void play(final String url, final Context context) {
        Runnable r = new Runnable() {

            public void run() {
                // One play at a time: the clips share the player and the cache file, so a newer
                // request waits until the clip before it has started.
                synchronized (player) {
                    FileOutputStream out  = null;
                    FileInputStream in = null;
                    InputStream remoteInputStream = null;
                    try {
                        // reset returns the player to its idle state, so setDataSource can be
                        // called again after an earlier clip has been loaded.
                        player.reset();
                        remoteInputStream = new URL(url).openStream();
                        // Every clip uses the same cache file name, so each download replaces the
                        // one before it.
                        File tempFile = new File(context.getCacheDir(), "sound.mp3");
                        // createNewFile returns false when the file already exists, so any
                        // leftover file is deleted first. If creation still fails, the method
                        // returns, and the finally block closes the remote stream.
                        tempFile.delete();
                        Log.i("audio", "temporary file: " + tempFile.getAbsolutePath());
                        if (!tempFile.createNewFile()) {
                            Log.e("audio", "failed to create file " + tempFile.getAbsolutePath());
                            return;
                        }

                        out = new FileOutputStream(tempFile);
                        byte[] buffer = new byte[512];

                        int bytesRead = 0;
                        // Copies 512 bytes at a time until read returns -1 at the end of the
                        // stream.
                        while ((bytesRead = remoteInputStream.read(buffer)) > 0)
                            out.write(buffer, 0, bytesRead);

                        remoteInputStream.close();

                        in = new FileInputStream(tempFile);
                        // The player reads from the fully downloaded local file rather than
                        // streaming from the URL.
                        player.setDataSource(in.getFD());

                        Log.i("audio", "Trying to play " + url);
                        player.setOnPreparedListener(AudioPlayer.this);
                        player.setOnErrorListener(AudioPlayer.this);
                        player.setOnBufferingUpdateListener(AudioPlayer.this);
                        player.setOnInfoListener(AudioPlayer.this);
                        player.setOnCompletionListener(AudioPlayer.this);
                        player.prepare();
                        player.start();

                        // The player keeps its own handle on the data after setDataSource, so the
                        // file can be deleted and the stream closed while the clip is still
                        // playing.
                        tempFile.delete();

                    } catch (Exception e) {
                        Log.e("audio", "Failed to play " + url, e);
                    } finally {
                        // The finally block runs on every path, including the early return, and
                        // ignores errors from each close.
                        Log.i("audio", "Release " + url);
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) { }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) { }
                        }
                        if (remoteInputStream != null) {
                            try {
                                remoteInputStream.close();
                            } catch (IOException e) { }
                        }
                    }
                }
            }
        };

        new Thread(r, "audioplayer").start();
    }

    public void onPrepared(MediaPlayer mp) {
        Log.i("audio", "Prepared");
        Log.i("audio", "Starting playback");
    }

    /**
     * Returning false marks the error as unhandled, so the player also calls onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("audio", "error: what=" + what + ", extra=" + extra);
        return false;
    }

    public void onCompletion(MediaPlayer mp) {
        Log.i("audio", "mediaplayer completed");
    }
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i("audio", "mediaplayer buffering status " + percent);
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("audio", "info: what=" + what + ", extra=" + extra);
        return false;
    }
}
