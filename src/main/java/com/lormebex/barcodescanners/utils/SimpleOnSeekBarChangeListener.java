/*
 * Adapter with empty bodies for all three SeekBar callbacks, so subclasses override only the ones
 * they need; it is declared abstract although no method is.
 */
package com.lormebex.barcodescanners.utils;

import android.widget.SeekBar;

    public abstract class SimpleOnSeekBarChangeListener implements  SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
