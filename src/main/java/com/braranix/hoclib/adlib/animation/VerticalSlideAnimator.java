package com.braranix.hoclib.adlib.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.braranix.hoclib.adlib.AdSize;

/**
 * "垂直滑动"动画
 */
final class VerticalSlideAnimator extends SwitchAnimation {

    @Override
    public Animation enterAnimation(int adSize) {
        // Starts one ad height above, using the value from AdSize.getAdHeight(adSize), and
        // slides down into place. The run always takes 1000 ms.
        Animation translate = new TranslateAnimation(
                0, 0, -1.0f * AdSize.getAdHeight(adSize), 0);
        translate.setDuration(1000L);
        return translate;
    }

    @Override
    public Animation exitAnimation(int adSize) {
        // Slides down by one ad height from its resting place.
        Animation translate = new TranslateAnimation(
                0, 0, 0, AdSize.getAdHeight(adSize));
        translate.setDuration(1000L);
        return translate;
    }
}
