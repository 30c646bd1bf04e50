/*
 * Renders a mutable boolean flag as payload text, with true giving "ON" and false "OFF".
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class TogglePayload (var isEnabled : Boolean) : DmccPayload {
    override fun GetPayloadValue(): String {

        return if (isEnabled) "ON" else "OFF"
    }
}
