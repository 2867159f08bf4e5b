/*
 * Passes each scroll position change to at most one registered listener, after ScrollView has
 * handled it. The listener receives this view, the new horizontal and vertical offsets, and the
 * previous ones.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view which notifies interested parties of scroll events.
 */
public class ObservableScrollView extends ScrollView {
  private OnScrollChangedListener onScrollChangedListener;

  public ObservableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Replaces any earlier listener; passing null stops notifications.
   */
  public void setOnScrollChangedListener(OnScrollChangedListener listener) {
    this.onScrollChangedListener = listener;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (onScrollChangedListener != null) {
      onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }
  }

  public interface OnScrollChangedListener {
    void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt);
  }
}
