/*
 * Handles a tap on a receipt preview. A PDF is passed to ShareUtils.openFile with the PDF MIME
 * type. An image is shown fullscreen by writing its URI string into shared state.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvevio.kuitvakka.util.ShareUtils

internal class ReceiptPreviewClickAction(
    private val isPdf: Boolean,
    private val context: Context,
    private val uri: Uri,
    private val showFullscreenPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (isPdf) {
            ShareUtils.openFile(context, uri, "application/pdf")
        } else {
            showFullscreenPath.value = uri.toString()
        }
    }
}
