package com.solvilio.cmbsdktoolkit.zxing

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import com.google.zxing.datamatrix.encoder.SymbolShapeHint

/**
 * Draws the pairing codes: a square Data Matrix code, written by ZXing, as a black and white bitmap.
 */
class BitmapGeneratorUseCase {

    /**
     * Returns null when ZXing cannot encode the text.
     */
    fun generateDMCode(text: String): Bitmap? {
        return try {
            val matrix = DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, SIZE, SIZE,
                mapOf(EncodeHintType.DATA_MATRIX_SHAPE to SymbolShapeHint.FORCE_SQUARE))
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        const val SIZE = 400
    }
}
