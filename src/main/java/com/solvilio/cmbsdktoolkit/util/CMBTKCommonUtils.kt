/*
 * Stateless helpers for the toolkit's Android UI: converting dp to pixels, reading the app label,
 * styling scan results, hiding the keyboard, matching device types, opening the store listing and
 * closing dialog fragments. No helper keeps state between calls.
 */
package com.solvilio.cmbsdktoolkit.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.solvilio.cmbsdktoolkit.R

object CMBTKCommonUtils {

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        // Uses the system display density rather than any particular context, and toInt truncates:
        // at density 1.5, 3 dp gives 4.5 and returns 4.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    @JvmStatic
    fun getAppName(context: Context): String {
        return context.packageManager.run {
            getApplicationInfo(context.packageName, 0).run {
                // Returns the label the package manager reports for this app's own package.
                getApplicationLabel(this).toString()
            }
        }
    }

    @JvmStatic
    fun getDisplayFormatForReadString(readString: String?, goodRead: Boolean, resources: Resources): Spannable {
        // There are three outcomes: a good read with text is shown in black, a good read that is
        // null or blank shows the empty placeholder in dark grey, and a failed read shows the
        // no-read placeholder in red whatever readString holds.
        val content = when {
            goodRead -> {
                if (readString.isNullOrBlank()) {
                    SpannableString("<${resources.getString(R.string.cmbtk_empty)}>").apply {
                        setSpan(ForegroundColorSpan(Color.DKGRAY), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    // CRLF pairs are folded to LF, so "A\r\nB" shows as two lines with no stray
                    // carriage return.
                    SpannableString(readString.replace("\r\n", "\n")).apply {
                        setSpan(ForegroundColorSpan(Color.BLACK), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            else -> {
                SpannableString("<${resources.getString(R.string.cmbtk_no_read)}>")
                        .apply {
                            setSpan(ForegroundColorSpan(Color.RED), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
            }
        }

        return content
    }

    @JvmStatic
    fun pxFromDp(dp: Int): Int {
        // Performs the same computation as dpToPx.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }


    @JvmStatic
    fun hideKeyboard(view: View?) {
        view?.let {
            // A null view is a no-op; otherwise the keyboard is hidden for the window that owns
            // the view.
            it.context.getSystemService(Context.INPUT_METHOD_SERVICE).let { s ->
                val im: InputMethodManager = s as InputMethodManager
                im.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    @JvmStatic
    fun isDeviceTypeMX(deviceType: String?): Boolean {
        // True for any type starting with "MX" and for the two exact names listed; a null type
        // gives false.
        return deviceType?.startsWith("MX") == true || deviceType == "DM9050" || deviceType == "DM8700DX"
    }

    @JvmStatic
    fun updateAPP(activity: Activity?, appID: String?) {
        val url = "https://play.google.com/store/apps/details?id=$appID"
        val intent = Intent(Intent.ACTION_VIEW)
        // Opens the store page for the given package id in whatever app handles the view intent;
        // nothing starts when activity is null.
        intent.data = Uri.parse(url)
        activity?.startActivity(intent)
    }

    @JvmStatic
    fun dismissAllDialogFragments(manager: FragmentManager) {
        for (fragment in manager.fragments) {
            if (fragment is DialogFragment) {
                // dismissAllowingStateLoss lets this run even after the host's state has been
                // saved.
                fragment.dismissAllowingStateLoss()
            }
            // Recurses into every fragment's child manager, not only those of dialogs, so nested
            // dialog fragments at any depth are closed.
            dismissAllDialogFragments(fragment.childFragmentManager)
        }
    }
}
