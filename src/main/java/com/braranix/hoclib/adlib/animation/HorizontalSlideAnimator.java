package com.braranix.hoclib.adlib.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.braranix.hoclib.adlib.AdSize;

/**
 * "水平滑动"动画
 */
final class HorizontalSlideAnimator extends SwitchAnimation {

    @Override
    public Animation enterAnimation(int adSize) {
        // Starts one ad width to the left, using the value from AdSize.getAdWidth(adSize),
        // and slides to its resting place. The run always takes 1000 ms.
        Animation translate = new TranslateAnimation(
                -1.0f * AdSize.getAdWidth(adSize), 0, 0, 0);
        translate.setDuration(1000L);
        return translate;
    }

    @Override
    public Animation exitAnimation(int adSize) {
        // Slides right by one ad width from its resting place.
        Animation translate = new TranslateAnimation(
                0, AdSize.getAdWidth(adSize), 0, 0);
        translate.setDuration(1000L);
        return translate;
    }
}
