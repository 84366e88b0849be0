// Stand-in for ML Kit's text recogniser (its native library loads only on a phone): hands the
// image to Debian's tesseract (`tesseract <image> stdout tsv`) and builds blocks and lines with
// their boxes from its rows. A failing run fails the Task.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer
}

private object TesseractRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        Thread {
            try {
                source.setResult(recognize(image))
            } catch (e: Exception) {
                source.setException(e)
            }
        }.start()
        return source.task
    }

    private fun recognize(image: InputImage): Text {
        val process = ProcessBuilder("tesseract", image.file.path, "stdout", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val rows = process.inputStream.bufferedReader().readLines()
        if (process.waitFor() != 0) throw IOException("tesseract failed on ${image.file}")
        // Columns: level page block par line word left top width height conf text. Level 4 is a
        // line with its box, level 5 a word of the line last opened.
        val blocks = linkedMapOf<String, MutableList<Pair<Rect, MutableList<String>>>>()
        var currentWords: MutableList<String>? = null
        for (row in rows.drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12) continue
            when (cols[0]) {
                "4" -> {
                    val (left, top, width, height) = cols.subList(6, 10).map { it.toInt() }
                    currentWords = mutableListOf()
                    blocks.getOrPut("${cols[1]}.${cols[2]}") { mutableListOf() }
                        .add(Rect(left, top, left + width, top + height) to currentWords)
                }
                "5" -> if (cols[11].isNotBlank()) currentWords?.add(cols[11])
            }
        }
        return Text(blocks.values.map { lines ->
            Text.TextBlock(lines.filter { it.second.isNotEmpty() }.map { (box, words) -> Text.Line(words.joinToString(" "), box) })
        })
    }
}
