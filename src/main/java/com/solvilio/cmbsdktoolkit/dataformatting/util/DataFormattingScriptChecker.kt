/*
 * Reads the data formatting script currently on a connected reader and decides whether to replace
 * it. checkOnReader starts the flow: it stores the reader, the listener and a fresh editor whose
 * Editable the loader fills, and the loader then reports the parsed result to
 * scriptReceivedListener. Depending on the script version, the checker asks the user to update the
 * app, offers to regenerate the script, or resends a generated script when the text no longer
 * conforms to the parsed XML. release releases the loader and clears every reference.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.util

import android.content.Context
import android.text.Editable
import android.widget.Toast

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dataformatting.model.DataFormatParser
import com.solvilio.cmbsdktoolkit.dataformatting.model.DataFormattingScriptLoader
import com.solvilio.cmbsdktoolkit.dataformatting.model.EditableSymbolEditor
import com.solvilio.cmbsdktoolkit.util.CMBTKAlertDialog
import com.solvilio.cmbsdktoolkit.util.CMBTKCommonUtils

class DataFormattingScriptChecker(context: Context?) {

    interface DataFormattingScriptCheckerListener {
        fun onAppUpdateNeeded()
    }

    private var context: Context? = null
    private var scriptEditable: Editable? = null
    private var dataFormatParser: DataFormatParser? = null
    private var listener: DataFormattingScriptCheckerListener? = null
    private var dataManSystem: DataManSystem? = null
    private var scriptLoader: DataFormattingScriptLoader? = null

    init {
        this.context = context
    }

    /**
     * Version 1 is the expected format: a higher version means the app is outdated, and 0 means an
     * older generator. At exactly 1 the script is only rewritten when it does not conform. A null
     * or invalid parser is stored but triggers nothing.
     */
    private val scriptReceivedListener = object : DataFormattingScriptLoader.OnScriptReceivedListener {
        override fun onXmlParsed(parser: DataFormatParser?) {
            dataFormatParser = parser
            if (parser != null && parser.isValid) {
                if (1 < parser.scriptVersion) {
                    showNewerVersionDialog()
                } else if (parser.scriptVersion == 0) {
                    showOlderVersionDialog()
                } else if (1 == parser.scriptVersion) {
                    this@DataFormattingScriptChecker.context?.let { context ->
                        if (!DataFormattingUtils.isScriptConformsToXML(context, scriptEditable, parser)) {
                            sendGeneratedScript()
                        }
                    }
                } else if (1 > parser.scriptVersion) {
                    // Reached only for negative versions, since 0 is handled above; these are
                    // overwritten without asking.
                    sendGeneratedScript()
                }
            }
        }

        override fun onJavaScriptNotEnabled() {
        }

        // Answers true whatever throwable is passed in.
        override fun onScriptReceivedAndCanBeParsed(e: Throwable?): Boolean {
            return true
        }
    }

    /**
     * Resends the reader's own script with leading and trailing characters at or below the space
     * code removed. The loop first advances startIndex to the first non-blank character, then
     * moves endIndex back to the last one. For example, "  ab \n" gives start 2 and end 3, sending
     * "ab". An all-blank script ends with startIndex past endIndex and sends an empty string.
     */
    private fun sendTrimmedJavascript() {
        val javascript = dataFormatParser?.javascript
        val dms = dataManSystem
        if (javascript != null && dms != null && dms.isConnected) {
            var startIndex = 0
            var endIndex = javascript.length - 1
            var isStartCharFound = false
            while (startIndex <= endIndex) {
                val character =
                    if (!isStartCharFound) javascript[startIndex].code else javascript[endIndex].code
                val isSpaceChar = character <= ' '.code
                if (!isStartCharFound) {
                    if (!isSpaceChar) {
                        isStartCharFound = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!isSpaceChar) {
                        break
                    } else {
                        endIndex--
                    }
                }
            }
            // A reader error is only reported with a toast; nothing is retried.
            DataFormattingUtils.sendJavascriptToReader(
                dms,
                javascript.subSequence(startIndex, endIndex + 1).toString()
            ) { _, response ->
                if (response.getError() != null) {
                    Toast.makeText(
                        context,
                        R.string.cmbtk_dataformatting_script_update_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Regenerates script text from the Editable the loader filled. It sends only when a context
     * exists, generation returns non-null and the reader is connected; otherwise it does nothing.
     */
    private fun sendGeneratedScript() {
        var javascript: String? = null
        context?.let { ctx ->
            javascript = DataFormattingUtils.generateScript(ctx, scriptEditable, true)
        }
        javascript?.let { javascript ->
            dataManSystem?.let { dms ->
                if (dms.isConnected) {
                    DataFormattingUtils.sendJavascriptToReader(dms, javascript) { _, response ->
                        if (response.getError() != null) {
                            Toast.makeText(
                                context,
                                R.string.cmbtk_dataformatting_script_update_failed,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Fix overwrites the reader's script with a regenerated one, while cancel still resends the
     * existing script, trimmed.
     */
    private fun showOlderVersionDialog() {
        context?.let { ctx ->
            CMBTKAlertDialog.showCustomDialog(
                ctx, null,
                ctx.getString(R.string.cmbtk_dataformatting_script_generated_by_olderversion, CMBTKCommonUtils.getAppName(ctx)),
                ctx.getString(R.string.cmbtk_dialog_fix),
                { _, _ ->
                    sendGeneratedScript()
                },
                ctx.getString(R.string.cmbtk_dialog_cancel),
                { _, _ ->
                    sendTrimmedJavascript()
                }
            )
        }
    }

    /**
     * Update hands off to the listener; cancel leaves the reader untouched.
     */
    private fun showNewerVersionDialog() {
        context?.let { ctx ->
            CMBTKAlertDialog.showCustomDialog(
                ctx, null,
                ctx.getString(R.string.cmbtk_dataformatting_newer_version, CMBTKCommonUtils.getAppName(ctx)),
                ctx.getString(R.string.cmbtk_dialog_update),
                { _, _ -> listener?.onAppUpdateNeeded() },
                ctx.getString(R.string.cmbtk_dialog_cancel),
                { _, _ -> }
            )
        }
    }

    fun checkOnReader(dms: DataManSystem, listener: DataFormattingScriptCheckerListener?) {
        // A new loader is created on every call.
        scriptLoader = DataFormattingScriptLoader(context, dms)
        val symbolEditor = EditableSymbolEditor()
        // The listener, reader and Editable are stored before retrieval starts, so the callback
        // works with this call's values.
        this.listener = listener
        this.dataManSystem = dms
        scriptEditable = symbolEditor.editable
        scriptLoader?.retrieveJavascriptFromReader(symbolEditor, scriptReceivedListener)
    }

    fun release() {
        scriptLoader?.let {
            it.release()
        }
        // Clearing the context and reader makes the null-checked send and dialog paths do nothing
        // afterwards.
        context = null
        scriptEditable = null
        dataFormatParser = null
        listener = null
        dataManSystem = null
    }
}
