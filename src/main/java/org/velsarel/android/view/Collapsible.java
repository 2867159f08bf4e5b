/*
 * Implements an expandable section whose first child must be a CollapsibleContent. Tapping the top
 * row flips the section between open and closed and, when animated, resizes the content between a
 * heading height and its full natural height. Flags shared with CollapsibleContent make it
 * snapshot itself and draw that image while sizes change. While opening, the attached ScrollView
 * scrolls toward the section. setTitle must run before the first touch or toggle, because it looks
 * up the tagged top row and icon, and setScrollView must run before an animated toggle.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.velsarel.android.R;

/**
 * A clickable component that becomes open when clicked, showing what is inside.
 */
public class Collapsible extends LinearLayout implements View.OnTouchListener {

  public interface OnToggleListener {
    public void onToggle(Collapsible collapsible, boolean opened);
  }

  /**
   * Both values are in dp and are converted to pixels in the constructors; at density 2.0, 40 * 2
   * + 0.5 = 80.5, which truncates to 80 px.
   */
  private static final float HEADING_HEIGHT = 40.0f;
  private static final float BOTTOM_PADDING = 10.0f;

  private RelativeLayout topRow;
  private ImageView plusOrMinus;
  private final int contentMinHeight;
  private ScrollView scrollView;
  private OnToggleListener onToggleListener;
  /**
   * The Collapsible's own height, captured when an animation starts and held while the content
   * measures as if open.
   */
  private int overrideMeasuredHeight;
  private boolean open = false;
  private int titleResId;
  private final int bottomPaddingHeight;

  public Collapsible(Context context) {
    super(context);
    float scale = getResources().getDisplayMetrics().density;
    contentMinHeight = (int) (HEADING_HEIGHT * scale + 0.5f);
    this.bottomPaddingHeight = (int) (BOTTOM_PADDING * scale + 0.5f);
  }

