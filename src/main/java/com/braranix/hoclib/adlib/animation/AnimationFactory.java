/*
 * Picks a SwitchAnimation subclass by id. 66 has no case of its own and, like any unknown id such
 * as 0, falls to the default FadeAnimator.
 */
package com.braranix.hoclib.adlib.animation;

/**
 * 按动画 id 生成切换动画: 66 渐现, 67 水平滑动, 68 垂直滑动, 69 旋转, 其余渐现
 */
public final class AnimationFactory {
    public static SwitchAnimation create(int id) {
        switch (id) {
            case 67:
                return new HorizontalSlideAnimator();
            case 68:
                return new VerticalSlideAnimator();
            case 69:
                return new RotateAnimator();
            default:
                return new FadeAnimator();
        }
    }
}
