/*
 * Shows an existing receipt for editing. Every field, the image list and the item list are read
 * from ReceiptEditViewModel's flows, and every change goes back through its methods; the shared
 * form composables do the drawing. Two pieces of local state tie the image parts together: a set
 * editingUri swaps the whole screen for ImageEditor, and closing that editor bumps refreshKey so
 * the image cards redraw. Saving calls saveReceipt and leaves through onFinish, while the back
 * arrow only calls onBack.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvevio.kuitvakka.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptEditScreen(viewModel: ReceiptEditViewModel, onBack: () -> Unit, onFinish: () -> Unit) {
    // Handed to onImageCaptured and rerunOcr, which both take a Context.
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least started, and every new value
    // recomposes the screen so the form gets fresh plain values.
    val storeName by viewModel.storeName.collectAsStateWithLifecycle()
    val amount by viewModel.amount.collectAsStateWithLifecycle()
    val category by viewModel.category.collectAsStateWithLifecycle()
    val tags by viewModel.tags.collectAsStateWithLifecycle()
    val date by viewModel.date.collectAsStateWithLifecycle()
    val warrantyMonths by viewModel.warrantyMonths.collectAsStateWithLifecycle()
    val currency by viewModel.currency.collectAsStateWithLifecycle()
    val folderId by viewModel.selectedFolderId.collectAsStateWithLifecycle()
    val suggestedTags by viewModel.suggestedTags.collectAsStateWithLifecycle()
    val items by viewModel.items.collectAsStateWithLifecycle()
    val isSaving by viewModel.isSaving.collectAsStateWithLifecycle()
    val storeNameError by viewModel.storeNameError.collectAsStateWithLifecycle()
    val amountError by viewModel.amountError.collectAsStateWithLifecycle()
    val categoryError by viewModel.categoryError.collectAsStateWithLifecycle()
    val categories by viewModel.existingCategories.collectAsStateWithLifecycle()
    val currencies by viewModel.availableCurrencies.collectAsStateWithLifecycle()
    val folders by viewModel.allFolders.collectAsStateWithLifecycle()
    val paths by viewModel.imagePaths.collectAsStateWithLifecycle()
    // Only changes of this counter matter, not its value; it reaches the image cards through
    // ReceiptImages.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Null shows the form and a Uri shows the editor for that image; ReceiptImages gets this state
    // for its edit buttons.
    val editingUri = remember { mutableStateOf<Uri?>(null) }

    // Read once into a local val so the smart cast to non-null holds inside the lambdas below.
    val editing = editingUri.value
    if (editing != null) {
        // The Uri argument is ignored, so Done and Cancel close the same way, and both bump
        // refreshKey so the cards redraw after either.
        val close: (Uri) -> Unit = { editingUri.value = null; refreshKey.intValue++ }
        // A full-screen dialog keeps the app's + button off the editor's Done button.
        Dialog(onDismissRequest = { close(editing) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            ImageEditor(editing, onDone = close, onCancel = { close(editing) })
        }
    } else Scaffold(
        // The outer scaffold already pads for the system bars.
        contentWindowInsets = WindowInsets(0),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.edit_receipt)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) } },
                windowInsets = WindowInsets(0)
            )
        }
    ) { padding ->
        Column(
            // The extra bottom space lets the save button scroll out from under the app's large FAB.
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp, 0.dp, 16.dp, 128.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Stored images are strings, so they are parsed to Uri for the cards. removeAction
            // builds one click handler per card: given a Uri, it returns a lambda that passes that
            // Uri's string form to removeImage.
            ReceiptImages(
                paths.map(Uri::parse), refreshKey, editingUri, { uri -> { viewModel.removeImage(uri.toString()) } },
                { viewModel.onImageCaptured(context, it) }, { viewModel.rerunOcr(context) }
            )
            // The arguments are positional and follow ReceiptFields' parameter order exactly; if a
            // parameter of the same type were reordered there, this call would rewire silently
            // without an error.
            ReceiptFields(
                storeName, viewModel::onStoreNameChange, storeNameError,
                amount, viewModel::onAmountChange, amountError,
                currency, currencies, viewModel::onCurrencyChange,
                category, categories, viewModel::onCategoryChange, categoryError,
                tags, viewModel::onTagsChange, suggestedTags, viewModel::addTag,
                date, viewModel::onDateChange,
                folderId, folders, viewModel::onFolderChange, viewModel::createFolder,
                warrantyMonths, viewModel::onWarrantyMonthsChange
            )
            // Item callbacks take the index the editor passes for the item in items.
            ItemsEditor(
                items, categories, viewModel::addItem, viewModel::removeItem,
                viewModel::updateItemName, viewModel::updateItemPrice,
                viewModel::updateItemQuantity, viewModel::updateItemCategory
            )
            // This button appears only on the edit screen, and all of its work is in the view
            // model.
            TextButton(viewModel::calculateSumFromItems) {
                Icon(Icons.Default.Calculate, null)
                Text(stringResource(R.string.sum_of_items))
            }
            // Disabled while isSaving is true so a second tap cannot start another save; onFinish
            // runs only when saveReceipt calls its callback.
            Button({ viewModel.saveReceipt { onFinish() } }, Modifier.fillMaxWidth(), enabled = !isSaving) {
                Text(stringResource(R.string.save_changes))
            }
        }
    }
}
