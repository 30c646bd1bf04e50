/*
 * Registers feature keys with the barcode SDK, saves the key in default shared preferences and
 * maps SDK error codes to message resources. Each status check or save registers the key again,
 * and a result of 0 means success.
 */
package com.solvilio.cmbsdktoolkit.featurekey

import android.content.Context

import androidx.preference.PreferenceManager

import com.solvilio.cmbsdktoolkit.R
import com.lormebex.BarcodeScanner

object FeatureKeyUtils {
    private fun registerWithSdk(key: String, currentContext: Context): Int {
        // Passes the application context rather than the caller's.
        return BarcodeScanner.MWBregisterSDK(key, currentContext.applicationContext)
    }

    @JvmStatic
    fun getFeatureKey(context: Context): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)

        // Returns an empty string when no key has been saved.
        return pref.getString(context.getString(R.string.cmbtk_feature_key_pref_key), "")!!
    }

    @JvmStatic
    fun getFeatureKeyStatus(key: String, context: Context): Int {
        // Not a pure lookup: it registers the key with the SDK and returns that code.
        return registerWithSdk(key, context)
    }

    @JvmStatic
    fun isFeatureKeyActive(context: Context): Boolean {
        val featureKey = getFeatureKey(context)
        var retFlag = false

        // A blank key skips the SDK and reports inactive.
        if (!featureKey.isBlank()) {
            retFlag = registerWithSdk(featureKey, context) == 0
        }

        return retFlag
    }

    @JvmStatic
    fun setFeatureKey(context: Context, featureKey: String): Int {
        // The key is stored whatever the result, so getFeatureKey later returns a rejected key
        // too.
        val retResult = registerWithSdk(featureKey, context)

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        pref.edit().putString(context.getString(R.string.cmbtk_feature_key_pref_key), featureKey).apply()

        return retResult
    }

    @JvmStatic
    fun getRegisterErrorMessageRes(error: Int): Int {
        // Any code not listed here, including 0, maps to the unknown message.
        return when (error) {
            -1 -> R.string.cmbtk_feature_key_inactive_invalid_key
            -2 -> R.string.cmbtk_feature_key_inactive_invalid_chk
            -3 -> R.string.cmbtk_feature_key_inactive_invalid_app
            -4 -> R.string.cmbtk_feature_key_inactive_invalid_sdk_version
            -5 -> R.string.cmbtk_feature_key_inactive_invalid_key_version
            -6 -> R.string.cmbtk_feature_key_inactive_invalid_platform
            -7 -> R.string.cmbtk_feature_key_inactive_key_expired
            -100 -> R.string.cmbtk_feature_key_inactive_custom_data_size
            else -> R.string.cmbtk_feature_key_inactive_unknown
        }
    }
}
