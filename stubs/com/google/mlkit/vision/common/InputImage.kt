// Stand-in for ML Kit's InputImage (ML Kit runs only on a phone): holds the image as a file
// that the tesseract-backed recogniser in com.google.mlkit.vision.text reads.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

class InputImage private constructor(val file: File) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val file = File.createTempFile("ocr", ".img", context.cacheDir)
            val input = context.contentResolver.openInputStream(uri) ?: throw java.io.IOException("Cannot open $uri")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            return InputImage(file)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            // This stub rotates by any angle, while ML Kit accepts only 0, 90, 180 or 270 and
            // throws IllegalArgumentException for other values.
            val rotated = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                android.graphics.Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true
            )
            val file = File.createTempFile("ocr", ".png")
            file.outputStream().use { rotated.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return InputImage(file)
        }
    }
}
