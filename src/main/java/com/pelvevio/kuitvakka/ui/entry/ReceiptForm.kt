/*
 * Holds the form pieces both receipt screens share. Toward the receipt they hold no state: they
 * take plain values and report changes through callbacks. They keep only small UI state of their
 * own, such as an open menu, an open dialog, the pending camera Uri or a number field's typed
 * text. PickerField is the base for the currency, category and folder pickers, whose options are
 * (label, action) pairs; CategoryPicker and FolderPicker append an add-new entry that opens
 * NameDialog. ReceiptImages adds and shows attachments using the caller's editingUri and
 * refreshKey, while ItemsEditor reports every item change by index.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.data.Folder
import com.pelvevio.kuitvakka.data.ReceiptItem
import com.pelvevio.kuitvakka.ui.common.ZoomableImageDialog
import com.pelvevio.kuitvakka.ui.common.localDay
import com.pelvevio.kuitvakka.util.ShareUtils
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

// The receipt form, shared by the entry and edit screens: plain values in, callbacks out.

@Composable
fun ReceiptFields(
    storeName: String, onStoreNameChange: (String) -> Unit, storeNameError: String?,
    amount: String, onAmountChange: (String) -> Unit, amountError: String?,
    currency: String, currencies: List<String>, onCurrencyChange: (String) -> Unit,
    category: String, categories: List<String>, onCategoryChange: (String) -> Unit, categoryError: String?,
    tags: String, onTagsChange: (String) -> Unit, suggestedTags: Set<String>, onAddTag: (String) -> Unit,
    date: Long, onDateChange: (Long) -> Unit,
    folderId: Long?, folders: List<Folder>, onFolderChange: (Long?) -> Unit, onCreateFolder: (String) -> Unit,
    warrantyMonths: String, onWarrantyMonthsChange: (String) -> Unit
) {
    // The error string doubles as the flag: a non-null storeNameError both marks the field and
    // shows the message under it, and null shows nothing.
    OutlinedTextField(
        storeName, onStoreNameChange, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.store_name)) },
        isError = storeNameError != null, supportingText = storeNameError?.let { { Text(it) } }, singleLine = true
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The amount stays the raw typed string; the Decimal keyboard is only a hint, so parsing
        // and checking are up to the caller.
        OutlinedTextField(
            amount, onAmountChange, Modifier.weight(1f), label = { Text(stringResource(R.string.amount)) },
            isError = amountError != null, supportingText = amountError?.let { { Text(it) } }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        // Each currency becomes a (label, action) pair whose action reports that currency. The
        // fixed 120 dp width leaves the rest of the row to the amount field's weight.
        PickerField(stringResource(R.string.currency), currency, currencies.map { it to { onCurrencyChange(it) } }, Modifier.width(120.dp))
    }
    CategoryPicker(stringResource(R.string.category), category, categories, onCategoryChange, categoryError)
    TagsField(tags, onTagsChange, suggestedTags, onAddTag)
    DateField(date, onDateChange)
    FolderPicker(folderId, folders, onFolderChange, onCreateFolder)
    // Warranty months also stay text, so parsing and range checks belong to the caller.
    OutlinedTextField(
        warrantyMonths, onWarrantyMonthsChange, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.warranty_label)) },
        placeholder = { Text(stringResource(R.string.warranty_placeholder)) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/**
 * Adds photos (camera) and images or PDFs (files), shows them as cards that open full screen or in
 * a viewer, and offers remove, edit (images only, through editingUri) and reading the text again.
 */
