package com.solvilio.cmbsdktoolkit.dmcc.model

/**
 * Representation of a range DMCC.
 *
 * @property dmccString The DMCC string representing this DMCC command.
 * @property minimum The minimum value for this dmcc.
 * @property maximum The maximum value for this dmcc.
 */
data class RangeDmcc(val dmccString: String,
                     var minimum: Int,
                     var maximum: Int) : DmCommand(dmccString, DmccType.Range)
