/*
 * Declares a single conversion from a CommandResult into a DmccPayload.
 */
package com.solvilio.cmbsdktoolkit.dmcc;

interface DmccPayloadConverter {
    DmccPayload toPayload(CommandResult data);
}
