/*
 * Exception for a disconnected device; the message defaults when none is given.
 */
package com.solvilio.cmbsdktoolkit.exceptions

class DataManDisconnectedException(message: String = "Device is not connected") : Exception(message)
