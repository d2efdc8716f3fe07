package com.braranix.hoclib.adlib.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.braranix.hoclib.adlib.AdSize;

/**
 * "垂直滑动"动画
 */
final class VerticalSlideAnimator extends SwitchAnimation {

    @Override
    public Animation enterAnimation(int animDuration) {
        // Starts one ad height above, using the value from AdSize.getAdHeight(animDuration), and
        // slides down into place. The run always takes 1000 ms.
        Animation translate = new TranslateAnimation(
                0, 0, -1.0f * AdSize.getAdHeight(animDuration), 0);
        translate.setDuration(1000L);
        return translate;
    }

    @Override
    public Animation exitAnimation(int animDuration) {
        // Slides down by one ad height from its resting place.
        Animation translate = new TranslateAnimation(
                0, 0, 0, AdSize.getAdHeight(animDuration));
        translate.setDuration(1000L);
        return translate;
    }
}