@Composable
fun ReceiptImages(
    uris: List<Uri>, refreshKey: MutableIntState, editingUri: MutableState<Uri?>,
    removeAction: (Uri) -> () -> Unit, onAdd: (Uri) -> Unit, onRerunOcr: () -> Unit
) {
    val context = LocalContext.current
    // A non-null path shows ZoomableImageDialog for it. The card click action receives this state,
    // and dismissing the dialog clears it.
    val fullscreenPath = remember { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the pending photo Uri across activity recreation, which can happen
    // while the camera app is in front. The result callback needs it to know which file was
    // written.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture only reports success, while the image is in the file behind photoUri; so the Uri
    // is added only when taken is true.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> if (taken) photoUri?.let(onAdd) }
    // Cancelling yields an empty list, so nothing is added; several picked files are added one by
    // one, in the order the picker returns them.
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { it.forEach(onAdd) }
    Text(stringResource(R.string.add_photo), style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({
            // The millisecond timestamp gives each capture its own file name in the app cache.
            val file = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            // launch runs before photoUri is assigned, but the result arrives only after the
            // camera returns, and by then photoUri holds the same Uri.
            photoUri = ShareUtils.contentUri(context, file).also { camera.launch(it) }
        }) {
            Icon(Icons.Default.PhotoCamera, null)
            Text(stringResource(R.string.camera))
        }
        // Limits the picker to images and PDFs.
        OutlinedButton({ files.launch(arrayOf("image/*", "application/pdf")) }) {
            Icon(Icons.Default.PhotoLibrary, null)
            Text(stringResource(R.string.gallery))
        }
    }
    // With no images there is nothing to show or to read again, so both the row and the rerun
    // button are left out.
    if (uris.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one lazy slot per Uri, and the slots are not keyed, so they follow position
            // in the list.
            items(uris.size, contentType = ReceiptEntryContentTypeAt(ReceiptEntryNullKey, uris)) { index ->
                val uri = uris[index]
                // Only the path's extension decides. For example, a path ending in scan.PDF counts
                // as a PDF, while a Uri with no path counts as an image.
                val isPdf = uri.path?.endsWith(".pdf", ignoreCase = true) == true
                Box {
                    // Both the click action and the preview get the card's kind, and the click
                    // action also receives fullscreenPath.
                    Card(ReceiptPreviewClickAction(isPdf, context, uri, fullscreenPath), Modifier.size(120.dp, 160.dp)) {
                        // ReceiptPreviewContent returns a composable that takes the Card's column
                        // scope, so it is invoked with this. refreshKey is passed along so the
                        // preview can follow changes made in the editor.
                        ReceiptPreviewContent(isPdf, uri, refreshKey)(this)
                    }
                    // The translucent black strip over the card's top right keeps the white icons
                    // visible on any image.
                    Row(Modifier.align(Alignment.TopEnd).background(Color.Black.copy(alpha = 0.4f), MaterialTheme.shapes.small)) {
                        // PDFs get no edit button; for images, the action is tied to this card's
                        // Uri and the shared editingUri.
                        if (!isPdf) IconButton(SetEditingUriAction(uri, editingUri)) { Icon(Icons.Default.Edit, stringResource(R.string.edit), tint = Color.White) }
                        // removeAction is called here, during composition, to get this card's
                        // click handler.
                        IconButton(removeAction(uri)) { Icon(Icons.Default.Close, stringResource(R.string.delete), tint = Color.White) }
                    }
                }
            }
        }
        TextButton(onRerunOcr) {
            Icon(Icons.Default.DocumentScanner, null)
            Text(stringResource(R.string.rerun_ocr))
        }
    }
    fullscreenPath.value?.let { ZoomableImageDialog(it) { fullscreenPath.value = null } }
}

/** A read-only field that opens a menu of (label, action) options. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickerField(label: String, value: String, options: List<Pair<String, () -> Unit>>, modifier: Modifier = Modifier, error: String? = null) {
    // The menu's open state is local. The field is read-only and ignores typed changes, so the
    // shown value changes only through an option's action and the caller's state.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded, { expanded = it }, modifier) {
        // The PrimaryNotEditable anchor makes the whole field a tap target that opens the menu
        // instead of taking text input.
        OutlinedTextField(
            value, {}, Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(), readOnly = true,
            label = { Text(label) }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            isError = error != null, supportingText = error?.let { { Text(it) } }, singleLine = true
        )
        ExposedDropdownMenu(expanded, { expanded = false }) {
            // The menu closes before the chosen action runs, so it is shut even if the action
            // changes what this picker shows.
            options.forEach { (text, onClick) -> DropdownMenuItem({ Text(text) }, { expanded = false; onClick() }) }
        }
    }
}

/** Picks one of the categories or, through add_new_category, types a new one. */
@Composable
fun CategoryPicker(label: String, category: String, categories: List<String>, onCategoryChange: (String) -> Unit, error: String? = null) {
    // True while the new-category dialog is open.
    var adding by remember { mutableStateOf(false) }
    val addNew = stringResource(R.string.add_new_category)
    // The add-new entry is always last and opens the dialog instead of choosing a category. A
    // typed name goes straight to onCategoryChange, so it becomes the selected category; it shows
    // in the menu only once the caller's categories include it.
    PickerField(label, category, categories.map { it to { onCategoryChange(it) } } + (addNew to { adding = true }), error = error)
    if (adding) NameDialog(addNew, stringResource(R.string.category_name), { adding = false }, onCategoryChange)
}

/**
 * Shows the name of the folder whose id matches folderId, or the no-folder label when folderId is
 * null or matches no listed folder. The menu lists the no-folder option first, then every folder
 * by name, then the add-new entry. A typed name goes to onCreateFolder, not onFolderChange, so
 * selecting the new folder is left to the caller.
 */
@Composable
fun FolderPicker(folderId: Long?, folders: List<Folder>, onFolderChange: (Long?) -> Unit, onCreateFolder: (String) -> Unit) {
    var adding by remember { mutableStateOf(false) }
    val none = stringResource(R.string.no_folder)
    val addNew = stringResource(R.string.add_new_folder)
    PickerField(
        stringResource(R.string.folder), folders.find { it.id == folderId }?.name ?: none,
        listOf(none to { onFolderChange(null) }) + folders.map { it.name to { onFolderChange(it.id) } } + (addNew to { adding = true })
    )
    if (adding) NameDialog(addNew, stringResource(R.string.folder_name), { adding = false }, onCreateFolder)
}

/**
 * Asks for one name. Its text state lives only while the dialog is shown, so each opening starts
 * empty. Add is enabled only for a non-blank name and hands over the trimmed text, so " Food "
 * becomes "Food"; it then calls onDismiss to close the dialog.
 */
