package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

/**
 * Used to create representations of DMCC devices from ISS's
 *
 * @param dmcc The DMCC string attached to this command
 * @param commandType The type of command/dmcc device
 * @param payload Any associated payload used when writing the command to the ISS
 * @param readOnly Whether the property is read only.
 */
abstract class DmCommand (
        private val dmcc: String,
        val commandType: DmccType,
        var payload : DmccPayload? = null,
        var readOnly: Boolean = false
) {

    /**
     * Gets the DMCC get string.
     *
     * @return "GET [ID]"
     */
    fun getCommandGetString() : String {
        // Produces "GET <dmcc>"; the payload is not included.
        return "GET ${dmcc}"
    }

    /**
     * Builds the DMCC set string for this command.
     *
     * @param payloadToSet The payload to execute against the command.
     * @return "SET [ID] [Payload]"
     */
    fun buildCommandSetString(payloadToSet : DmccPayload) : String {
        // The payload passed in is formatted, not the stored payload, so building a set string
        // never changes this command.
        return "SET ${dmcc} ${payloadToSet.GetPayloadValue()}"
    }

    /**
     * Two commands are equal only when they are the same runtime class and share the same DMCC
     * string; payload and readOnly are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DmCommand

        if (dmcc != other.dmcc) return false

        return true
    }

    /**
     * Hashes on the DMCC string alone to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return dmcc.hashCode()
    }
}
