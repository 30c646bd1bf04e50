/*
 * Turns an editable that contains symbol image spans into a formatting script. parseEditable walks
 * the text in span order and passes each plain run to subtext and each symbol to symbolFound. Both
 * callbacks write, in the same order, into an XmlBuilder that emits the XML description on
 * comment-prefixed lines and into a JSBuilder that emits output.content += statements.
 * getGeneratedString closes the root tags, places both results into the template's %xmlcontent%
 * and %jscontent% placeholders, and then calls reset, so every generation starts from fresh
 * builders that already hold the opening tags.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.content.Context
import android.content.pm.PackageManager
import android.text.Editable
import com.solvilio.cmbsdktoolkit.dataformatting.interfaces.SymbolParser
import com.solvilio.cmbsdktoolkit.util.CMBTKCommonUtils
import org.apache.commons.text.StringEscapeUtils

class DataFormatGenerator(private val context: Context, private val outputTemplate: String) :
    SymbolParser {
    private lateinit var xmlBuilder: XmlBuilder
    private lateinit var jsBuilder: JSBuilder

    /**
     * Runs reset so that both lateinit builders exist and the root opening tags are written before
     * any parsing.
     */
    init {
        reset()
    }

    /**
     * Discards all accumulated content. The XML builder writes the header comment and prefixes
     * every line with the comment marker, and the script builder starts at three indent levels.
     * The two tags opened here must be matched by the closing tags in getGeneratedString.
     */
    fun reset() {
        xmlBuilder = XmlBuilder(context, true, true)
        jsBuilder = JSBuilder(3)
        val attr: MutableMap<String, String> = HashMap()
        attr["script-version"] = SCRIPT_VERSION.toString()
        xmlBuilder.addOpeningTag("solvilio_data_formatting", attr)
        xmlBuilder.addOpeningTag("token_based", null)
    }

    /**
     * Orders two spans by start offset, where a negative result puts span first. The offsets lie
     * within the text length, so the subtraction cannot overflow.
     */
    private fun compareSpanStarts(editable: Editable,
                                  span: Symbol.SymbolImageSpan,
                                  t1: Symbol.SymbolImageSpan): Int {
        val s1 = editable.getSpanStart(span)
        val s2 = editable.getSpanStart(t1)
        return s1 - s2
    }
    fun parseEditable(editable: Editable): String {
        val result = StringBuilder()
        val spans = editable.getSpans(
            0, editable.length, Symbol.SymbolImageSpan::class.java
        )
        // Sorting by start lets the loop walk the text from left to right, and spans must not
        // overlap, because a start before currentPos would make subSequence throw.
        spans.sortWith { a: Symbol.SymbolImageSpan?, b: Symbol.SymbolImageSpan? ->
            compareSpanStarts(editable, a!!, b!!)
        }
        var currentPos = 0
        for (span in spans) {
            val startPos = editable.getSpanStart(span)
            val endPos = editable.getSpanEnd(span)

            // parse text before the symbol
            val text = editable.subSequence(currentPos, startPos)
            val symbol = span.symbol
            // subtext ignores empty runs, so two adjacent symbols produce no empty text element
            // between them.
            subtext(text.toString())
            result.append(text)
            if (symbol != null) {
                // symbolFound in this class always returns null, so a symbol adds nothing to the
                // returned string. For example, "ab?cd" with a symbol over offset 2..3 returns
                // "abcd".
                val symbolString = symbolFound(symbol)
                if (symbolString != null) {
                    result.append(symbolString)
                }
            }
            // Jumping to the span end leaves the symbol's placeholder characters out of both the
            // result and the subtext calls.
            currentPos = endPos
        }
        // This is the text after the last span, or the whole text when there are no spans.
        result.append(editable.subSequence(currentPos, editable.length))
        subtext(editable.subSequence(currentPos, editable.length).toString())
        return result.toString()
    }

    /**
     * Finishes and returns the script, then resets. Call it once per parsed editable, because a
     * second call without new parsing yields only the header and empty root tags. When withXml is
     * false, %xmlcontent% becomes empty.
     */
    fun getGeneratedString(withXml : Boolean): String {
        // Closing in the reverse order of reset brings the indent back to zero.
        xmlBuilder.addClosingTag("token_based")
        xmlBuilder.addClosingTag("solvilio_data_formatting")
        var xml = "";
        if(withXml) {
            xml = xmlBuilder.xmlString
        }
        val js = jsBuilder.jsString
        // drop the trailing line break of the last script line
        val generatedString = outputTemplate.replace(
            "%xmlcontent%", xml, false
        ).replace(
            "%jscontent%",
            if (js.isEmpty()) js else js.substring(0, js.length - 1), false
        )
        // Clears state so that the next parseEditable starts a new document.
        reset()
        return generatedString
    }

     /**
      * Sends each non-empty run to both builders, which keeps the XML and the script in the same
      * order.
      */
     override fun subtext(text: String?) {
        if (text != null && text.isNotEmpty()) {
            xmlBuilder.addText(text)
            jsBuilder.addText(text)
        }
    }

     /**
      * Writes the symbol's XML description and its script statement.
      */
     override fun symbolFound(symbol: Symbol?): String? {
        if (symbol != null) {
            symbol.toXml(xmlBuilder)
            jsBuilder.addScript(symbol.script)
        }
        return null
    }

    /**
     * Accumulates indented XML lines. The header is written once, at construction, and indent goes
     * up with each opening tag and down with each closing tag.
     */
    class XmlBuilder(
        context: Context,
        addheadercomment: Boolean,
        addjscomment: Boolean
    ) {
        private val builder = StringBuilder()
        private var indent = 0
        /**
         * When true, every tag line and text line starts with the comment marker, so the XML can
         * sit inside a script file.
         */
        private val addJsComment: Boolean

        init {
            addJsComment = addjscomment
            if (addheadercomment) {
                var headercomment = HEADER_COMMENT
                // If the package lookup fails, %appname% has already been replaced but
                // %appversion% stays in the header.
                try {
                    headercomment = headercomment
                        .replace("%appname%", CMBTKCommonUtils.getAppName(context), false)
                    val info = context.packageManager.getPackageInfo(context.packageName, 0)
                    headercomment = headercomment.replace("%appversion%", info.versionName ?: "", false)
                } catch (e: PackageManager.NameNotFoundException) {
                    // ignore
                }
                // The header line always carries the comment marker, whatever addJsComment is.
                builder.append(JSCOMMENT).append(' ').append(headercomment).append('\n')
            }
        }

        /**
         * Writes the optional marker and then four spaces per level. For example, indent 2 with
         * comments on gives "// " followed by eight spaces.
         */
        private fun appendIndent() {
            if (addJsComment) {
                builder.append(JSCOMMENT).append(' ')
            }
            for (i in 0 until indent) {
                builder.append("    ")
            }
        }

        private fun appendTag(name: String, attr: Map<String, String>?, single: Boolean) {
            appendIndent()
            builder.append('<').append(name)
            if (attr != null && attr.isNotEmpty()) {
                builder.append(' ')
                for (key in attr.keys) {
                    // Each attribute is written as key = "value", so reset's single attribute
                    // yields <solvilio_data_formatting script-version = "1">.
                    builder.append(key).append(" = \"").append(attr[key]).append('"')
                }
            }
            if (single) {
                builder.append("/>\n")
            } else {
                builder.append(">\n")
            }
        }

        fun addOpeningTag(name: String, attr: Map<String, String>?) {
            appendTag(name, attr, false)
            // Incrementing after writing keeps the tag at its parent's level and puts its children
            // one level deeper.
            indent++
        }

        fun addClosingTag(name: String?) {
            // Decrementing first lines the closing tag up with its opening tag.
            indent--
            appendIndent()
            builder.append("</").append(name).append(">\n")
        }

        fun addSingleTag(name: String, attr: Map<String, String>?) {
            appendTag(name, attr, true)
        }

        /**
         * Line breaks become character references so that each text element stays on one line.
         * DataFormatParser keeps only comment-prefixed lines as XML, so a raw newline would send
         * the rest of the text to the script part.
         */
        fun addText(text: String?) {
            appendIndent()
            builder.append("<text>").append(
                StringEscapeUtils.escapeXml10(text)?.replace("\n", "&#10;")?.replace("\r", "&#13;")
            ).append("</text>\n")
        }


        val xmlString: String
            get() = builder.toString()
    }

    /**
     * Accumulates one output.content += statement per line, each indented by the constructor's
     * level.
     */
    class JSBuilder(private var indent: Int) {
        private val script = StringBuilder()

        private fun appendIndent() {
            var i = 0
            while (i < indent) {
                script.append("    ")
                i++
            }
        }

        fun addScript(js: String?) {
            // A null or empty script adds no line, so a symbol without a script leaves only its
            // XML.
            if (js == null || js.isEmpty()) {
                return
            }
            appendIndent()
            script.append("output.content += ").append(js).append(";\n")
        }

        fun addText(text: String?) {
            // Wraps the escaped text in double quotes to make a string literal; for example, a"b
            // becomes output.content += "a\"b";.
            addScript("\"" + StringEscapeUtils.escapeEcmaScript(text) + "\"")
        }

        @get:JvmName("getJSString")
        val jsString: String
            get() = script.toString()
    }

    companion object {
        /**
         * Written to the root tag's script-version attribute, which DataFormatParser reads back.
         */
        const val SCRIPT_VERSION = 1
        const val HEADER_COMMENT =
            "<!-- This is autogenerated code created by %appname% %appversion%. XML must be removed if you want to define your own script. -->"
        const val JSCOMMENT = "//"
    }

}
