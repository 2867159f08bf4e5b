/*
 * A ViewPager that adds only the constructor needed to inflate it from XML layouts.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ResultsPager extends ViewPager {
  public ResultsPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
