/*
 * Turns a pairing state into the PairingUIStateConfig that the screen should show. Each state has
 * its own private factory. The factory starts from a default Builder and sets only the parts that
 * state uses, so anything left unset stays hidden or IGNORE_VAL. The scanning, timeout and
 * advanced states build a fresh bitmap through bitmapGeneratorUseCase on each call. The companion
 * helper reports which states also offer a refresh action.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import androidx.annotation.StringRes
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.zxing.BitmapGeneratorUseCase

class PairingUIStateConfigCreator(private val bitmapGeneratorUseCase: BitmapGeneratorUseCase) {

    /**
     * message is read only for PS_FAIL, and btDiscoverUuid only for PS_SCANNING and PS_TIMEOUT. A
     * null state or one not listed gives an all-default config, the same as PS_INITIAL.
     */
    fun getConfigForState(
        state: BTPairingState?,
        @StringRes message: Int,
        btDiscoverUuid: String
    ) = when (state) {
        BTPairingState.PS_INITIAL -> initialConfig()
        BTPairingState.PS_SCANNING -> scanningConfig(btDiscoverUuid)
        BTPairingState.PS_TIMEOUT -> timeoutConfig(btDiscoverUuid)
        BTPairingState.PS_CONNECTING -> connectingConfig()
        BTPairingState.PS_PAIRING -> pairingConfig()
        BTPairingState.PS_SUCCESS_WITH_CHOICE -> successConfig()
        BTPairingState.PS_FAIL -> failConfig(message)
        BTPairingState.PS_ADVANCED -> advancedConfig()
        BTPairingState.PS_CONNECTING_TO_PREVIOUS -> connectingToPreviousConfig()
        BTPairingState.PS_CONNECTING_PREVIOUS_FAIL -> connectPreviousFailedConfig()
        BTPairingState.PS_CHECK_DEVICE_NAME -> checkDeviceNameConfig()
        BTPairingState.PS_DEVICE_LIST -> deviceListConfig()
        else -> PairingUIStateConfig.Builder().build()
    }

    /**
     * The bitmap comes from a fixed string, whatever btDiscoverUuid is. The Next button is shown
     * with no title, so btnNextTitle stays IGNORE_VAL.
     */
    private fun advancedConfig() =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_scan_code_pairing_mode)
            .ivDMBitmap(
                bitmapGeneratorUseCase.generateDMCode(
                    "0~abc3001e:true"
                )
            )
            .belowText(R.string.cmbtk_follow_steps)
            .advancedScreenVisible(true)
            .btnNextVisible(true)
            .build()

    /**
     * Uses a drawable resource rather than a generated bitmap. The Next button again has no title.
     */
    private fun checkDeviceNameConfig() =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_check_device_name)
            .ivDMResID(R.drawable.cmbtk_main_wireless_connected)
            .belowText(R.string.cmbtk_select_from_next_scr)
            .btnNextVisible(true)
            .build()

    /**
     * Shows only a heading and a bottom button, with no image or progress text.
     */
    private fun connectPreviousFailedConfig() =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_connect_to_previous_failed)
            .btnBottomText(R.string.cmbtk_pair_new_device)
            .build()

    /**
     * Differs from connectingConfig only by the cancel button.
     */
    private fun connectingToPreviousConfig() =
        PairingUIStateConfig.Builder()
            .progressBarText(R.string.cmbtk_connecting)
            .btnBottomText(android.R.string.cancel)
            .build()

    private fun connectingConfig() =
        PairingUIStateConfig.Builder()
            .progressBarText(R.string.cmbtk_connecting)
            .build()

    /**
     * Shows the device list alone and sets no text.
     */
    private fun deviceListConfig() =
        PairingUIStateConfig.Builder()
            .deviceListVisible(true)
            .build()

    /**
     * The caller's message resource becomes the text below the failure heading.
     */
    private fun failConfig(@StringRes message: Int) =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_connection_failed)
            .btnBottomText(R.string.cmbtk_retry)
            .belowText(message)
            .ivDMResID(R.drawable.cmbtk_bt_connection_failed)
            .build()

    private fun initialConfig() =
        PairingUIStateConfig.Builder().build()

    private fun pairingConfig() =
        PairingUIStateConfig.Builder()
            .progressBarText(R.string.cmbtk_pairing)
            .build()

    /**
     * Scanning and timeout share the heading, the bitmap from btDiscoverUuid and the
     * advanced-pairing button. Only scanning shows progress text.
     */
    private fun scanningConfig(btDiscoverUuid: String) =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_scan_code_to_pair)
            .ivDMBitmap(bitmapGeneratorUseCase.generateDMCode(btDiscoverUuid))
            .progressBarText(R.string.cmbtk_scanning)
            .btnBottomText(R.string.cmbtk_advanced_pairing)
            .belowText(R.string.cmbtk_select_advanced_pairing)
            .build()

    /**
     * The only state that gives the Next button a title, android's OK string.
     */
    private fun successConfig() =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_pairing_success)
            .ivDMResID(R.drawable.cmbtk_bt_connected)
            .btnNextVisible(true, android.R.string.ok)
            .btnBottomText(R.string.cmbtk_pair_new_device)
            .build()

    /**
     * Replaces the scanning progress and hint with a tap-to-refresh hint.
     */
    private fun timeoutConfig(btDiscoverUuid: String) =
        PairingUIStateConfig.Builder()
            .topText(R.string.cmbtk_scan_code_to_pair)
            .ivDMBitmap(bitmapGeneratorUseCase.generateDMCode(btDiscoverUuid))
            .belowText(R.string.cmbtk_tap_refresh)
            .btnBottomText(R.string.cmbtk_advanced_pairing)
            .build()

    companion object {

        // True for exactly three states: previous-connection failure, device list and timeout.
        fun shouldShowRefresh(state: BTPairingState) =
            state == BTPairingState.PS_CONNECTING_PREVIOUS_FAIL || state == BTPairingState.PS_DEVICE_LIST || state == BTPairingState.PS_TIMEOUT
    }
}
