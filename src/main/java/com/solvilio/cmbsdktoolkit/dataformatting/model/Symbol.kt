/*
 * Models one formatting symbol: its name, the label drawn for it, the value it stands for, an
 * optional script and alternate name, and a supported flag. applyReplacementString turns the
 * symbol into output text, and toXml writes it as a single tag named after the symbol.
 * createSymbolBitmapDrawable renders the label on a rounded chip, filled with the lighter grey
 * when supported and the darker grey otherwise. SymbolImageSpan keeps the Symbol attached to a
 * drawable span inside edited text.
 */
package com.solvilio.cmbsdktoolkit.dataformatting.model

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class Symbol {

    companion object {
        /**
         * Replacement value meaning the symbol outputs the scanned barcode itself rather than a
         * fixed string.
         */
        const val BARCODE_REPLACEMENT = "@barcode"

        private val ACTIVE_COLOR_VALUE = Color.argb(255, 235, 235, 235)
        private val INACTIVE_COLOR_VALUE = Color.argb(255, 200, 200, 200)

        fun getACTIVE_COLOR(): Int {
            return ACTIVE_COLOR_VALUE
        }

        fun getINACTIVE_COLOR(): Int {
            return INACTIVE_COLOR_VALUE
        }

        @JvmStatic
        fun createUnsupportedSymbol(name: String): Symbol {
            return Symbol().apply {
                this.name = name
                this.renderString = name
                this.supported = false
            }
        }
    }

    lateinit var name: String
    lateinit var renderString: String
    lateinit var replacementString: String
    var script: String? = null
    var alt_name: String? = null
    var supported = false

    fun applyReplacementString(barcode: String) : String {
        return if (BARCODE_REPLACEMENT != replacementString) {
            replacementString
        } else {
            barcode
        }
    }

    fun toXml(xmlBuilder: DataFormatGenerator.XmlBuilder) {
        xmlBuilder.addSingleTag(name, null)
    }

    /**
     * Sizes follow display density truncated to an integer for the paddings. At density 2, a text
     * width of 40, rectRadius 5 and textSize 30, the width is 40 + 2*2 + 5*2*2 = 64 and the height
     * is 30 + 6*2 = 42. At density 1.5 the integer paddings use 1.
     */
    fun createSymbolBitmapDrawable(rectRadius: Float, textSize: Float): BitmapDrawable {
        val scale = Resources.getSystem().displayMetrics.density
        val leftRightSymbolPadding = 1 * scale.toInt()
        val spaceBetweenDataAndRect = 3 * scale.toInt()
        val marginBetweenSymbols = 1 * scale
        val labelText = this.renderString
        val boundsRect = Rect()
        val textPaint = Paint().apply {
            this.color = Color.BLACK
            this.textAlign = Paint.Align.CENTER
            this.textSize = textSize
            this.isAntiAlias = true
        }
        labelText.let {
            textPaint.getTextBounds(it, 0, it.length, boundsRect)
        }
        val smoothPaint = Paint()
        if (this.supported) {
            smoothPaint.color = ACTIVE_COLOR_VALUE
        } else {
            smoothPaint.color = INACTIVE_COLOR_VALUE
        }
        val bitmapWidth = boundsRect.width() + leftRightSymbolPadding * 2 + rectRadius.toInt() * 2 * scale.toInt()
        val bitmapHeight = textPaint.textSize.toInt() + spaceBetweenDataAndRect * 2
        val bitmap =
            Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        // The rectangle starts at a margin of one density unit but ends two units before the right
        // and bottom edges. Corner radii are scaled by density.
        canvas.drawRoundRect(
            RectF(
                marginBetweenSymbols, marginBetweenSymbols,
                bitmap.width - 2 * scale,
                (bitmap.height - 2 * scale)
            ), rectRadius * scale, rectRadius * scale, smoothPaint
        )
        // Horizontal centring comes from Paint.Align.CENTER. Subtracting exactCenterY of the text
        // bounds, which is negative above the baseline, puts the text's vertical middle at the
        // bitmap's middle.
        canvas.drawText(
            labelText, (bitmap.width / 2).toFloat(), bitmap.height / 2 - boundsRect.exactCenterY(),
            textPaint
        )
        val drawable =
            BitmapDrawable(Resources.getSystem(), bitmap)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        return drawable
    }

    class SymbolImageSpan(drawable: Drawable, align: Int, val symbol: Symbol) : CenteredImageSpan(drawable, align) {

    }

    override fun toString(): String {
        return name
    }
}
