// Stand-in for the host's missing PDF engine (Robolectric's native graphics hold none): shadows of
// android.graphics.pdf.PdfRenderer and its Page. The renderer reads the PDF through the descriptor
// and takes the page count and sizes from its /MediaBox entries; a page renders by running
// Debian's pdftoppm (poppler-utils) on a temp copy, scaled to the whole bitmap (clip and transform
// are not applied).
package com.pelvevio.kuitvakka.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var bytes: ByteArray
    lateinit var sizes: List<Pair<Int, Int>>

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // This stub accepts any bytes, so input that is not a PDF gives zero pages, where Android
        // throws an IOException.
        bytes = FileInputStream(input.fileDescriptor).readBytes()
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        sizes = box.findAll(String(bytes, Charsets.ISO_8859_1)).map { m ->
            val (x0, y0, x1, y1) = m.groupValues.drop(1).map { it.toDouble() }
            (x1 - x0).toInt() to (y1 - y0).toInt()
        }.toList()
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // Android also throws IllegalStateException while another page is still open; this stub
        // does not.
        require(index in sizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    @Implementation
    fun getWidth(): Int = renderer.sizes[index].first

    @Implementation
    fun getHeight(): Int = renderer.sizes[index].second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val pdf = File.createTempFile("page", ".pdf").apply { writeBytes(renderer.bytes) }
        try {
            val page = "${index + 1}"
            val process = ProcessBuilder(
                "/usr/bin/pdftoppm", "-png", "-f", page, "-l", page,
                "-scale-to-x", "${destination.width}", "-scale-to-y", "${destination.height}", pdf.path
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.readBytes()
            val png = BitmapFactory.decodeByteArray(out, 0, out.size)
            if (process.waitFor() != 0 || png == null) throw IllegalStateException("pdftoppm failed on page $page")
            Canvas(destination).drawBitmap(png, 0f, 0f, null)
        } finally {
            pdf.delete()
        }
    }

    @Implementation
    fun close() {}
}
