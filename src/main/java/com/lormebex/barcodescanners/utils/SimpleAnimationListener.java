/*
 * Adapter with empty bodies for all three animation callbacks, so subclasses override only the
 * ones they need.
 */
package com.lormebex.barcodescanners.utils;

import android.view.animation.Animation;

    public abstract class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
