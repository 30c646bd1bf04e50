/*
 * Wraps a command string as a Text-type DmCommand; only module code can construct it.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class TextDmcc internal constructor(val dmccString: String) : DmCommand(
    dmcc = dmccString,
    commandType = DmccType.Text
)
