/*
 * Makes the whole layout a touch target that highlights its first child while pressed. On release
 * it starts ShowInfoActivity with the given URL under the "searchUrl" extra. Nothing happens until
 * setSearchUrl installs the listener, and the layout needs at least one child.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.velsarel.android.R;
import org.velsarel.android.ShowInfoActivity;

/**
 * Provides a clickable <code>LinearLayout</code> which when clicked opens a
 * <code>ShowInfoActivity</code> for the search URL.
 */
public class InfoBox extends LinearLayout {

  public InfoBox(Context context) {
    super(context);
  }

  public InfoBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setSearchUrl(String searchUrl) {
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          getChildAt(0).setBackgroundResource(R.drawable.highlight_on);
          // Consuming ACTION_DOWN is what lets this listener receive the later UP or CANCEL event
          // for the same gesture.
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                   event.getAction() == MotionEvent.ACTION_CANCEL) {
          getChildAt(0).setBackgroundResource(R.drawable.highlight_off);
          // CANCEL only clears the highlight, and only a real release opens the activity. Other
          // actions, such as moves, return false.
          if (event.getAction() == MotionEvent.ACTION_UP) {
            Intent intent = new Intent(InfoBox.this.getContext(), ShowInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("searchUrl", searchUrl);
            intent.putExtras(bundle);
            InfoBox.this.getContext().startActivity(intent);
          }
          return true;
        }
        return false;
      }
    });
  }
}
