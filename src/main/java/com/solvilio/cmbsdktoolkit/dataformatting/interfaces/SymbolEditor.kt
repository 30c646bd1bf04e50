/*
 * Declares how plain text and symbols are added to an editable target, either at its end or at a
 * given position.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.interfaces

import com.solvilio.cmbsdktoolkit.dataformatting.model.Symbol

interface SymbolEditor {
    fun appendText(text: CharSequence?)
    fun appendSymbol(symbol: Symbol?)
    fun insertSymbol(symbol: Symbol?, position: Int)
}
