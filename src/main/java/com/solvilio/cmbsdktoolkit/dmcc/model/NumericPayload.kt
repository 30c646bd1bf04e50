/*
 * Wraps an integer payload whose decimal text becomes the value written into SET strings.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class NumericPayload(val payloadValue: Int) : DmccPayload {
    override fun GetPayloadValue(): String {
        return payloadValue.toString()
    }
}
