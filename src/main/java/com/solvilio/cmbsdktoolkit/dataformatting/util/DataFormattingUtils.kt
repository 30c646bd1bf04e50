/*
 * Builds a DFJS script by loading a raw template resource, passing the user's editor text to
 * DataFormatGenerator and returning its output, then sends such scripts to a reader with SET
 * FORMAT.SCRIPT followed by the script's byte count. Generation catches any exception and returns
 * null, which isScriptConformsToXML treats as a match. Sending comes in an asynchronous form that
 * reports through a weakly held listener and a blocking form that returns success as a Boolean.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.util

import android.content.Context
import android.text.Editable
import android.util.Log
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.DmccResponse
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dataformatting.model.DataFormatGenerator
import com.solvilio.cmbsdktoolkit.dataformatting.model.DataFormatParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * Helper utility to generate DFJS script from given user editable editor and
 * send DFJS script to reader.*
 */
object DataFormattingUtils
{
	/**
	 * Generate DFJS script from given user editor.*
	 */
	@JvmStatic
	fun generateScript(
			context: Context,
			editable: Editable?,
			withXml: Boolean
	): String?
	{
		try
		{
			// The stream is closed by readStream's finally block, whether reading succeeds or
			// throws.
			val inputStream = context.resources.openRawResource(
					R.raw.cmbtk_dataformatter_template
			)

			val scriptTemplate = inputStream.readStream().toString(charset = Charsets.UTF_8)

			val generatedString = DataFormatGenerator(context, scriptTemplate).let { dataFormatter ->
				if (editable != null)
				{
					// A null editor skips parsing, but the generator is still asked for its
					// output.
					dataFormatter.parseEditable(editable)
				}
				dataFormatter.getGeneratedString(withXml)
			}

			return generatedString
		}
		catch(e: Exception)
		{
			Log.w(DataFormattingUtils::class.java.simpleName, "Failed to load DFJSscript", e)
		}

		return null
	}

	/**
	 * Returns true if the current text in edit box matches the same script parsed
	 */
	@JvmStatic
	fun isScriptConformsToXML(context: Context, editable: Editable?, parser: DataFormatParser): Boolean
	{
		// Both scripts are trimmed of spaces and control characters (any char up to ' '), and if
		// either is null the result is true.
		val script = generateScript(context, editable, false)?.trim { it <= ' ' }
		val originalScript = parser.javascript?.trim { it <= ' ' }

		if (originalScript == null || script == null)
		{
			return true
		}

		val scriptArray = script.split("\n".toRegex()).toTypedArray()
		val originalScriptArray = originalScript.split("\n".toRegex()).toTypedArray()

		// Only the lines that both scripts have at the same index are compared, so extra trailing
		// lines never cause a mismatch: a 3-line script checked against a 5-line original returns
		// true when its first 3 lines agree.
		for(i in 0 until min(scriptArray.size, originalScriptArray.size))
		{
			val scriptLine = scriptArray[i].trim { it <= ' ' }
			val originalScriptLine = originalScriptArray[i].trim { it <= ' ' }

			if(scriptLine != originalScriptLine)
			{
				return false
			}
		}

		return true
	}

	/**
	 * Send DFJS script to reader.*
	 */
	@JvmStatic
	fun sendJavascriptToReader(
			dms: DataManSystem,
			script: String,
			dmccResponseListener: DataManSystem.OnResponseReceivedListener
	)
	{
		// Kotlin's toByteArray encodes as UTF-8, so the size in the command is a byte count, not a
		// character count.
		val bytes = script.toByteArray()
		// Holding the listener weakly means a pending command does not keep it alive; once it is
		// collected, notifyListener drops the response.
		val weakReference = WeakReference(dmccResponseListener)
		dms.sendCommand("SET FORMAT.SCRIPT ${bytes.size}", bytes, dms.timeout, false)
		{ dms1, dmccResponse -> notifyListener(weakReference, dms1, dmccResponse) }
	}

	@JvmStatic
	fun enableDataFormatting(dms: DataManSystem)
	{
		dms.sendCommand("SET FORMAT.MODE 1");
	}

	fun sendJavascriptToReaderSync(dms: DataManSystem, script: String): Boolean
	{
		val bytes = script.toByteArray()
		// Success means only that the response carries no error; the payload is not inspected.
		return dms.sendCommandSync("SET FORMAT.SCRIPT ${bytes.size}", bytes, dms.timeout, false).error == null
	}

	private fun notifyListener(
		dmccResponseListenerReference: WeakReference<DataManSystem.OnResponseReceivedListener>,
		dms: DataManSystem,
		dmccResponse: DmccResponse
	)
	{
		dmccResponseListenerReference.get()?.onResponseReceived(dms, dmccResponse)
	}

	// Reads in 2048-byte chunks until read returns no more data, and closes the stream even when
	// reading throws.
	private fun InputStream.readStream(): ByteArray
	{
		val buffer = ByteArrayOutputStream()
		val data = ByteArray(2048)
		var nRead: Int
		try
		{
			while(this.read(data).also { nRead = it } > 0)
			{
				buffer.write(data, 0, nRead)
			}

			return buffer.toByteArray()
		}
		finally
		{
			this.close()
		}
	}
}
