/*
 * Shows the form for a new receipt. It is built from the same shared form composables as the edit
 * screen and driven by ReceiptEntryViewModel's flows and methods. editingUri and refreshKey work
 * as they do there: a set editingUri replaces the screen with ImageEditor, and closing the editor
 * bumps refreshKey. The save button sits in the bottom bar and stays disabled while isSaving is
 * true. It calls onFinish only through saveReceipt's callback, and the screen has no back action
 * and no sum-of-items button.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvevio.kuitvakka.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptEntryScreen(viewModel: ReceiptEntryViewModel, onFinish: () -> Unit) {
    // Handed to saveReceipt, onImageCaptured and rerunOcr, which all take a Context.
    val context = LocalContext.current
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
    // New images are already Uri values here, so no parsing is needed before they reach the cards.
    val uris by viewModel.capturedUris.collectAsStateWithLifecycle()
    // Only changes of this counter matter; it reaches the image cards through ReceiptImages.
    val refreshKey = remember { mutableIntStateOf(0) }
    val editingUri = remember { mutableStateOf<Uri?>(null) }

    // Copied into a local val so it is smart-cast to non-null for the editor and its lambdas.
    val editing = editingUri.value
    if (editing != null) {
        // The editor changes the file in place, so closing it either way reloads the card.
        val close: (Uri) -> Unit = { editingUri.value = null; refreshKey.intValue++ }
        // The editor is drawn straight in place of the Scaffold, not inside a Dialog. The Uri
        // given to close is ignored, so Done and Cancel end alike.
        ImageEditor(editing, onDone = close, onCancel = { close(editing) })
    } else Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.add_receipt)) }) },
        bottomBar = {
            Button(
                onClick = { viewModel.saveReceipt(context) { onFinish() } },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                enabled = !isSaving
            ) { Text(stringResource(R.string.save_receipt)) }
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each card's remove handler comes from RemoveImageAction, built from the view model
            // and that card's Uri.
            ReceiptImages(
                uris, refreshKey, editingUri, { RemoveImageAction(viewModel, it) },
                { viewModel.onImageCaptured(context, it) }, { viewModel.rerunOcr(context) }
            )
            // The arguments are positional, in the order ReceiptFields declares; if a parameter of
            // the same type were reordered there, this call would rewire without any error.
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
            // Item callbacks take the index of the item in items.
            ItemsEditor(
                items, categories, viewModel::addItem, viewModel::removeItem,
                viewModel::updateItemName, viewModel::updateItemPrice,
                viewModel::updateItemQuantity, viewModel::updateItemCategory
            )
        }
    }
}
