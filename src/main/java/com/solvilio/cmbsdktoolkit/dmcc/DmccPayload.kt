/*
 * Payloads report their value as a string; ON and OFF are the toggle words that the parsers match.
 */
package com.solvilio.cmbsdktoolkit.dmcc

interface DmccPayload
{
	fun GetPayloadValue(): String

	companion object
	{
		const val ON_STRING_REPRESENTATION: String = "ON"
		const val OFF_STRING_REPRESENTATION: String = "OFF"
	}
}
