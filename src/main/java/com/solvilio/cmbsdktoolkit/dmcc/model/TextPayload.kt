/*
 * Supplies a fixed string as a DmccPayload, returning it unchanged from GetPayloadValue.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class TextPayload internal constructor (val payloadValue: String) : DmccPayload {
    override fun GetPayloadValue(): String {
        return payloadValue
    }
}
