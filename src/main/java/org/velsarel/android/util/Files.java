/*
 * Reads a whole stream into a string and writes a string to a file, both as UTF-8.
 */
package org.velsarel.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Files {

  private Files() {

  }

  /**
   * Reads in chunks of 2048 chars until the end of the stream, then closes the stream through the
   * reader, so the caller must not reuse it.
   */
  public static String readStream(InputStream inputStream) throws IOException {
    StringBuilder text = new StringBuilder();
    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
    char[] buf = new char[2048];
    int count;
    while((count = r.read(buf)) != -1) {
      // Only the first count chars are valid after a short read.
      text.append(String.valueOf(buf, 0, count));
    }
    r.close();
    return text.toString();
  }

  /**
   * Replaces any existing file content; nothing is appended.
   */
  public static void writeString(File file, String s) throws IOException {
    byte[] bytes = s.getBytes("UTF-8");
    OutputStream out = new FileOutputStream(file);
    out.write(bytes);
    out.close();
  }

}
