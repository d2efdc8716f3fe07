/*
 * Subclasses return the animation for the incoming and the outgoing ad, given its size code.
 */
package com.braranix.hoclib.adlib.animation;

import android.view.animation.Animation;

/**
 * 广告切换动画
 */
public abstract class SwitchAnimation {
    public abstract Animation enterAnimation(int adSize);

    public abstract Animation exitAnimation(int adSize);
}
