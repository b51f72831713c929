/*
 * Static factories for the AnimationSets used to move banners in and out of view. Each push pair
 * slides the view along one axis while fading it. "In" sets move toward the view's resting
 * position and fade from transparent to opaque, and "out" sets do the reverse. Apart from
 * pushUpIn, which takes caller-supplied lengths, every child runs for DURATION milliseconds. The
 * hyperspace pair uses start offsets to run in stages, and each call builds a new set.
 */
package com.norlelor.asset.advertising.models;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationFactory {
    /**
     * Length in milliseconds shared by the fixed-length animations; the hyperspace start offsets
     * are also built on it.
     */
    private final static long DURATION = 350;

    /* Animation push up in with alpha transition. */
    public static AnimationSet pushUpIn(int fadeDuration, int slideDuration) {
        // Passing true makes the children share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);

        // X stays fixed while Y starts one full parent height below and ends at the view's own
        // position.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        // The slide and the fade can be given separate lengths.
        translateAnimation.setDuration(slideDuration);
        animationSet.addAnimation(translateAnimation);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // When fadeDuration is shorter than slideDuration, the view is fully opaque before it
        // stops sliding.
        alphaAnimation.setDuration(fadeDuration);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation push up out with alpha transition. */
    public static AnimationSet pushUpOut() {
        AnimationSet animationSet = new AnimationSet(true);

        // Moves the view from its position up by one parent height, off the top.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f
        );
        translateAnimation.setDuration(DURATION);
        animationSet.addAnimation(translateAnimation);


        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation push left in with alpha transition. */
    public static AnimationSet pushLeftIn() {
        AnimationSet animationSet = new AnimationSet(true);

        // Starts one parent width to the right and slides in to the resting position.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        translateAnimation.setDuration(DURATION);
        animationSet.addAnimation(translateAnimation);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation push left out with alpha transition. */
    public static AnimationSet pushLeftOut() {
        AnimationSet animationSet = new AnimationSet(true);

        // Slides from the resting position one parent width to the left.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        translateAnimation.setDuration(DURATION);
        animationSet.addAnimation(translateAnimation);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation push right in with alpha transition. */
    public static AnimationSet pushRightIn() {
        AnimationSet animationSet = new AnimationSet(true);

        // Unlike pushLeftIn, the start is one of the view's own widths to the left rather than one
        // parent width, so a view narrower than its parent starts nearer its resting place.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        translateAnimation.setDuration(DURATION);
        animationSet.addAnimation(translateAnimation);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation push right out with alpha transition. */
    public static AnimationSet pushRightOut() {
        AnimationSet animationSet = new AnimationSet(true);

        // Moves right by one of the view's own widths.
        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        translateAnimation.setDuration(DURATION);
        animationSet.addAnimation(translateAnimation);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation fade in. */
    public static AnimationSet fadeIn() {
        AnimationSet animationSet = new AnimationSet(true);

        // Fade only, with no movement.
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation fade out. */
    public static AnimationSet fadeOut() {
        AnimationSet animationSet = new AnimationSet(true);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation hyperspace in with alpha transition. */
    public static AnimationSet hyperspaceIn() {
        AnimationSet animationSet = new AnimationSet(true);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // The fade begins 1050 ms after start, three DURATION lengths, and ends at 1400 ms.
        alphaAnimation.setStartOffset(1050);
        alphaAnimation.setDuration(DURATION);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;

    }

    /* Animation hyperspace out: scale, then shrink while rotating. */
    public static AnimationSet hyperspaceOut() {
        // Passing false lets each child keep its own interpolator, so only the first scale
        // decelerates.
        AnimationSet animationSet = new AnimationSet(false);


        // From 0 to 350 ms, the view stretches to 1.1 in width and squashes to 0.6 in height
        // around its center.
        final ScaleAnimation scale = new ScaleAnimation(1f, 1.1f, 1f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The first scale's result is not held after it ends, so the second scale starts from 1.1
        // and 0.6 itself.
        scale.setFillAfter(false);
        scale.setDuration(DURATION);
        scale.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(scale);

        // From 350 to 700 ms, the view shrinks from those sizes to nothing about its center.
        final ScaleAnimation scale1 = new ScaleAnimation(1.1f, 0f, 0.6f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale1.setStartOffset(DURATION);
        scale1.setDuration(DURATION);
        animationSet.addAnimation(scale1);

        // The rotation runs over the same window as the second scale, turning the view 45 degrees
        // counterclockwise as it shrinks.
        final RotateAnimation rotate = new RotateAnimation(0f, -45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setStartOffset(DURATION);
        rotate.setDuration(DURATION);
        animationSet.addAnimation(rotate);

        return animationSet;

    }
}
