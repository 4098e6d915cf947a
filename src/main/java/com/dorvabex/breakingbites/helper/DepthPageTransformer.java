/*
 * The pager calls transformPage for each page with its offset from the current one: 0 is the
 * current page, -1 the page above and 1 the page below.
 */
package com.dorvabex.breakingbites.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Pages vertically: the page going up slides off, the next waits behind it, fading in and growing. */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        // Only alpha is set out here; translation and scale keep their last values.
        if (position < -1 || position > 1) {
            view.setAlpha(0);
            return;
        }
        // Undo the pager's horizontal placement.
        view.setTranslationX(view.getWidth() * -position);
        if (position <= 0) {
            view.setAlpha(1);
            view.setTranslationY(view.getHeight() * position);
            view.setScaleX(1);
            view.setScaleY(1);
        } else {
            // At position 0.5 the scale is 0.75 + 0.25 × 0.5 = 0.875 and the alpha is 0.5.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            view.setAlpha(1 - position);
            view.setTranslationY(0);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
