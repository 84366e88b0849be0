/*
 * Click callback that asks the view model to remove the image at its captured URI.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.net.Uri

internal class RemoveImageAction(
    private val viewModel: ReceiptEntryViewModel,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() {
        viewModel.removeImage(uri)
    }
}
