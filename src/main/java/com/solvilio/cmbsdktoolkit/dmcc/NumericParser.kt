/*
 * Turns a successful reply into a NumericPayload and a failed one into null.
 */
package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload

internal class NumericParser : DmccPayloadConverter
{
	override fun toPayload(response: CommandResult): DmccPayload?
	{
		return if(response.isSuccess)
		{
		    // toInt throws NumberFormatException on non-numeric text such as "ON".
		    NumericPayload(response.content.toInt())
		}
		else
		{
		    null
		}
	}
}
