package com.solvilio.cmbsdktoolkit.dmcc.model

/**
 * Represents the DMCC command as a numeric number in a range.
 *
 * @property dmccString The DMCC string representing this DMCC command.
 * @property minimum The minimum value for this dmcc.
 * @property maximum The maximum value for this dmcc.
 */
data class NumericDmcc(val dmccString: String,
                       var minimum: Int = -1,
                       var maximum: Int = -1) : DmCommand(dmccString, DmccType.Numeric) {
}
