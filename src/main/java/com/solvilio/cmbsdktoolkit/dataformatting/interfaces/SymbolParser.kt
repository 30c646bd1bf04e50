/*
 * Declares callbacks that a parser invokes for each plain text run and for each symbol it finds.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.interfaces

import com.solvilio.cmbsdktoolkit.dataformatting.model.Symbol

interface SymbolParser {
    fun subtext(text: String?)
    fun symbolFound(symbol: Symbol?): String?
}
