/*
 * Lets the user build a data-formatting template from symbols in an EditText, loads the existing
 * script from a connected DataManSystem, checks it, and writes the edited template back to the
 * reader. After onViewCreated wires up the views, onStart registers a read-result receiver and
 * calls updateUi to start a load. The loader callbacks either accept the script or open a dialog
 * that lets the user rebuild, fix or leave. Text edits schedule a debounced sendScriptToReader,
 * and onStop flushes any pending edit and sends CONFIG.SAVE. The flags scriptLoading,
 * scriptInvalid and scriptUpdatePending decide whether edits may overwrite the reader's script.
 */
package com.solvilio.cmbsdktoolkit.dataformatting

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.DmccResponse
import com.solvilio.cmbsdk.readerdevice.ReadResults
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dataformatting.model.DataFormatParser
import com.solvilio.cmbsdktoolkit.dataformatting.model.DataFormattingScriptLoader
import com.solvilio.cmbsdktoolkit.dataformatting.model.EditTextSymbolEditor
import com.solvilio.cmbsdktoolkit.dataformatting.model.Symbol
import com.solvilio.cmbsdktoolkit.dataformatting.model.SymbolManager
import com.solvilio.cmbsdktoolkit.dataformatting.util.DataFormattingUtils
import com.solvilio.cmbsdktoolkit.dataformatting.util.SimpleTextWatcher
import com.solvilio.cmbsdktoolkit.util.CMBTKAlertDialog
import com.solvilio.cmbsdktoolkit.util.CMBTKCommonUtils
import com.google.android.flexbox.FlexboxLayout

