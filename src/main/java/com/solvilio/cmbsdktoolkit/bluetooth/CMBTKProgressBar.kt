/*
 * A ConstraintLayout that inflates the cmbtk_progress_bar layout into itself and exposes one call
 * to make it visible with a message. Both constructors run initViews, so the text view is looked
 * up before setVisibleWithText can be called.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.solvilio.cmbsdktoolkit.R

class CMBTKProgressBar : ConstraintLayout {

    private var progressText: TextView? = null

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // attachToRoot is true, so the layout's views become children of this view and rootView is
        // this view.
        val rootView = LayoutInflater.from(context).inflate(R.layout.cmbtk_progress_bar, this, true)
        progressText = rootView.findViewById(R.id.tvPBText)
    }

    fun setVisibleWithText(@StringRes text: Int) {
        visibility = View.VISIBLE
        // Throws if the inflated layout has no tvPBText view; the argument is a string resource
        // id, not literal text.
        progressText!!.setText(text)
    }
}
