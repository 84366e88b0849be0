package com.pelvevio.kuitvakka.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import java.io.File

object ImageUtils {
    /**
     * Copies a picked or shared file into the app's files folder, so it stays readable after the
     * source grant ends. A PDF keeps a .pdf name. Returns the copy's file Uri, or null on failure.
     */
    fun copyUriToInternalStorage(context: Context, uri: Uri): Uri? = try {
        val isPdf = context.contentResolver.getType(uri) == "application/pdf" ||
            uri.path?.endsWith(".pdf", ignoreCase = true) == true
        val file = File(context.filesDir, "receipt_${System.currentTimeMillis()}_${System.nanoTime() % 1000}.${if (isPdf) "pdf" else "jpg"}")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        Uri.fromFile(file)
    } catch (e: Exception) {
        null
    }

    fun rotateImage(context: Context, uri: Uri, degrees: Float) {
        transform(context, uri) { bitmap ->
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        }
    }

    /** Greyscale with doubled contrast around the middle grey. */
    fun applyHighContrast(context: Context, uri: Uri) {
        transform(context, uri) { bitmap ->
            val matrix = ColorMatrix().apply { setSaturation(0f) }
            matrix.postConcat(ColorMatrix(floatArrayOf(
                2f, 0f, 0f, 0f, -128f,
                0f, 2f, 0f, 0f, -128f,
                0f, 0f, 2f, 0f, -128f,
                0f, 0f, 0f, 1f, 0f
            )))
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            Canvas(result).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
            result
        }
    }

    /** Cuts the given pixel rectangle, clamped to the image. */
    fun cropImage(context: Context, uri: Uri, left: Float, top: Float, right: Float, bottom: Float) {
        transform(context, uri) { bitmap ->
            val x = left.toInt().coerceIn(0, bitmap.width - 1)
            val y = top.toInt().coerceIn(0, bitmap.height - 1)
            val width = (right.toInt() - x).coerceIn(1, bitmap.width - x)
            val height = (bottom.toInt() - y).coerceIn(1, bitmap.height - y)
            Bitmap.createBitmap(bitmap, x, y, width, height)
        }
    }

    /** Decodes the file, applies the change and writes the result back in place. */
    private fun transform(context: Context, uri: Uri, change: (Bitmap) -> Bitmap) {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        val result = change(bitmap)
        val format = if (uri.path?.endsWith(".png", ignoreCase = true) == true) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        context.contentResolver.openOutputStream(uri, "wt")?.use { result.compress(format, 95, it) }
    }
}
