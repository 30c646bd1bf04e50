package com.solvilio.cmbsdktoolkit.dmcc.model

/**
 * Represents the DMCC command as an enumeration containing a range of potential options as opposed to a number in a range.
 *
 * @property dmccString The DMCC string representing this DMCC command.
 * @property enumerationParamsRange The different options that can be selected for this command.
 */
data class EnumerationDmcc(val dmccString: String,
                           val enumerationParamsRange: List<EnumerationParam>) : DmCommand(dmccString, DmccType.Enumeration) {
    /**
     * Gets the selected enumeration from the DMCC's payload.
     *
     * @return The payload that was used to set this DMCC command.
     */
    fun getSelectedEnumeration() : EnumerationParam? {
        // Any payload that is not a NumericPayload, or no payload at all, yields null.
        val payload = this.payload as? NumericPayload ?: return null
        // Returns the first option whose value equals the payload, or null when none matches.
        return this.enumerationParamsRange.find { enum -> enum.value == payload.payloadValue }
    }
}
