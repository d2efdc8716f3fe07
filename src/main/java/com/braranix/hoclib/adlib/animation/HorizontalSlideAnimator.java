package com.braranix.hoclib.adlib.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.braranix.hoclib.adlib.AdSize;

/**
 * "水平滑动"动画
 */
final class HorizontalSlideAnimator extends SwitchAnimation {

    @Override
    public Animation enterAnimation(int animDuration) {
        // Starts one ad width to the left, using the value from AdSize.getAdWidth(animDuration),
        // and slides to its resting place. The run always takes 1000 ms.
        Animation translate = new TranslateAnimation(
                -1.0f * AdSize.getAdWidth(animDuration), 0, 0, 0);
        translate.setDuration(1000L);
        return translate;
    }

    @Override
    public Animation exitAnimation(int animDuration) {
        // Slides right by one ad width from its resting place.
        Animation translate = new TranslateAnimation(
                0, AdSize.getAdWidth(animDuration), 0, 0);
        translate.setDuration(1000L);
        return translate;
    }
}