@Composable
fun NameDialog(title: String, label: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = {
            TextButton({ onConfirm(name.trim()); onDismiss() }, enabled = name.isNotBlank()) { Text(stringResource(R.string.add)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** The comma-separated tags, with the suggested tags as chips that add themselves. */
@Composable
fun TagsField(tags: String, onTagsChange: (String) -> Unit, suggestedTags: Set<String>, onAddTag: (String) -> Unit) {
    // Tags stay one free-text string. A chip only calls onAddTag, so how the tag joins the text
    // and whether duplicates are skipped is up to the caller.
    Column {
        OutlinedTextField(
            tags, onTagsChange, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.tags_label)) },
            placeholder = { Text(stringResource(R.string.tags_placeholder)) }, singleLine = true
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            suggestedTags.forEach { tag -> SuggestionChip({ onAddTag(tag) }, { Text(tag) }) }
        }
    }
}

/**
 * The date is epoch milliseconds. It is shown in the default locale's date format and edited with
 * a date picker inside a dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(date: Long, onDateChange: (Long) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    val label = stringResource(R.string.date)
    OutlinedTextField(
        DateFormat.getDateInstance().format(Date(date)), {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(label) },
        trailingIcon = { IconButton({ picking = true }) { Icon(Icons.Default.CalendarMonth, label) } }
    )
    if (picking) {
        // The picker counts days in UTC; the receipt's date is local time.
        val zone = TimeZone.getDefault()
        // Adding the zone's offset at that instant moves local midnight onto UTC midnight of the
        // same calendar day. In UTC+2, local midnight is 22:00 UTC the day before, and adding 2
        // hours gives 00:00 UTC on the right day. The state is created each time the dialog opens,
        // so it always starts from the current date.
        val state = rememberDatePickerState(initialSelectedDateMillis = date + zone.getOffset(date))
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton({
                    // With no selection nothing changes and the dialog just closes. Otherwise the
                    // picker's UTC day goes through localDay before reaching onDateChange.
                    state.selectedDateMillis?.let { onDateChange(localDay(it)) }
                    picking = false
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton({ picking = false }) { Text(stringResource(R.string.cancel)) } }
        ) { DatePicker(state) }
    }
}

/**
 * Each item card reports its changes by index in items, so removing an item shifts the index of
 * every later one. Cards are not keyed, so state inside them, such as NumberField's text, stays
 * with the position; NumberField's resync check covers a number that no longer matches.
 */
@Composable
fun ItemsEditor(
    items: List<ReceiptItem>, categories: List<String>, onAddItem: () -> Unit, onRemoveItem: (Int) -> Unit,
    onNameChange: (Int, String) -> Unit, onPriceChange: (Int, String) -> Unit,
    onQuantityChange: (Int, String) -> Unit, onCategoryChange: (Int, String) -> Unit
) {
    Text(stringResource(R.string.items), style = MaterialTheme.typography.titleMedium)
    items.forEachIndexed { index, item ->
        OutlinedCard {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        item.name, { onNameChange(index, it) }, Modifier.weight(1f),
                        label = { Text(stringResource(R.string.item_name)) }, singleLine = true
                    )
                    IconButton({ onRemoveItem(index) }) { Icon(Icons.Default.Delete, stringResource(R.string.delete)) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Price and quantity go back as raw strings, and parsing them is up to the
                    // caller.
                    NumberField(item.price, { onPriceChange(index, it) }, stringResource(R.string.item_price), Modifier.weight(1f))
                    NumberField(item.quantity, { onQuantityChange(index, it) }, stringResource(R.string.quantity), Modifier.weight(1f))
                }
                // Item categories reuse the receipt's category list and can add a new name the
                // same way, but with no error message.
                CategoryPicker(stringResource(R.string.item_category), item.category, categories, { onCategoryChange(index, it) })
            }
        }
    }
    TextButton(onAddItem) {
        Icon(Icons.Default.Add, null)
        Text(stringResource(R.string.add_item))
    }
}

/** Keeps the text as typed; it follows the value only when that changes from outside, e.g. after OCR. */
@Composable
private fun NumberField(value: Double, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    // Zero shows as an empty field. Other values drop trailing zeros and never use an exponent:
    // 12.50 gives 12.5, and 1000.0 gives 1000.
    val plain = { v: Double -> if (v == 0.0) "" else v.toBigDecimal().stripTrailingZeros().toPlainString() }
    // Set once when first composed; after that, only the check below replaces it.
    var text by remember { mutableStateOf(plain(value)) }
    // Commas are read as decimal points. If the text parses to a different number than value, the
    // value changed elsewhere and the text is reset. Text 12,5 with value 12.5 stays as typed, but
    // a new value of 7.0 turns it into 7. Text that does not parse, such as an empty field or a
    // lone minus sign, never triggers a reset.
    if ((text.replace(',', '.').toDoubleOrNull() ?: value) != value) text = plain(value)
    OutlinedTextField(
        text, { text = it; onValueChange(it) }, modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}
