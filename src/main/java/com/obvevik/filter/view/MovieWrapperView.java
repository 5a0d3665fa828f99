/*
 * FrameLayout with the three standard view constructors, so it can be built from code or inflated
 * with attributes and a default style, and it measures exactly as a plain FrameLayout does.
 */
package com.obvevik.filter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MovieWrapperView extends FrameLayout {

  public MovieWrapperView(Context context) {
    super(context);
  }
  public MovieWrapperView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public MovieWrapperView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
