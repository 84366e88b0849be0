/*
 * Click callback that writes its captured URI into shared state as the one being edited.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class SetEditingUriAction(
    private val uri: Uri,
    private val editingUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        editingUri.value = uri
    }
}
