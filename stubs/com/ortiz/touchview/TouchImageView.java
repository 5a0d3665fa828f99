// Stand-in for com.ortiz.touchview.TouchImageView (the TouchImageView library, not served): an
// ImageView with setTopCenter. With top-centre on, the image is fitted into the view (aspect kept)
// and aligned to its top centre through an image matrix; off restores the view's own scale type.
// No touch zoom or pan.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private boolean topCenter;
    private ScaleType ownScaleType;

    public TouchImageView(Context context) {
        super(context);
    }

    public void setTopCenter(boolean topCenter) {
        this.topCenter = topCenter;
        if (topCenter) {
            if (getScaleType() != ScaleType.MATRIX)
                ownScaleType = getScaleType();
            setScaleType(ScaleType.MATRIX);
            fitTopCenter();
        } else if (getScaleType() == ScaleType.MATRIX && ownScaleType != null) {
            setScaleType(ownScaleType);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitTopCenter();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitTopCenter();
    }

    private void fitTopCenter() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!topCenter || drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        float scale = Math.min((float) width / drawable.getIntrinsicWidth(),
                (float) height / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round((width - drawable.getIntrinsicWidth() * scale) / 2), 0);
        setImageMatrix(matrix);
    }
}
