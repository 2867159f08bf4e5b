package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Container for a collapsible's children that draws a cached snapshot of itself
 * while the open/close animation runs.
 */
public class CollapsibleContent extends LinearLayout {

  /**
   * These flags are set by OpenCloseAnimation.initialize and cleared in dispatchDraw. Together
   * they control the frame where the snapshot is taken.
   */
  public ImageView cachedImage;
  private Canvas canvas;
  private Bitmap bitmap;

  public boolean animationRunning = false;
  public boolean drawAsIfOpened = false;
  public boolean hideChildren = false;
  public boolean skipAnimationTransform = false;

  public int targetMeasuredHeight = 0;

  public CollapsibleContent(Context context) {
    super(context);
  }

  public CollapsibleContent(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // The snapshot is taken only once the content is at least targetMeasuredHeight tall, that is,
    // laid out fully open.
    if(animationRunning && getMeasuredHeight() >= targetMeasuredHeight) {
      // draw the collapsible contents to the snapshot canvas once
      if(cachedImage == null) {
        // cache a snapshot of the view hierarchy
        this.bitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        this.cachedImage = new ImageView(getContext());
        // Bounds are cut to the target height.
        cachedImage.layout(0, 0, getMeasuredWidth(), targetMeasuredHeight);
        cachedImage.setImageBitmap(bitmap);
        cachedImage.setScaleType(ImageView.ScaleType.MATRIX);
        // The identity matrix draws the bitmap unscaled from the top-left while the height
        // changes.
        cachedImage.setImageMatrix(new Matrix());
        // The children are drawn into the bitmap, not to the screen.
        super.dispatchDraw(this.canvas);
      }
      // draw the cached snapshot
      cachedImage.draw(canvas);
      // Children are hidden only after the snapshot holds them. Clearing drawAsIfOpened returns
      // both views to normal measuring.
      if(hideChildren) {
        // hide children
        for(int i = 2; i < getChildCount(); i++) {
          View child = getChildAt(i);
          child.setVisibility(View.GONE);
        }
        hideChildren = false;
        drawAsIfOpened = false;
      }
      // Lets the animation start changing the height from the next frame.
      skipAnimationTransform = false;
    }
    else {
      // After the snapshot, the real children are not drawn until the animation ends.
      if(animationRunning && cachedImage != null) {
        // animating: draw the cached snapshot as a substitute to the real thing
        cachedImage.draw(canvas);
      }
      else {
        // normal mode of operation: draw the collapsible contents as usual
        super.dispatchDraw(canvas);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // During animation, measure the view as if it was fully open
    if(drawAsIfOpened) {
      super.onMeasure(
          MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST));
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
