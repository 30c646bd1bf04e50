package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.content.Context
import android.util.Log
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.DmccResponse
import com.solvilio.cmbsdktoolkit.dataformatting.interfaces.SymbolEditor
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference

/**
 * Asks the reader for its format mode and, if scripting is on, fetches and parses the format
 * script for an editor.
 */
class DataFormattingScriptLoader(
    context: Context?,
    dms: DataManSystem
) {
    interface OnScriptReceivedListener  {
        /**
         * Called when the javascript was received
         *
         * If this function returns false, the error has been handled otherwise the parser
         * will parse the received data
         *
         * @param error not null if an error occurred
         * @return true if the data should be parsed
         */
        fun onScriptReceivedAndCanBeParsed(error: Throwable?): Boolean

        /**
         * Called when the xml was parsed
         * @param parser the parser to get the data from
         */
        fun onXmlParsed(parser: DataFormatParser?)
        fun onJavaScriptNotEnabled()
    }

    /**
     * Nullable so release can drop it; parsing then returns null.
     */
    private var context: Context? = context

    private val dms: DataManSystem =  dms

    private var listener: OnScriptReceivedListener? = null

    /**
     * Triggers the retrieval of the javascript from the reader and parses it
     *
     * @param symbolEditor the symbol editor the parsed script is applied to
     * @param listener the listener which notifies the caller about changes
     */
    fun retrieveJavascriptFromReader(
        symbolEditor: SymbolEditor,
        listener: OnScriptReceivedListener?
    ) {
        this.listener = listener
        // Held weakly so a pending reader reply does not keep the editor alive; if it is gone,
        // onXmlParsed gets null.
        val weakSymbolEditor = WeakReference(symbolEditor)
        dms.sendCommand(
            "GET FORMAT.MODE"
        ) { system: DataManSystem, response: DmccResponse ->
            onFormatModeResponse(
                this,
                weakSymbolEditor,
                system,
                response
            )
        }
    }

    /**
     * Parses the received script content
     *
     * @param data the script content
     * @param editor the symbol editor the parsed script is applied to
     */
    private fun parseScript(data: ByteArray, editor: SymbolEditor): DataFormatParser? {
        var parser: DataFormatParser? = null
        val context = context
        if (context != null) {
            parser = DataFormatParser(context, editor)
            try {
                parser.parseInputStream(ByteArrayInputStream(data))
            } catch (ex: Exception) {
                Log.d(
                    DataFormattingScriptLoader::class.java.simpleName,
                    "Failed to parse script",
                    ex
                )
            }
        }
        return parser
    }

    /**
     * Parses the received script if possible and passes the parser to the listener
     *
     * @param loader the script loader
     * @param symbolEditorRef the symbol editor the parsed script is applied to
     * @param dms the data man system from which the device is retrieved
     * @param dmResponse the response from the device
     */
    private fun onScriptResponse(
        loader: DataFormattingScriptLoader, symbolEditorRef: WeakReference<SymbolEditor>?,
        dms: DataManSystem, dmResponse: DmccResponse
    ) {
        var callbackError = true
        val listener = loader.listener
        if (listener != null) {
            // The listener sees the error first; returning false stops all further handling,
            // including onXmlParsed.
            callbackError = listener.onScriptReceivedAndCanBeParsed(dmResponse.error)
        }
        if (!callbackError) {
            return
        }
        var dataFormatParser: DataFormatParser? = null
        // Asserts the reference; retrieveJavascriptFromReader always passes a non-null one.
        val symbolEditor = symbolEditorRef!!.get()
        if (dmResponse.error == null) {
            // Empty or missing data skips parsing, and the listener gets a null parser.
            if (dmResponse.binaryData != null && dmResponse.binaryData.size > 0) {
                if (symbolEditor != null) {
                    // Parsing the data
                    dataFormatParser = loader.parseScript(dmResponse.binaryData, symbolEditor)
                }
            }
        }
        // Listener is read again because release may have cleared it while the command was
        // pending.
        if (loader.listener != null) {
            // A parser is passed even when parsing threw; its isValid flag tells whether the XML
            // was accepted.
            loader.listener!!.onXmlParsed(dataFormatParser)
        }
    }

    /**
     * Sends the command to get the javascript
     *
     * @param loader the script loader
     * @param symbolEditorRef the symbol editor the parsed script is applied to
     * @param dms the data man system from which the device is retrieved
     * @param dmResponse the response from the device
     */
    private fun onFormatModeResponse(
        loader: DataFormattingScriptLoader, symbolEditorRef: WeakReference<SymbolEditor>,
        dms: DataManSystem, dmResponse: DmccResponse
    ) {
        // If JavaScript is not enabled on the reader
        if ("0" == dmResponse.payLoad) {
            if (loader.listener != null) {
                loader.listener!!.onJavaScriptNotEnabled()
            }
        } else {
            dms.sendCommand(
                "GET FORMAT.SCRIPT", null, dms.timeout, true,
                { system: DataManSystem, response: DmccResponse ->
                    onScriptResponse(
                        loader, symbolEditorRef, system, response
                    )
                }
            )
        }
    }

    /**
     * Releases the resources of the loader
     */
    fun release() {
        // Replies that arrive later still run but reach no listener and cannot parse.
        listener = null
        context = null
    }
}
