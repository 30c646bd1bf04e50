package com.solvilio.cmbsdktoolkit.dmcc.model

/**
 * Represents a single enumerated parameter for a given DMCC command.
 *
 * @property label The label that identifies this parameter.
 * @property value The value that will be returned as a DMCC response
 */
data class EnumerationParam(val label: String, val value: Int) {
    /**
     * Returns only the label, so lists and pickers show the readable name.
     */
    override fun toString(): String {
        return label
    }
}
