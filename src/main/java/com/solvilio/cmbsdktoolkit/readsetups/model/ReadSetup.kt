package com.solvilio.cmbsdktoolkit.readsetups.model

/**
 * Internal representation of a read setup.
 */
data class ReadSetup(
    /**
     * Read setup index.
     */
    val index: Int,
    /**
     * Read setup name.
     */
    val name: String,
    /**
     * Whenever read setup is enabled.
     */
    var enabled: Boolean,
    /**
     * Whenever read setup is active.
     */
    var active: Boolean = false
) {
    /**
     * Identity is index plus name only, so toggling enabled or active never changes equality or
     * set membership.
     */
    override fun equals(other: Any?): Boolean = if (other is ReadSetup) {
        index == other.index && name == other.name
    } else {
        false
    }

    // only the fields compared in equals take part in the hash
    override fun hashCode(): Int {
        var result = index
        result = 31 * result + name.hashCode()
        return result
    }

    /**
     * An empty name falls back to the index, e.g. index 3 shows as "Read Setup 3".
     */
    override fun toString(): String = if (name.isEmpty()) "Read Setup $index" else name
}
