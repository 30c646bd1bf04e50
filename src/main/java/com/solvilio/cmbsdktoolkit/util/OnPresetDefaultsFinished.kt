package com.solvilio.cmbsdktoolkit.util

/**
 * Called on the caller's thread once [CMBTKInternalUtils.presetCameraConfigDefaults] has sent its commands.
 */
fun interface OnPresetDefaultsFinished {
    fun onFinished()
}
