/*
 * Sends DMCC command strings to a weakly held DataManSystem and turns the replies into typed
 * payloads. executeCommand blocks for up to 5000 ms and wraps every failure, including a missing
 * or disconnected system, in a CommandResult. executeGet then chooses a parser from the command's
 * type and rethrows only the disconnect error. The asynchronous path throws instead of returning a
 * result.
 */
package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.DmccType
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.RangeDmcc
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import java.lang.ref.WeakReference

/**
 * An Executor class that accepts and executes
 * commands to the DataMan device.
 */
open class DmccExecutor(dataManSystem: DataManSystem)
{
	/**
	 * Held weakly so the executor does not keep the system alive; once the system is collected,
	 * every call behaves as if it were disconnected.
	 */
	private val systemRef: WeakReference<DataManSystem> = WeakReference(dataManSystem)

	/**
	 * Asynchronous command sending to be used when we don't need to block the calling thread
	 */
	@Throws(DataManDisconnectedException::class)
	fun executeAsyncCommand(commandText: String, responseReceivedListener: DataManSystem.OnResponseReceivedListener?)
	{
		systemRef.get()?.let {
			if(it.isConnected)
			{
				it.sendCommand(commandText, responseReceivedListener)
			}
			else
			{
				throw DataManDisconnectedException()
			}
		} ?: throw DataManDisconnectedException()
	}

	/**
	 * Synchronous command sending to be used when we run this in separate thread
	 */
	internal open fun executeCommand(commandText: String): CommandResult
	{
		return systemRef.get()?.let {
			if(it.isConnected)
			{
				try
				{
					val dmccResponse = it.sendCommandSync(commandText, null, 5000, false)

					CommandResult(dmccResponse.error, dmccResponse.payLoad)
				}
				catch(e: Exception)
				{
					CommandResult(e)
				}
			}
			else
			{
				CommandResult(DataManDisconnectedException())
			}
		} ?: CommandResult(DataManDisconnectedException())
	}

	fun executeGet(command: DmCommand): DmccPayload?
	{
		val result = executeCommand(command.getCommandGetString())

		// We still propagate DataManDisconnected exceptions to the caller
		if(result.error is DataManDisconnectedException)
		{
			throw result.error as DataManDisconnectedException
		}
		// Enumeration values are read as integers, like Numeric. Other failures become a null
		// payload, because each parser returns null when isSuccess is false.
		val parser: DmccPayloadConverter = when(command.commandType)
		{
			DmccType.Numeric     -> NumericParser()
			DmccType.Enumeration -> NumericParser()
			DmccType.Toggle -> ToggleParser()
			DmccType.Range       -> RangeParser()
			DmccType.Text        -> TextParser()
		}

		return parser.toPayload(result)
	}

	fun executeSet(command: DmCommand, newPayload: DmccPayload): CommandResult
	{
		val commandText = command.buildCommandSetString(newPayload)

		return executeCommand(commandText)
	}

	fun saveConfig()
	{
		// The reply is discarded, so a failed save is not reported.
		executeCommand("CONFIG.SAVE")
	}

	/**
	 * Sends the command's GET string with "-RANGE" appended; a reply such as "0 100" sets minimum
	 * to 0 and maximum to 100. A failed reply, or a command that is neither RangeDmcc nor
	 * NumericDmcc, leaves the bounds unchanged.
	 */
	fun setCommandMinMaxRangeValues(command: DmCommand): Unit = with(executeCommand(command.getCommandGetString() + "-RANGE")) {
		if(isSuccess)
		{
			val rangeElems = content.split(" ")

			when(command)
			{
				is RangeDmcc   ->
				{
					command.minimum = rangeElems[0].toInt()
					command.maximum = rangeElems[1].toInt()
				}
				is NumericDmcc ->
				{
					command.minimum = rangeElems[0].toInt()
					command.maximum = rangeElems[1].toInt()
				}
			}
		}
	}

	// region Statics

	companion object
	{
		private val className: String = DmccExecutor::class.java.canonicalName ?: DmccExecutor::class.java.simpleName
	}

	// endregion
}
