/*
 * Encodes a string into a barcode Bitmap with ZXing. The encoder returns a bit matrix of the
 * requested size, and each module is copied into an ARGB pixel array row by row.
 */
package calvidex.it.ersalute.utils

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Draws contentsToEncode as a black-on-white barcode; null contents, or contents the format cannot
 * encode, give null.
 */
@Throws(WriterException::class)
fun encodeAsBitmap(contentsToEncode: String?, format: BarcodeFormat, img_width: Int, img_height: Int): Bitmap? {
    if (contentsToEncode == null) {
        return null
    }
    val result = try {
        // Null hints use ZXing's defaults. IllegalArgumentException is turned into null, but
        // WriterException propagates, as the @Throws annotation declares.
        MultiFormatWriter().encode(contentsToEncode, format, img_width, img_height, null)
    } catch (iae: IllegalArgumentException) {
        return null
    }
    val width = result.width
    val height = result.height
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        // Pixels are row-major: with width 200, point (5, 2) lands at index 2*200+5 = 405.
        val offset = y * width
        for (x in 0 until width) {
            pixels[offset + x] = if (result.get(x, y)) Color.BLACK else Color.WHITE
        }
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}