/**
 * A simple [BaseFragment] subclass.
 * Use the [DataFormattingFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class DataFormattingFragment : BaseFragment<DataFormattingFragment.DataFormattingFragmentListener?>() {
    /**
     * Declares no members; it serves only as the type argument of BaseFragment.
     */
    interface DataFormattingFragmentListener

    private lateinit var progressBar: ProgressBar
    private lateinit var dataFormatEditText: EditText
    private lateinit var symbolEditor: EditTextSymbolEditor
    private lateinit var symbolsLayout: FlexboxLayout
    /**
     * Assigned only by the newInstance factories; updateUi, the dialogs and onStop all read it, so
     * it must be set before the fragment reaches onStart.
     */
    private lateinit var dataManSystem: DataManSystem
    private lateinit var resultTextView: TextView

    /**
     * Replaced on every load, and the previous loader is released first; onStop also releases it.
     */
    private var scriptLoader: DataFormattingScriptLoader? = null
    /**
     * Holds the dialog now on screen so that onPause can dismiss it; each dialog's dismiss
     * listener sets it back to null.
     */
    private var currentDialog: Dialog? = null
    /**
     * Set at the start of loadScriptFromReader and cleared by the onJavaScriptNotEnabled and
     * onXmlParsed callbacks; while it is true, edits are not scheduled and onStop does not flush.
     */
    private var scriptLoading = false
    /**
     * Set when the reader's script cannot be shown as symbols or differs from the editor; while
     * true, onStop will not overwrite the reader's script. The dialog actions that accept a
     * rebuild clear it.
     */
    private var scriptInvalid = false
    /**
     * Set when the text watcher schedules a send and cleared only by the watcher or onStop, so it
     * stays true after the delayed send has run, and onStop then sends once more.
     */
    private var scriptUpdatePending = false
    /**
     * Registered in onStart and unregistered in onStop; shows the result only when both the
     * context and a ReadResults extra under readResultsKey are present.
     */
    private val readResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The single-argument getParcelableExtra is used on every API level, hence the
            // deprecation suppression.
            @Suppress("DEPRECATION")
            val receivedData: ReadResults? = intent?.getParcelableExtra(readResultsKey)

            if (receivedData != null && context != null) {
                val res = context.resources
                showReadResult(receivedData, res)
            }
        }
    }

    /**
     * One shared instance serves every symbol ImageView; it finds the symbol through the view's
     * tag.
     */
    private val symbolClickListener = View.OnClickListener { view: View ->
        onSymbolClicked(view)
    }

    /**
     * Kept as a field so that the same listener is attached in onViewCreated and removed in
     * onDestroy.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        handleEditorKey(
            v,
            actionId,
            event
        )
    }

    /**
     * Each change cancels any queued send first. For example, three keystrokes 200 ms apart repost
     * the task each time, so only one send happens, 600 ms after the last key.
     */
    private val textWatcher: TextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable?) {
            handler.removeCallbacks(scriptUpdateTask)
            // Empty text and edits made while a load is running are never sent, and the pending
            // flag is cleared so that onStop does not flush them.
            if (scriptLoading || s.isNullOrEmpty()) {
                scriptUpdatePending = false
            } else {
                // Debounce the script update while the user is typing
                handler.postDelayed(scriptUpdateTask, 600L)
                scriptUpdatePending = true
            }
        }
    }

    /**
     * Shared by the debounce, the dialog actions (through handler.post), insertCodeSymbol and
     * onStop (which call run directly on the current thread).
     */
    private val scriptUpdateTask = Runnable {
        sendScriptToReader()
    }
    /**
     * Declared after the watcher and task that use it; this works because they only read it when
     * invoked, after construction has finished. The main looper keeps sends on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Called from onStart and after formatting is enabled. It does nothing when the context is
     * null or the reader is disconnected, so the editor keeps its contents.
     */
    fun updateUi(context: Context?) {
        // Avoid UI changes if context is null as the fragment would not be ready
        context?.let {
            if (dataManSystem.isConnected) {
                loadScriptFromReader(it)
                dataFormatEditText.requestFocus()
            }
        }
    }

    /**
     * Adds one ImageView per SymbolManager symbol to the palette, with a bitmap built from 10f and
     * the EditText's text size, 3 dp of horizontal padding on each side, and the Symbol stored as
     * the tag for onSymbolClicked.
     */
    private fun addSymbolViews(context: Context) {
        val symbolManager = SymbolManager.getInstance(context)
        for (symbol in symbolManager.symbols) {
            val symbolBitmapDrawable = symbol.createSymbolBitmapDrawable(
                10f,
                dataFormatEditText.textSize
            )
            val symbolImageView = ImageView(getContext())
            symbolImageView.setPadding(CMBTKCommonUtils.pxFromDp(3), 0, CMBTKCommonUtils.pxFromDp(3), 0)
            symbolImageView.setImageDrawable(symbolBitmapDrawable)
            symbolImageView.tag = symbol
            symbolImageView.setOnClickListener(symbolClickListener)
            symbolsLayout.addView(symbolImageView)
        }
    }

    /**
     * On an Enter key-down event, inserts the "crlf" symbol at the cursor and returns true so that
     * the EditText does not handle Enter itself. Key-up events and IME actions with a null event
     * return false; actionId is not used.
     */
    private fun handleEditorKey(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        if (event != null && (event.action == KeyEvent.ACTION_DOWN) && (event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            val symbolManager = SymbolManager.getInstance(v.context)
            val symbolAlsoCarriageReturnLineFeed = symbolManager.findSymbol("crlf")
            symbolEditor.insertSymbol(symbolAlsoCarriageReturnLineFeed, dataFormatEditText.selectionStart)
            return true
        }
        return false
    }

    /**
     * Puts the "code" symbol at position 0, ahead of any existing content, then sends at once
     * without the debounce. Used by onStop when the editor is empty and by the already-available
     * dialog.
     */
    private fun insertCodeSymbol() {
        getContext()?.let {
                context ->
            val symbolManager = SymbolManager.getInstance(context)
            val symbolCode = symbolManager.findSymbol("code")
            symbolEditor.insertSymbol(symbolCode, 0)
        }
        // Send the script to the reader immediately
        scriptUpdateTask.run()
    }

    /**
     * Shows only the first result; an empty result set leaves the previous text in place.
     */
    private fun showReadResult(receivedReadResults: ReadResults, res: Resources) {
        if (receivedReadResults.count > 0) {
            val result = receivedReadResults.getResultAt(0)
            resultTextView.text = CMBTKCommonUtils.getDisplayFormatForReadString(result.readString, result.isGoodRead, res)
        }
    }

    /**
     * Gives the loader the application context, which outlives the fragment's activity, and passes
     * symbolEditor as the target for the loaded script.
     */
    private fun loadScriptFromReader(context: Context) {
        scriptLoading = true
        scriptLoader?.release()
        scriptLoader = DataFormattingScriptLoader(context.applicationContext, dataManSystem).apply {
            retrieveJavascriptFromReader(
                symbolEditor,
                object : DataFormattingScriptLoader.OnScriptReceivedListener {
                    // Hides the progress bar and empties the editor in both cases. On an error it
                    // marks the script invalid, shows the failure dialog and returns false;
                    // otherwise it returns true.
                    override fun onScriptReceivedAndCanBeParsed(e: Throwable?): Boolean {
                        progressBar.visibility = View.INVISIBLE
                        symbolEditor.clear()
                        if (e != null) {
                            scriptInvalid = true
                            showScriptObtainFailedDialog(this@DataFormattingFragment.getContext())
                            return false
                        }
                        return true
                    }

                    // Formatting is off on the reader, so the user is asked to turn it on; the
                    // load counts as finished.
                    override fun onJavaScriptNotEnabled() {
                        scriptLoading = false
                        progressBar.visibility = View.INVISIBLE

                        showEnableFormattingDialog(this@DataFormattingFragment.getContext())
                    }

                    // A null parser only ends the load. An invalid parser with unsupported symbols
                    // opens the invalid-XML dialog. An invalid parser whose javascript is longer
                    // than one character opens the already-available dialog. Any other invalid
                    // parser opens no dialog and leaves scriptInvalid as it was. A valid parser
                    // goes on to the comparison with the editor.
                    override fun onXmlParsed(parser: DataFormatParser?) {
                        scriptLoading = false
                        parser?.run {
                            if (!isValid || hasUnsupportedSymbol) {
                                when {
                                    hasUnsupportedSymbol -> {
                                        scriptInvalid = true
                                        // The script contains symbols that cannot be handled
                                        showInvalidXmlDialog(this@DataFormattingFragment.getContext())
                                    }
                                    // For example, javascript "ab" (length 2) opens the dialog,
                                    // while an empty or one-character string matches no branch.
                                    javascript != null && javascript!!.length > 1 -> {
                                        scriptInvalid = true
                                        showScriptAlreadyAvailableDialog(this@DataFormattingFragment.getContext())
                                    }
                                }
                            } else {
                                // Check whether the script has been manually updated
                                this@DataFormattingFragment.getContext()?.let { context ->
                                    if (!DataFormattingUtils.isScriptConformsToXML(context, dataFormatEditText.text, this)) {
                                        scriptInvalid = true
                                        // In case the script version is newer than the one in the app, inform the user,
                                        // even if the modifications could be manual changes
                                        if (1 < scriptVersion) {
                                            showNewerVersionDialog(this@DataFormattingFragment.activity)
                                        } else {
                                            showScriptModifiedDialog(this@DataFormattingFragment.getContext())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Builds the script from the editor text, passing true as the third argument. Nothing is sent
     * when generation returns null or the reader is disconnected. Success is silent, and an error
     * response only shows a toast.
     */
    private fun sendScriptToReader() {
        // Obtain the current content as Javascript
        getContext()?.let { context ->
            DataFormattingUtils.generateScript(context, dataFormatEditText.text, true)
                ?.let {
                    updateScript ->
                    if (dataManSystem.isConnected) {
                        DataFormattingUtils.sendJavascriptToReader(dataManSystem, updateScript) { _: DataManSystem, response: DmccResponse ->
                            if (response.error != null) {
                                // Show an error without leaving the screen
                                getContext()?.let {
                                    // The context is checked again inside the callback because the
                                    // fragment may have detached before the response arrives.
                                    Toast.makeText(it, R.string.cmbtk_dataformatting_script_update_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Not cancelable, so the user must choose: Yes turns formatting on and reloads through
     * updateUi, and No leaves the screen.
     */
    private fun showEnableFormattingDialog(context: Context?) {
        currentDialog = context?.let {
            CMBTKAlertDialog.getCustomDialog(it, null,
                it.getString(R.string.cmbtk_dataformatting_enable_formatting),
                it.getString(R.string.cmbtk_dialog_yes),
                {
                _: DialogInterface, _: Int ->
                scriptInvalid = false
                    DataFormattingUtils.enableDataFormatting(dataManSystem)
                    updateUi(getContext())
                },
                it.getString(R.string.cmbtk_dialog_no),
                {
                    _: DialogInterface, _: Int -> parentFragmentManager.popBackStack()
                },
            ).setCancelable(false).setOnDismissListener { dialog: DialogInterface? -> currentDialog = null }.show()
        }
    }

    /**
     * Fix keeps the editor contents and sends them, Clear replaces them with a single "code"
     * symbol and sends that, and Cancel leaves. handler.post defers the send until the click
     * handling has returned.
     */
    private fun showScriptModifiedDialog(context: Context?) {
        currentDialog = context?.let {
            CMBTKAlertDialog.getCustomDialog(it, null, it.getString(R.string.cmbtk_dataformatting_script_modified_externally, CMBTKCommonUtils.getAppName(it)),
                it.getString(R.string.cmbtk_dialog_fix),
                    {
                        _: DialogInterface, _: Int ->
                        scriptInvalid = false
                        // Update the reader script with fresh values
                        handler.post(scriptUpdateTask)
                    },
                    it.getString(R.string.cmbtk_dialog_clear),
                    {
                        _: DialogInterface, _: Int ->
                        scriptInvalid = false
                        symbolEditor.clear()
                        getContext()?.let { context ->
                            symbolEditor.appendSymbol(SymbolManager.getInstance(context).findSymbol("code"))
                            handler.post(scriptUpdateTask)
                        }
                    },
                    it.getString(R.string.cmbtk_dialog_cancel),
                    {
                        _: DialogInterface, _: Int ->
                        parentFragmentManager.popBackStack()
                    })
                .setCancelable(false)
                .setOnDismissListener { currentDialog = null }
                .show()
        }
    }

    /**
     * Create discards the reader's script and starts over with a single "code" symbol, which is
     * then sent to the reader.
     */
    private fun showInvalidXmlDialog(context: Context?) {
        currentDialog = context?.let {
            CMBTKAlertDialog.getCustomDialog(it, null,
                it.getString(R.string.cmbtk_dataformatting_script_invalid_xml),
                it.getString(R.string.cmbtk_dialog_create),
                {
                    _: DialogInterface, _: Int ->
                    scriptInvalid = false
                    // Clear all content from the editText and add a Code symbol
                    symbolEditor.clear()
                    getContext()?.let { context ->
                        symbolEditor.appendSymbol(SymbolManager.getInstance(context).findSymbol("code"))
                        handler.post(scriptUpdateTask)
                    }
                },
                it.getString(R.string.cmbtk_dialog_cancel),
                {
                        _: DialogInterface, _: Int ->
                    parentFragmentManager.popBackStack()
                })
                .setCancelable(false)
                .setOnDismissListener { currentDialog = null }
                .show()
            }
    }

    /**
     * Continue puts the "code" symbol in front of the existing editor contents and sends them at
     * once; Cancel leaves the screen.
     */
    private fun showScriptAlreadyAvailableDialog(context: Context?) {
        currentDialog = context?.let {
            CMBTKAlertDialog.getCustomDialog(it, null,
                it.getString(R.string.cmbtk_dataformatting_script_alreadyavailable, CMBTKCommonUtils.getAppName(it)),
                it.getString(R.string.cmbtk_dialog_continue),
                {
                    _: DialogInterface, _: Int ->
                    scriptInvalid = false
                    // Insert the code symbol and continue
                    insertCodeSymbol()
                },
                it.getString(R.string.cmbtk_dialog_cancel),
                {
                    _: DialogInterface, _: Int ->
                    parentFragmentManager.popBackStack()
                })
                .setCancelable(false)
                .setOnDismissListener { currentDialog = null }
                .show()
        }
    }

    /**
     * Needs an Activity rather than a Context. Both buttons leave the screen, and Update first
     * opens an app update for this package; scriptInvalid stays true, so onStop does not overwrite
     * the reader's script.
     */
    private fun showNewerVersionDialog(activity: Activity?) {
        currentDialog = activity?.let {
            CMBTKAlertDialog.getCustomDialog(it, null,
                it.getString(R.string.cmbtk_dataformatting_newer_version, CMBTKCommonUtils.getAppName(it)),
                it.getString(R.string.cmbtk_dialog_update),
                {
                        _: DialogInterface, _: Int ->
                    CMBTKCommonUtils.updateAPP(getActivity(), getActivity()?.packageName)
                    parentFragmentManager.popBackStack()
                },
                it.getString(R.string.cmbtk_dialog_cancel),
                {
                        _: DialogInterface, _: Int ->
                    parentFragmentManager.popBackStack()
                })
                .setCancelable(false)
                .setOnDismissListener { currentDialog = null }
                .show()
        }
    }

    /**
     * Offers only OK, which returns to the previous screen.
     */
    private fun showScriptObtainFailedDialog(context: Context?) {
        currentDialog = context?.let {
            CMBTKAlertDialog.getCustomDialog(it, null,
                it.getString(R.string.cmbtk_dataformatting_script_obtain_failed),
                it.getString(R.string.cmbtk_dialog_ok),
                {
                    _: DialogInterface, _: Int ->
                    // Return to the previous screen
                    parentFragmentManager.popBackStack()
                })
                .setCancelable(false)
                .setOnDismissListener { currentDialog = null }
                .show()
        }
    }

    /**
     * Views whose tag is not a Symbol are ignored; the symbol is inserted at the current cursor
     * position.
     */
    private fun onSymbolClicked(view: View) {
        (view.tag as? Symbol)?.let {
            symbolEditor.insertSymbol(it, dataFormatEditText.selectionStart)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The toolbar title is set as soon as the fragment attaches, before its view exists.
        setToolbarConfiguration(true, resources.getString(R.string.cmbtk_settings_dataformatting))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cmbtk_fragment_data_formatting, container, false)
    }

    override fun onDestroy() {
        // Removes the listeners added in onViewCreated from the EditText.
        dataFormatEditText.setOnEditorActionListener(null)
        dataFormatEditText.removeTextChangedListener(textWatcher)
        super.onDestroy()
    }

    override fun onPause() {
        // Closes dialogs before pausing so that none outlives the visible screen; the dismiss
        // listener then clears currentDialog.
        CMBTKCommonUtils.dismissAllDialogFragments(parentFragmentManager)
        currentDialog?.dismiss()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // On API 33 and later, the receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            requireContext().registerReceiver(readResultReceiver, IntentFilter(readResultsReceivedAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            requireContext().registerReceiver(readResultReceiver, IntentFilter(readResultsReceivedAction))
        }
        // The script is reloaded on every start, so changes made on the reader elsewhere are
        // picked up.
        updateUi(getContext())
    }

    override fun onStop() {
        CMBTKCommonUtils.hideKeyboard(view)
        // The loader is released first so that no callback runs after the flush below.
        scriptLoader?.release()

        // Flushes only when the editor's contents are known to be accepted: an empty editor gets a
        // "code" symbol and is sent, and a pending edit is sent now instead of waiting for the
        // debounce.
        if (!scriptInvalid && !scriptLoading) {
            if (dataFormatEditText.length() == 0) {
                insertCodeSymbol()
            } else if (scriptUpdatePending) { // Update the script to reader if there's any pending update
                scriptUpdateTask.run()
            }
        }
        // Sent in every case, even when nothing was written during this visit.
        dataManSystem.sendCommand("CONFIG.SAVE")
        getContext()?.unregisterReceiver(readResultReceiver)
        // Drops any queued debounced send so that it cannot run after the fragment has stopped.
        handler.removeCallbacks(scriptUpdateTask)
        scriptUpdatePending = false
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // View fields are bound here, so they must not be used before onViewCreated runs.
        symbolsLayout = view.findViewById(R.id.vSymbols)
        resultTextView = view.findViewById(R.id.tvResult)
        progressBar = view.findViewById(R.id.progressBar)
        dataFormatEditText = view.findViewById(R.id.etDataFormat)
        // Wraps the EditText; every symbol insertion and clear, including those from the loader,
        // goes through this editor.
        symbolEditor = EditTextSymbolEditor(dataFormatEditText)
        dataFormatEditText.setOnEditorActionListener(editorActionListener)
        dataFormatEditText.addTextChangedListener(textWatcher)
        val context = requireContext()
        // The palette is filled only if SymbolManager has already loaded its symbols; otherwise it
        // stays empty for this view.
        if (SymbolManager.getInstance(context).isSymbolsLoaded) {
            addSymbolViews(context)
        }
    }

    companion object {
        @JvmField
        val TAG: String = DataFormattingFragment::class.java.canonicalName ?: DataFormattingFragment::class.java.name
        /**
         * These keys are companion-level, so they are shared by every instance. A factory that
         * takes keys overwrites them for all later instances, including those created by the plain
         * factories.
         */
        private var defaultReadResultsKey = "results"
        private var readResultReceivedAction = "ACTION_READRESULT_RECEIVED"

        @JvmStatic
        val readResultsKey: String
            get() = defaultReadResultsKey

        @JvmStatic
        val readResultsReceivedAction: String
            get() = readResultReceivedAction

        @JvmStatic
        fun newInstance(readerDevice: ReaderDevice): DataFormattingFragment {
            // Uses the default key and action unless an earlier factory call changed them.
            val fragment = DataFormattingFragment()
            fragment.dataManSystem = readerDevice.dataManSystem
            return fragment
        }

        @JvmStatic
        fun newInstance(readerDevice: ReaderDevice, readResultsKey: String, readResultReceivedAction: String): DataFormattingFragment {
            // Sets the reader and also replaces the shared key and action used by every instance's
            // receiver.
            val fragment = DataFormattingFragment()
            fragment.dataManSystem = readerDevice.dataManSystem
            defaultReadResultsKey = readResultsKey
            this.readResultReceivedAction = readResultReceivedAction
            return fragment
        }

        @JvmStatic
        fun newInstance(
            dataManSystem: DataManSystem
        ) : DataFormattingFragment {
            // Same as the ReaderDevice factory, but takes the DataManSystem directly.
            val fragment = DataFormattingFragment()
            fragment.dataManSystem = dataManSystem
            return fragment
        }

        @JvmStatic
        fun newInstance(
            dataManSystem: DataManSystem,
            readResultsKey: String,
            readResultReceivedAction: String
        ) : DataFormattingFragment {
            // Sets the DataManSystem directly and overwrites the shared key and action.
            val fragment = DataFormattingFragment()
            fragment.dataManSystem = dataManSystem
            defaultReadResultsKey = readResultsKey
            this.readResultReceivedAction = readResultReceivedAction
            return fragment
        }
    }
}
