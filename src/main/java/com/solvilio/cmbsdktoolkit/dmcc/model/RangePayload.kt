package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

/**
 * Represents the payload required to set a Range DMCC
 *
 * @property isEnabled Whether the DMCC should be enabled or disabled.
 * @property minimum The minimum range
 * @property maximum The maximum range
 */
data class RangePayload(val isEnabled: Boolean, val minimum: Int, val maximum: Int) : DmccPayload {
    override fun GetPayloadValue(): String {
        // Produces "<flag> <minimum> <maximum>" separated by single spaces, so minimum 10 and
        // maximum 50 end in "10 50".
        return "${ if (isEnabled) "ON" else "OFF"} $minimum $maximum"
    }
}
