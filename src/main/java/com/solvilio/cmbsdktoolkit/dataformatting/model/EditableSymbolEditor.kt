/*
 * Builds a spannable script text: plain text is appended unchanged, and each symbol is inserted as
 * its name, covered by a SymbolImageSpan that carries the Symbol itself. appendSymbol inserts at
 * the current end, so all symbol insertion goes through insertSymbol.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan

import com.solvilio.cmbsdktoolkit.dataformatting.interfaces.SymbolEditor

class EditableSymbolEditor : SymbolEditor {

    val editable: Editable = SpannableStringBuilder()

    private val placeholderDrawable: Drawable = ColorDrawable()

    override fun appendText(text: CharSequence?) {
        editable.append(text)
    }

    override fun appendSymbol(symbol: Symbol?) {
        insertSymbol(symbol, editable.length)
    }

    override fun insertSymbol(symbol: Symbol?, position: Int) {
        // A null symbol is ignored and the text is left unchanged; the exclusive span flags keep
        // text typed right beside the name out of the span.
        symbol?.let { sym ->
            val name = sym.name
            editable.insert(position, name)
            editable.setSpan(
                Symbol.SymbolImageSpan(placeholderDrawable, DynamicDrawableSpan.ALIGN_BOTTOM, sym),
                position,
                position + name.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}
