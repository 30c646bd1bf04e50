/*
 * Holds one screen state of the Bluetooth pairing UI: which texts, image and controls to show.
 * Every instance comes from Builder. Builder starts with every resource Int at IGNORE_VAL, every
 * flag false and no bitmap, and its fluent setters change only what a state needs. build copies
 * the builder's values into the private constructor.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.graphics.Bitmap

/**
 * The constructor is private, so only the nested Builder can create instances. The Int fields hold
 * resource ids or IGNORE_VAL.
 */
class PairingUIStateConfig private constructor(
    val topText: Int,
    val ivDMResID: Int,
    val ivDMBitmap: Bitmap?,
    val progressBarText: Int,
    val belowText: Int,
    val btnBottomText: Int,
    val isAdvancedScreenVisible: Boolean,
    val isBtnNextVisible: Boolean,
    val isDeviceListVisible: Boolean,
    var btnNextTitle: Int
) {

    /**
     * As a data class with public vars, the builder can also be set through its properties or
     * copy(), not only through the fluent setters.
     */
    data class Builder(
        var deviceListVisible: Boolean = false,
        var topText: Int = IGNORE_VAL,
        var ivDMResID: Int = IGNORE_VAL,
        var ivDMBitmap: Bitmap? = null,
        var progressBarText: Int = IGNORE_VAL,
        var belowText: Int = IGNORE_VAL,
        var btnBottomText: Int = IGNORE_VAL,
        var advancedScreenVisible: Boolean = false,
        var btnNextVisible: Boolean = false,
        var btnNextTitle: Int = IGNORE_VAL
    ) {

        fun topText(topText: Int) = apply { this.topText = topText }

        fun ivDMResID(ivDMResID: Int) = apply { this.ivDMResID = ivDMResID }

        fun ivDMBitmap(ivDMBitmap: Bitmap?) = apply { this.ivDMBitmap = ivDMBitmap }

        fun progressBarText(progressBarText: Int) =
            apply { this.progressBarText = progressBarText }

        fun belowText(belowText: Int) = apply { this.belowText = belowText }

        fun btnBottomText(btnBottomText: Int) = apply { this.btnBottomText = btnBottomText }

        fun advancedScreenVisible(advancedScreenVisible: Boolean) =
            apply { this.advancedScreenVisible = advancedScreenVisible }

        /**
         * This also overwrites btnNextTitle. A one-argument call resets the title to IGNORE_VAL:
         * btnNextVisible(true, x) then btnNextVisible(true) leaves no title.
         */
        fun btnNextVisible(btnNextVisible: Boolean, title: Int = IGNORE_VAL) =
            apply {
                this.btnNextVisible = btnNextVisible
                this.btnNextTitle = title
            }

        fun deviceListVisible(deviceListVisible: Boolean) =
            apply { this.deviceListVisible = deviceListVisible }

        /**
         * Arguments are positional, and three of them are Booleans in a different order than the
         * builder declares them. Reordering these would compile but swap the flags.
         */
        fun build() = PairingUIStateConfig(
            topText,
            ivDMResID,
            ivDMBitmap,
            progressBarText,
            belowText,
            btnBottomText,
            advancedScreenVisible,
            btnNextVisible,
            deviceListVisible,
            btnNextTitle
        )
    }

    companion object {

        /**
         * A sentinel that marks an Int field as never set.
         */
        const val IGNORE_VAL = -1
    }
}
