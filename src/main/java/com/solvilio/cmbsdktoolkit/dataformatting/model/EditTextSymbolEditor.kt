/*
 * Implements SymbolEditor on an EditText. Text is appended directly, while each symbol is inserted
 * as its string form covered by an image span that shows a drawable sized to the field's text
 * size. Drawables are cached per symbol through soft references, so the system can reclaim them
 * under memory pressure and they are recreated on next use.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.EditText
import android.widget.TextView
import com.solvilio.cmbsdktoolkit.dataformatting.interfaces.SymbolEditor
import java.lang.ref.SoftReference

/**
 * Adapter to allow editing a EditText by SymbolEditor-interface
 */
class EditTextSymbolEditor(private val editText: EditText)
    : SymbolEditor {

    /**
     * Keyed by symbol, so cache hits depend on Symbol equality, and a cleared reference counts as
     * a miss.
     */
    private val drawableCache: MutableMap<Symbol?, SoftReference<Drawable?>?> =
        HashMap()

    /**
     * Returns a drawable for the given symbol
     */
    private fun getSymbolDrawable(symbol: Symbol?): Drawable? {
        var drawable: Drawable? =
            if (drawableCache[symbol] != null) drawableCache[symbol]!!.get() else null
        if (drawable == null) {
            drawable = symbol?.createSymbolBitmapDrawable(
                SYMBOL_RECT_RADIUS,
                editText.textSize
            )
            drawableCache[symbol] = SoftReference(drawable)
        }
        return drawable
    }

    override fun appendText(cs: CharSequence?) {
        editText.append(cs)
    }

    override fun appendSymbol(symbol: Symbol?) {
        // Appending means inserting at the current text length.
        insertSymbol(symbol, editText.text.length)
    }

    /**
     * Removes all text and spans from the edit text
     */
    fun clear() {
        editText.setText("")
    }

    override fun insertSymbol(symbol: Symbol?, position: Int) {
        if (symbol == null) {
            return
        }
        val symbolDrawable = getSymbolDrawable(symbol)
        // A symbol whose drawable cannot be created is skipped without inserting anything.
        if (symbolDrawable != null) {
            val length = symbol.toString().length
            editText.text.insert(position, symbol.toString())
            val builder = SpannableStringBuilder(editText.text)
            // The span covers exactly the symbol's characters, which is what lets
            // DataFormatGenerator.parseEditable skip them by span bounds.
            builder.setSpan(
                Symbol.SymbolImageSpan(symbolDrawable, 0, symbol),
                position, position + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            editText.setText(builder, TextView.BufferType.SPANNABLE)
            // Replacing the text moves the cursor, so the selection is placed just after the
            // inserted symbol.
            editText.setSelection(position + length)
        }
    }

    companion object {
        const val SYMBOL_RECT_RADIUS = 10f
    }
}
