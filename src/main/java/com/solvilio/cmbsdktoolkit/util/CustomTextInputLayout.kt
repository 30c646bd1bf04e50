/*
 * A vertical LinearLayout that pairs a small helper TextView above a single-line numeric EditText,
 * and exposes the field's text, its integer value and a range check. The constructors build the
 * helper first and the field second, which fixes their order on screen. Focus handling is set up
 * only when onFocusChange is called: it shows the helper while the field is focused, remembers the
 * caret position and forwards the event, and setSelection later restores that caret. When range is
 * set, it bounds the values that isEnteredValueInsideRange accepts.
 */
package com.solvilio.cmbsdktoolkit.util

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.solvilio.cmbsdktoolkit.R

class CustomTextInputLayout : LinearLayout {
    private lateinit var editText: EditText
    private lateinit var helperText: TextView
    /**
     * Caret position captured when the field gains focus; it is null while the field is unfocused.
     */
    private var savedSelection: Int? = null
    /**
     * Last warning toast, kept so that a new warning cancels it instead of queuing behind it.
     */
    private var toast: Toast? = null
    var range: IntRange? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL

        initHelperText()
        initEditText()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        orientation = VERTICAL

        initHelperText()
        initEditText()
    }

    private fun initEditText() {
        editText = EditText(context).apply {
            val editTextParams = LayoutParams(CMBTKCommonUtils.dpToPx(100), CMBTKCommonUtils.dpToPx(30))
            editTextParams.gravity = Gravity.START
            layoutParams = editTextParams
            setPadding(2, 2, 2, 2)
            setLines(1)
            maxLines = 1
            setSingleLine()
            gravity = Gravity.CENTER
            // Number-password input brings up a digit keypad, and clearing transformationMethod
            // keeps the digits visible instead of masked.
            inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
            transformationMethod = null
            imeOptions = EditorInfo.IME_ACTION_DONE

            setTextColor(ContextCompat.getColor(context, R.color.cmbtk_text_color))
            setBackgroundResource(R.drawable.cmbtk_edit_textbox_border)

            // Done, or an Enter key-down, clears focus and returns true to consume the event;
            // other actions return false and get the default handling.
            setOnEditorActionListener { v, actionId, event ->
                (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
                        ).also { if (it) v.clearFocus() }
            }
        }.also {
            addView(it)
        }
    }

    private fun initHelperText() {
        helperText = TextView(context).apply {
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.START
            params.topMargin = CMBTKCommonUtils.dpToPx(2)

            layoutParams = params
            gravity = Gravity.START
            setTextColor(ContextCompat.getColor(context, R.color.cmbtk_description_color))
            textSize = 12f
            // Stays hidden until the listener installed by onFocusChange shows it.
            visibility = View.GONE
        }.also {
            addView(it)
        }
    }

    fun onFocusChange(callback: (View, Boolean) -> Unit) {
        editText.setOnFocusChangeListener { v, hasFocus ->
            helperText.visibility = when {
                // The helper is visible only while the field is focused and the helper text is
                // non-empty, so empty helper text never leaves a blank gap.
                hasFocus -> when {
                    helperText.text.isNotEmpty() -> View.VISIBLE
                    else -> View.GONE
                }
                else -> View.GONE
            }

            savedSelection = when (hasFocus) {
                true -> editText.selectionStart
                else -> null
            }

            // The callback runs after visibility and the saved selection have been updated.
            callback(v, hasFocus)
        }
    }

    /*
    Returns null if the entered value is not an integer
     */
    val enteredValue: Int? get() {
        // Values beyond Int range, such as "3000000000", also give null.
        return editText.text?.toString()?.toIntOrNull()
    }

    fun getText(): String {
        return editText.text.toString()
    }

    fun isEnteredValueInsideRange(@StringRes warningMessage: Int?): Boolean {
        var isEnteredValueInsideRange = true
        // Copied to a local so that the smart cast to non-null holds for the checks below.
        val range = range
        if (range != null) {
            enteredValue.let {
                // A null value and an out-of-range value both fail: with range 1..100, "150" and
                // empty text give false, and "42" gives true.
                isEnteredValueInsideRange = !(it == null || !range.contains(it))
            }

            // With no range set, the result is always true and no toast appears; a null
            // warningMessage returns false without any toast.
            if (!isEnteredValueInsideRange && warningMessage != null) {
                toast?.cancel()
                toast = Toast.makeText(context, warningMessage, Toast.LENGTH_LONG).also {
                    it.show()
                }
            }
        }

        return isEnteredValueInsideRange
    }

    override fun setEnabled(enabled: Boolean) {
        // Forwarded so that the inner field actually stops accepting input.
        editText.isEnabled = enabled
        super.setEnabled(enabled)
    }

    fun setHelperText(text: String) {
        helperText.text = text
    }

    fun setSelection() {
        // Does nothing unless the focus listener has saved a selection.
        savedSelection?.let {
            editText.setSelection(it)
        }
    }

    fun setText(text: String) {
        editText.setText(text)
    }
}
