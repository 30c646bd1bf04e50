/*
 * Builds one process-wide symbol catalogue from a raw XML resource and looks symbols up by name.
 * getInstance is synchronized and creates the manager only on the first call, so later contexts
 * are ignored. The constructor parses the resource once. On any failure it logs a warning, keeps
 * an empty list and leaves isSymbolsLoaded false.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.content.Context
import android.util.Log
import android.util.Xml

import com.solvilio.cmbsdktoolkit.R

import java.io.IOException
import java.io.InputStream

import org.apache.commons.text.StringEscapeUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class SymbolManager private constructor(context: Context) {

    companion object {

        private var instance: SymbolManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SymbolManager {
            if (instance == null) {
                instance = SymbolManager(context)
            }
            return instance!!
        }
    }

    var symbols: List<Symbol>
    var isSymbolsLoaded = false

    init {
        try {
            val res = context.resources
            val stream = res.openRawResource(R.raw.cmbtk_dataformatting_symbols)
            // use closes the resource stream whether parsing returns or throws.
            symbols = stream.use { parseSymbols(it) }
            isSymbolsLoaded = true
        } catch (e: Exception) {
            Log.w(SymbolManager::class.java.simpleName, "Failed to load symbols", e)
            symbols = emptyList()
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseSymbols(`is`: InputStream): List<Symbol> {
        val result = ArrayList<Symbol>()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(`is`, null)
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            when (eventType) {
                // Each closing symbol tag yields one supported Symbol, appended in document order;
                // other events and tags are skipped.
                XmlPullParser.END_TAG -> if ("symbol" == name) {
                    val symbol = Symbol()
                    symbol.name = parser.getAttributeValue(null, "name")
                    symbol.alt_name = parser.getAttributeValue(null, "alt_name")
                    symbol.renderString = parser.getAttributeValue(null, "label")
                    symbol.replacementString = parser.getAttributeValue(null, "value")
                    // The js attribute is XML-unescaped before being stored as the symbol's
                    // script.
                    symbol.script = StringEscapeUtils.unescapeXml(parser.getAttributeValue(null, "js"))
                    symbol.supported = true
                    result.add(symbol)
                }
            }
            eventType = parser.next()
        }
        return result
    }

    fun findSymbol(name: String): Symbol? {
        for (s in symbols) {
            // Each symbol is tested against both its name and its alt_name, and the first one in
            // list order that matches wins. Returns null when nothing matches, including when
            // loading failed.
            if (s.name == name || s.alt_name != null && s.alt_name == name) {
                return s
            }
        }
        return null
    }
}
