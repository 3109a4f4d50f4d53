/*
 * Builds an AspectRatioImageView from a made-up attribute set, ties its size to a parent that has
 * the toolbar id, and measures it. The result must show that the anchor limits the size while the
 * drawable keeps its proportions.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fitsTheDrawableIntoTheAnchorShareItsAttributesGive() {
        // "width|height" lets both sides change; sizeAnchor names the view whose size, scaled by
        // widthRatio and heightRatio, bounds this one.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.sizeAnchor, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1")
                .build();
        FrameLayout anchor = new FrameLayout(RuntimeEnvironment.getApplication());
        anchor.setId(R.id.toolbar);
        // The anchor is never measured or laid out, so the 400 the view scales from has to come
        // from these layout params.
        anchor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        anchor.addView(view);

        // the anchor allows 400 * 0.5 = 200 of the 300 offered; the image keeps its 2:1 shape
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        // Height follows width: 200 wide at 100:50 gives 100, which is below both the 300 offered
        // and the anchor's 400 * 1.
        view.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
