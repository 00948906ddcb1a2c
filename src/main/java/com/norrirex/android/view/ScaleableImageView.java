/*
 * Sizes an ImageView by its drawable's proportions inside the limits from its parent. onMeasure
 * takes both spec sizes, keeps the full width when the proportional height fits, and otherwise
 * narrows the width to match the full height. Without a drawable, ImageView's own measurement
 * applies.
 */
package com.norrirex.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps the drawable's aspect ratio within the measured bounds.
 */
public class ScaleableImageView extends ImageView {

    public ScaleableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScaleableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final Drawable d = getDrawable();

        if(d != null){
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // A zero intrinsic side would make the ratio divide by zero, so in that case the spec
            // sizes are used unchanged.
            if(d.getIntrinsicWidth() != 0 && d.getIntrinsicHeight() != 0) {
                // This is the height needed at full width, truncated by integer division: a
                // 200x100 drawable in a 400-wide slot needs 200.
                int h = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
                // With 400x150 available, 200 exceeds 150, so the width becomes 200*150/100 = 300.
                if(h > height) {
                    // too tall for the available height: scale the width down instead
                    width = d.getIntrinsicWidth() * height / d.getIntrinsicHeight();
                } else {
                    // The drawable fits, so the full width is kept and the height shrinks to the
                    // ratio.
                    height = h;
                }
                setMeasuredDimension(width, height);
            } else {
                setMeasuredDimension(width, height);
            }

        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
