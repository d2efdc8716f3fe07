/*
 * Spins the ad one full turn about its own center when switching ads, taking 1000 ms each way.
 * adSize is not used.
 */
package com.braranix.hoclib.adlib.animation;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * "旋转"动画
 */
final class RotateAnimator extends SwitchAnimation {

    @Override
    public Animation enterAnimation(int adSize) {
        // A RELATIVE_TO_SELF pivot of 0.5f on both axes puts the rotation point at the view's
        // center.
        Animation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(1000L);
        return rotateAnim;
    }

    @Override
    public Animation exitAnimation(int adSize) {
        // Going from -360 to 0 is still a full turn in the same direction as the entry, and it
        // ends at the unrotated position.
        Animation rotateAnim = new RotateAnimation(-360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(1000L);
        return rotateAnim;
    }
}
