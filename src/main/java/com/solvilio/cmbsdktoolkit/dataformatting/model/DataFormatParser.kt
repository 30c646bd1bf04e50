/*
 * Reads a generated script back into an editor. parseInputStream joins the remainder of each
 * comment-prefixed line into XML and keeps every other line as JavaScript. parseXml then walks
 * that XML with a pull parser and sends text element contents and symbols to the SymbolEditor in
 * document order. scriptVersion, javascript, isValid and hasUnsupportedSymbol are set only by
 * parsing, so they keep their defaults until a parse runs.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.content.Context
import android.util.Xml
import com.solvilio.cmbsdktoolkit.dataformatting.interfaces.SymbolEditor
import org.apache.commons.text.StringEscapeUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class DataFormatParser(private val context: Context, private val editor: SymbolEditor) {
    /**
     * Stays 0 when the root tag has no script-version attribute.
     */
    var scriptVersion = 0
        private set
    var javascript: String? = null
        private set
    var isValid = false
        private set
    @get:JvmName("hasUnsupportedSymbol")
    var hasUnsupportedSymbol = false
        private set

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseXml(xml: String): Boolean {
        var currentSymbol: Symbol? = null
        var validxml = false
        var hasstraintag = false
        var inText = false
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            when (event) {
                XmlPullParser.START_TAG -> {
                    if ("solvilio_data_formatting" == name) {
                        var version = parser.getAttributeValue(null, "script-version")
                        // A non-numeric version makes toInt throw NumberFormatException, which
                        // propagates to the caller.
                        scriptVersion = if (version != null) version.toInt() else 0
                        validxml = true
                    } else if ("token_based" == name) {
                        hasstraintag = true
                    } else if ("text" == name) {
                        inText = true
                    } else if (currentSymbol == null) {
                        val symbolManager: SymbolManager = SymbolManager.getInstance(context)
                        currentSymbol = symbolManager.findSymbol(name)
                        if (currentSymbol == null) {
                            // comma has no symbol entry and becomes literal text. Because
                            // currentSymbol stays null, its end tag appends nothing.
                            if ("comma" == name) {
                                editor.appendText(",")
                            } else {
                                hasUnsupportedSymbol = true
                                // An unknown name still yields a placeholder symbol, so the editor
                                // shows it, and the flag marks the whole file.
                                currentSymbol = Symbol.createUnsupportedSymbol(name)
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if ("text" == name) {
                        inText = false
                    }
                    if (currentSymbol != null) {
                        editor.appendSymbol(currentSymbol)
                        currentSymbol = null
                    }
                }
                // Only character data inside text elements is kept, so whitespace between tags is
                // dropped.
                XmlPullParser.TEXT -> if (inText) {
                    editor.appendText(parser.text)
                }
            }
            event = parser.next()
        }
        return validxml && hasstraintag
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parseInputStream(inputStream: InputStream?): Boolean {
        val xml = StringBuilder()
        val js = StringBuilder()
        val bi = BufferedReader(InputStreamReader(inputStream))
        bi.use {
            var line: String?
            while (bi.readLine().also { line = it } != null) {
                if (line!!.startsWith("//")) {
                    xml.append(line!!.substring(2))
                } else {
                    js.append(line)
                    js.append('\n')
                }
            }
        }
        javascript = js.toString()
        isValid = parseXml(xml.toString())
        return isValid
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parseString(str: String): Boolean {
        // Kotlin's toByteArray encodes the string as UTF-8.
        val bytes = str.toByteArray()
        val inputStream = ByteArrayInputStream(bytes)
        return parseInputStream(inputStream)
    }
}
