// Stand-in for the host's missing PDF engine (Robolectric's native graphics hold none): a shadow of
// android.graphics.pdf.PdfDocument. Each page draws on a real Canvas over a white bitmap of the
// page's size; writeTo writes a PDF with one page per finished page, each showing that bitmap as a
// Flate-compressed RGB image.
package com.pelvevio.kuitvakka.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var current: Bitmap? = null
    private val pages = mutableListOf<Bitmap>()

    // The real constructor would open a close guard that only a native document closes.
    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // Android throws when the given page is not the current one; this stub ignores the page
        // argument and only checks that some page was started.
        pages += checkNotNull(current) { "no page started" }
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) pdf.write(stream + "\nendstream".toByteArray())
            pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        // Objects 1 and 2 are the catalog and the page tree; page i has objects 3i+3 to 3i+5.
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 * it + 3} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { i, bitmap ->
            val (w, h) = bitmap.width to bitmap.height
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${3 * i + 4} 0 R >> >> /Contents ${3 * i + 5} 0 R >>")
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val bytes = ByteArray(w * h * 3) { (pixels[it / 3] shr (16 - 8 * (it % 3))).toByte() }
            val rgb = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(bytes) } }
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size()} >>\nstream", rgb.toByteArray())
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${content.size} >>\nstream", content)
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {
        current = null
        pages.clear()
    }
}