  public Collapsible(Context context, AttributeSet attrs) {
    super(context, attrs);
    float scale = getResources().getDisplayMetrics().density;
    contentMinHeight = (int) (HEADING_HEIGHT * scale + 0.5f);
    this.bottomPaddingHeight = (int) (BOTTOM_PADDING * scale + 0.5f);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // During animation, keep the height measured before the animation started
    if(getContent().drawAsIfOpened) {
      super.onMeasure(
          widthMeasureSpec,
          MeasureSpec.makeMeasureSpec(overrideMeasuredHeight, MeasureSpec.EXACTLY));
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  private void setup() {
    if(topRow == null) {
      topRow = (RelativeLayout) findViewWithTag("top_row");
    }
    topRow.setOnTouchListener(this);
    if(plusOrMinus == null) {
      plusOrMinus = (ImageView) findViewWithTag("plus_or_minus");
    }
  }

  public void setTitle(int resId) {
    setup();
    this.titleResId = resId;
    ((TextView) findViewWithTag("title")).setText(resId);
  }

  public int getTitle() {
    return titleResId;
  }

  @Override
  public boolean onTouch(View view, MotionEvent e) {
    // The pressed highlight depends on the current state, since open only flips on ACTION_UP.
    if(e.getAction() == MotionEvent.ACTION_DOWN) {
      topRow.setBackgroundResource(
          open
          ? R.drawable.collapsible_open_highlight
          : R.drawable.collapsible_closed_highlight);
    }
    if(e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
      topRow.setBackgroundResource(android.R.color.transparent);
      if(e.getAction() == MotionEvent.ACTION_UP) {
        // this collapsible was clicked or tapped
        toggle(true);
      }
    }
    // tell Android this view was tapped so it won't send the event to a view behind
    return true;
  }

  /**
   * Measuring at the content's current width with an AT_MOST 10000 bound yields its full natural
   * height, which is the animation target. Without animation, the content simply wraps its
   * children. The listener is told at once, before any animation finishes.
   */
  public void toggle(boolean animate) {
    open = !open;
    plusOrMinus.setImageResource(open ? R.drawable.minus : R.drawable.plus);
    getContent().measure(
        MeasureSpec.makeMeasureSpec(getContent().getMeasuredWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST));
    int height = getContent().getMeasuredHeight();
    if(animate) {
      OpenCloseAnimation a = new OpenCloseAnimation(open, this, scrollView, height, contentMinHeight, bottomPaddingHeight);
      a.initialize();
      startAnimation(a);
    }
    else {
      getContent().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
      requestLayout();
    }
    if(onToggleListener != null) {
      onToggleListener.onToggle(this, open);
    }
  }

  public CollapsibleContent getContent() {
    return (CollapsibleContent) getChildAt(0);
  }

  public void setScrollView(ScrollView scrollView) {
    this.scrollView = scrollView;
  }

  public void setOnToggleListener(OnToggleListener onToggleListener) {
    this.onToggleListener = onToggleListener;
  }

  /**
   * Sums getTop from of up through its parents until it reaches upTo, giving of's y position
   * inside upTo; of must be a descendant of upTo.
   */
  private static int calculateYOffset(View upTo, View of) {
    int offset = 0;
    while(of != upTo) {
      offset += of.getTop();
      of = (View) of.getParent();
    }
    return offset;
  }

  class OpenCloseAnimation extends Animation implements Animation.AnimationListener {
    private final Collapsible collapsible;
    private final CollapsibleContent content;
    private final int scrollStart;
    private final int targetHeight, minHeight, collapsibleYOffset;
    private final Rect visibilityRequest;
    private final boolean open;

    public OpenCloseAnimation(boolean open, Collapsible collapsible, final ScrollView scrollView, int measuredHeight, int minHeight, int padding) {
      this.open = open;
      this.collapsible = collapsible;
      this.content = collapsible.getContent();
      this.scrollStart = scrollView.getScrollY();
      this.targetHeight = measuredHeight;
      this.minHeight = minHeight;
      this.visibilityRequest = new Rect();
      // Target scroll position: the content's top inside the scroll view less the padding, so some
      // space stays visible above it.
      this.collapsibleYOffset = calculateYOffset(scrollView, content) - padding;
      visibilityRequest.left = 0;
      visibilityRequest.right = content.getMeasuredWidth();
      visibilityRequest.top = 0;
      setInterpolator(new DecelerateInterpolator());
      // Longer content animates longer: 600 px gives 300 + 300 = 600 ms, and anything from 1900 px
      // up is capped at 1250 ms.
      setDuration(Math.min(300 + measuredHeight / 2, 1250));
      setAnimationListener(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Frames are skipped until CollapsibleContent has drawn its snapshot and cleared this flag,
      // so heights only change once the image exists.
      if(content.skipAnimationTransform) {
        return;
      }
      if(!open) {
        interpolatedTime = 1.0f - interpolatedTime;
      }
      // Height interpolates from minHeight to targetHeight, reversed when closing; with target
      // 500, min 80 and time 0.5, (500 - 80) * 0.5 + 80 = 290.
      content.getLayoutParams().height = ((int) ((targetHeight - minHeight) * interpolatedTime)) + minHeight;
      collapsible.requestLayout();
      if(open) {
        // Only when opening, moves from the scroll position at start toward collapsibleYOffset,
        // using the enclosing Collapsible's scrollView field.
        int y = (int) (scrollStart + (collapsibleYOffset - scrollStart) * interpolatedTime);
        scrollView.scrollTo(0, y);
      }
    }

    @Override
    public boolean willChangeBounds() {
      return true;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // show children again
      content.animationRunning = false;
      // Children 0 and 1 are never hidden, so only the rest need restoring.
      for(int i = 2; i < content.getChildCount(); i++) {
        View child = content.getChildAt(i);
        child.setVisibility(View.VISIBLE);
      }
      collapsible.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void initialize() {
      content.animationRunning = true;
      // On this path the content measures fully open at targetHeight, and its dispatchDraw draws
      // the image, hides the children and clears these flags. Closing with an existing snapshot
      // reuses it and hides the children directly.
      if(open || content.cachedImage == null) {
        // cache a snapshot of children to hide them instantly; an older one is dropped, so the
        // content is drawn anew
        content.cachedImage = null;
        content.hideChildren = true;
        content.drawAsIfOpened = true;
        content.skipAnimationTransform = true;
        content.targetMeasuredHeight = targetHeight;
        collapsible.overrideMeasuredHeight = collapsible.getMeasuredHeight();
        content.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
      }
      else {
        if(!open) {
          // hide children
          for(int i = 2; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            child.setVisibility(View.GONE);
          }
        }
      }
      collapsible.requestLayout();
    }
  }
}
