/*
 * Builds styled AlertDialog builders for info, error and custom dialogs with one to three buttons,
 * and offers show variants that build and display them in one call. Every builder uses the toolkit
 * dialog style, so all dialogs look alike. The shorter getCustomDialog and showCustomDialog
 * overloads fill the missing buttons with null and delegate to the nine-argument form, which is
 * the only place a custom builder is assembled. The show functions take a nullable Context and do
 * nothing when it is null, so callers can pass a context that may be gone without checking it
 * first.
 */
package com.solvilio.cmbsdktoolkit.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.solvilio.cmbsdktoolkit.R

object CMBTKAlertDialog {
    @JvmStatic
    fun getInfoDialog(context: Context, title: String?, message: String?): AlertDialog.Builder {
        // The positive button gets a null listener, so tapping OK only dismisses the dialog.
        return AlertDialog.Builder(context, R.style.cmbtk_alert_dialog_style)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.cmbtk_dialog_ok, null)
    }

    @JvmStatic
    fun getCustomDialog(
            context: Context,
            title: String?,
            message: String?,
            positive: String?,
            positiveListener: DialogInterface.OnClickListener?): AlertDialog.Builder {
        // Negative and neutral labels and listeners are passed as null, which leaves those buttons
        // off the dialog.
        return getCustomDialog(context, title, message, positive, positiveListener, null, null, null, null)
    }

    @JvmStatic
    fun getCustomDialog(
            context: Context,
            title: String?,
            message: String?,
            positive: String?,
            positiveListener: DialogInterface.OnClickListener?,
            negative: String?,
            negativeListener: DialogInterface.OnClickListener?): AlertDialog.Builder {
        // Only the neutral button is left null here, giving a two-button dialog.
        return getCustomDialog(context, title, message, positive, positiveListener, negative, negativeListener, null, null)
    }

    @JvmStatic
    fun getCustomDialog(
            context: Context,
            title: String?,
            message: String?,
            positive: String?,
            positiveListener: DialogInterface.OnClickListener?,
            negative: String?,
            negativeListener: DialogInterface.OnClickListener?,
            neutral: String?,
            neutralListener: DialogInterface.OnClickListener?): AlertDialog.Builder {

        // Every button is set even when its label is null; AlertDialog shows only buttons with
        // non-empty text, so passing just a positive label such as "Retry" gives a single-button
        // dialog.
        return AlertDialog.Builder(context, R.style.cmbtk_alert_dialog_style)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setNeutralButton(neutral, neutralListener)
    }

    @JvmStatic
    fun getErrorDialog(context: Context, message: String?): AlertDialog.Builder {
        // The title always comes from the shared error title resource, so callers supply only the
        // message.
        return AlertDialog.Builder(context, R.style.cmbtk_alert_dialog_style)
                .setTitle(R.string.cmbtk_error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.cmbtk_dialog_ok, null)
    }

    @JvmStatic
    fun showErrorDialog(context: Context?, message: String?) {
        // A null context skips the dialog rather than throwing.
        context?.let {
            getErrorDialog(it, message).show()
        }
    }

    @JvmStatic
    fun showInfoDialog(context: Context?, title: String?, message: String?) {
        context?.let {
            getInfoDialog(it, title, message).show()
        }
    }

    @JvmStatic
    fun showCustomDialog(
            context: Context?,
            title: String?,
            message: String?,
            positive: String?,
            positiveListener: DialogInterface.OnClickListener?) {
        // Delegates through the full show overload, so the null-context check lives in one place.
        showCustomDialog(context, title, message, positive, positiveListener, null, null, null, null)
    }

    @JvmStatic
    fun showCustomDialog(
            context: Context?,
            title: String?,
            message: String?,
            positive: String?,
            positiveListener: DialogInterface.OnClickListener?,
            negative: String?,
            negativeListener: DialogInterface.OnClickListener?) {
        showCustomDialog(context, title, message, positive, positiveListener, negative, negativeListener, null, null)
    }

    @JvmStatic
    fun showCustomDialog(
            context: Context?,
            title: String?,
            message: String?,
            positive: String?,
            positiveListener: DialogInterface.OnClickListener?,
            negative: String?,
            negativeListener: DialogInterface.OnClickListener?,
            neutral: String?,
            neutralListener: DialogInterface.OnClickListener?) {
        context?.let {
            getCustomDialog(it, title, message,positive, positiveListener, negative, negativeListener, neutral, neutralListener).show()
        }
    }
}
