package com.solvilio.cmbsdktoolkit.symbologies

import android.content.res.Resources
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommandAdapter
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategoryAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * A class that handles fetching and setting symbologies using an already active [DataManSystem] and [DmccExecutor] in background threads.
 * Also has callbacks to get the results in main thread.
 *
 * By default, it loads a JSON which describes a tree of Symbologies and their nested subsettings, divided by device type.
 *
 * You can set symbology settings only asynchronously with a callback in the UI thread: [updateSymbologySetting]
 */
class SymbologySettingsManager(dataManSystem: DataManSystem): DynamicSettingsBaseManager(dataManSystem) {

    private val moshi: Moshi
    private val adapter: JsonAdapter<List<SymbologyCategory>>

    open interface SymbologySettingsListener {
        /**
         * Callback to be called from [loadSymbologySettingsTree] passing the symbology tree back to the calling class.
         * The tree is read from the JSON file and the payload of each symbology is fetched from the reader.
         * @param symbologyTree list of symbology categories, each holding its symbology items.
         * @param error Exception thrown while executing the GET Commands. If NULL, it means no exceptions were thrown.
         */
        fun onSymbologySettingTreeLoaded(symbologyTree: List<SymbologyCategory>, error: Exception?)

        /**
         * Callback to be called from [updateSymbologySetting]
         * @param position of the symbology in the tree passed to [loadSymbologySettingsTree]
         * @param error of the attempted request to change symbology. If NULL, it means no exceptions were thrown.
         */
        fun onSymbologySettingsChanged(position: Int, error: Exception?)
    }

    init {
        // The category adapter is given the device class so the parsed tree matches the connected
        // reader's type.
        moshi = Moshi.Builder()
            .add(DmCommandAdapter())
            .add(SymbologyCategoryAdapter(dataManSystem.deviceClass))
            .build()
        // The type is built at runtime because generic list types are erased; the field type reads
        // it as a read-only List.
        adapter = moshi.adapter(Types.newParameterizedType(MutableList::class.java, SymbologyCategory::class.java))
    }

    /** Reads the symbology tree JSON, joining its lines without line breaks. */
    private fun readSettingsTree(resources: Resources): String {
        // Both readers are closed by use, even when reading throws.
        InputStreamReader(resources.openRawResource(R.raw.symbology_settings_tree)).use { reader ->
            BufferedReader(reader).use { bufferedReader ->
                val sb = StringBuilder()
                while (true) {
                    // readLine strips line breaks, so lines are joined with none; a break inside a
                    // JSON string value would be lost.
                    val line = bufferedReader.readLine() ?: break
                    sb.append(line)
                }
                return sb.toString()
            }
        }
    }

    /**
     * Function to create and execute the [SymbologyTreeLoader].
     * @param listener listener to get callbacks. If you also set a listener in [DmccExecutor], you will get a double call.
     * @param resources from calling application. Needed to open the JSON.
     */
    fun loadSymbologySettingsTree(listener: SymbologySettingsListener, resources: Resources){
        // Parsing runs on the calling thread, usually the main one; only the reader queries run in
        // the background. A JSON null result throws here.
        val symbologyTree = adapter.fromJson(readSettingsTree(resources))!!
        executorService.execute(SymbologyTreeLoader(dmccExecutor, symbologyTree, listener))
    }

    /**
     * Function to create and execute a [MainThreadSettingSetter].
     * @param symbologySetting affected by this update
     * @param position of the symbology in the tree passed to [loadSymbologySettingsTree]
     * @param newPayload Object representing the new value that will be set.
     * @param listener listener to get callbacks. If you also set a listener in [DmccExecutor], you will get a double call.
     */
    fun updateSymbologySetting(symbologySetting: DynamicSetting.Item, position: Int, newPayload: TogglePayload, listener: SymbologySettingsListener){
        // The task applies the toggle in the background and reports through
        // onSymbologySettingsChanged on the main thread.
        executorService.execute(MainThreadSettingSetter(dmccExecutor, symbologySetting, position, newPayload, listener))
    }
}
