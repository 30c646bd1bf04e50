/*
 * Wraps a command string as a Toggle-type DmCommand; only module code can construct it.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class ToggleDmcc internal constructor (val dmccString: String) : DmCommand(
    dmcc = dmccString,
    commandType = DmccType.Toggle
)
