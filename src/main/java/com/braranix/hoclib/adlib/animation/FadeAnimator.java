/*
 * Supplies a one-second fade pair for switching ads, fading the incoming ad in and the outgoing
 * one out. adSize is not used.
 */
package com.braranix.hoclib.adlib.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * "渐现"动画
 */
final class FadeAnimator extends SwitchAnimation {

    @Override
    public Animation enterAnimation(int adSize) {
        // Fades in from transparent to opaque. The run always takes 1000 ms.
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1000L);
        return alphaAnimation;
    }

    @Override
    public Animation exitAnimation(int adSize) {
        // The reverse of the entry, going from fully opaque to transparent over the same 1000 ms.
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000L);
        return alphaAnimation;
    }
}
