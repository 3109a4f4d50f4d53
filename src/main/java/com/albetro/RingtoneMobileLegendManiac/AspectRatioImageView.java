/*
 * Sizes an image view to its drawable's aspect ratio. The constructor reads the adjust bit flags,
 * an optional anchor ancestor id and two ratios from XML attributes. onMeasure first shrinks the
 * available space to the anchor's size times those ratios, then derives an exact width and height
 * from the drawable's intrinsic size. When the drawable, its size or the flags are missing, it
 * falls back to the standard ImageView measurement.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Special image view that resizes itself to accommodate a specific aspect ratio.
 * Supports images scaled to fit X or Y, with the option to anchor the
 * maximum dimension to an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
     * sets both and 0 leaves measurement to ImageView.
     */
    final private boolean adjustWidth;
    final private boolean adjustHeight;
    final private double widthRatio;
    final private double heightRatio;
    /**
     * A value of -1 means no anchor, and then the ratios, which default to 1, are ignored.
     */
    final private int anchorViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        anchorViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_sizeAnchor, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The array is released once every value has been copied into the final fields, and it
        // must not be read after this.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are the spec sizes minus padding, the content limits that the anchor step may
        // shrink and the ratio math scales into.
        double availableWidth = widthSize - paddingWidth;
        double availableHeight = heightSize - paddingHeight;
        double constraintWidth;
        double constraintHeight;

        // apply desired width and height ratios
        if (anchorViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View currentView = this;
            ViewParent parent;
            // the root's parent is not a View, so stop there
            while ((parent = currentView.getParent()) instanceof View) {
                View anchorView = (View) parent;
                if (anchorView.getId() == anchorViewId) {
                    ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those cases use the anchor's last measured size. For
                        // example, width 1000 with widthRatio 0.5 and 20 padding gives 480.
                        if (layoutParams.width > 0) {
                            constraintWidth = layoutParams.width * widthRatio;
                        } else {
                            constraintWidth = anchorView.getMeasuredWidth() * widthRatio;
                        }
                        constraintWidth -= paddingWidth;
                        if (layoutParams.height > 0) {
                            constraintHeight = layoutParams.height * heightRatio;
                        } else {
                            constraintHeight = anchorView.getMeasuredHeight() * heightRatio;
                        }
                        constraintHeight -= paddingHeight;
                        // The anchor can only shrink the limits, never enlarge them, and a
                        // non-positive constraint is ignored.
                        if (constraintWidth > 0 && availableWidth > constraintWidth) {
                            availableWidth = constraintWidth;
                        }
                        if (constraintHeight > 0 && availableHeight > constraintHeight) {
                            availableHeight = constraintHeight;
                        }
                    }
                    // The search stops at the nearest ancestor with the id. If none matches, the
                    // loop ends at the root and the limits stay unchanged.
                    break;
                }
                currentView = anchorView;
            }
        }

        // determine width and height to use
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (adjustWidth && adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables such as plain colors report -1 for intrinsic size, so there is no ratio to
            // keep and the default measurement applies.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The smaller scale fits the image inside both limits. With limits of 480 by 600
                // and a 200 by 100 drawable, the factors are 2.4 and 6, so 2.4 gives 480 by 240
                // plus padding. Math.abs keeps the factor non-negative when padding exceeds the
                // spec size.
                double factor = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (factor * intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (factor * intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            }
        } else if (adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // This keeps the given width spec and sets an exact height from the available
                // width. Adding 0.5 before the int cast rounds to the nearest pixel, so a 480
                // limit with a 200 by 100 drawable gives a height of 240 plus padding.
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (0.5 + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));
            }
        } else if (adjustHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // This mirrors the width branch: the height spec is kept and the width is derived
                // as availableHeight times intrinsic width over intrinsic height.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (0.5 + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
