/*
 * Reads a successful reply of three space-separated tokens into a RangePayload, and returns null
 * on failure.
 */
package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.RangePayload

internal class RangeParser : DmccPayloadConverter
{
	override fun toPayload(response: CommandResult): DmccPayload?
	{
		var result: DmccPayload? = null

		if(response.isSuccess)
		{
			val payloadElems = response.content.split(" ")
			// Any first token other than exactly "OFF" counts as enabled, so "ON 10 200" gives
			// enabled, 10 and 200.
			val isEnable = payloadElems[0] != DmccPayload.OFF_STRING_REPRESENTATION
			val minValue = payloadElems[1].toInt()
			val maxValue = payloadElems[2].toInt()

			result = RangePayload(isEnable, minValue, maxValue)
		}

		return result
	}
}
