/*
 * Backs the detail screen for one receipt. It exposes the receipt, its items and all folders as
 * StateFlows read from ReceiptDao. It offers actions that delete the receipt, move it to a folder,
 * or export and share it as a PDF or JPEG. Each action runs in viewModelScope and reads the
 * current flow values, so an action that fires before the receipt has loaded does nothing. Export
 * results are posted to message.
 */
package com.pelvevio.kuitvakka.ui.detail

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.data.Folder
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.ReceiptItem
import com.pelvevio.kuitvakka.util.PdfUtils
import com.pelvevio.kuitvakka.util.ShareUtils
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ReceiptDetailViewModel(private val receiptId: Long, private val receiptDao: ReceiptDao) : ViewModel() {

    /**
     * Holds one pending user-visible string; null means there is nothing to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the DAO query running for five seconds after the last collector
     * leaves, so a short gap in collection does not restart it. Until the first emission the value
     * is null.
     */
    val receipt: StateFlow<Receipt?> = receiptDao.getReceiptByIdFlow(receiptId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val items: StateFlow<List<ReceiptItem>> = receiptDao.getItemsForReceipt(receiptId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allFolders: StateFlow<List<Folder>> = receiptDao.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * onDeleted runs only after the delete has completed, inside the launched coroutine.
     */
    fun deleteReceipt(onDeleted: () -> Unit) {
        viewModelScope.launch {
            receiptDao.deleteReceiptById(receiptId)
            onDeleted()
        }
    }

    /**
     * A null folderId clears the receipt's folder. If receipt has not emitted yet, the move is
     * silently skipped.
     */
    fun moveToFolder(folderId: Long?) {
        viewModelScope.launch {
            receipt.value?.let {
                receiptDao.updateReceipt(it.copy(folderId = folderId))
            }
        }
    }

    /**
     * The receipt moves to the id returned by insertFolder. moveToFolder launches its own
     * coroutine, so the move completes after this one returns.
     */
    fun createFolder(name: String) {
        viewModelScope.launch {
            val newId = receiptDao.insertFolder(Folder(name = name))
            moveToFolder(newId)
        }
    }

    fun exportPdf(context: Context, uri: Uri, symbol: String) {
        viewModelScope.launch {
            val currentReceipt = receipt.value ?: return@launch
            // items.value is the latest snapshot and can still be the empty initial list if no
            // collector has started items.
            val result = PdfUtils.exportSingleReceiptPdf(context, currentReceipt, items.value, symbol, uri)
            _message.value = if (result.isSuccess) context.getString(R.string.pdf_success) else context.getString(R.string.pdf_failed)
        }
    }

    fun sharePdf(context: Context, symbol: String) {
        viewModelScope.launch {
            val currentReceipt = receipt.value ?: return@launch
            // The cache file name depends only on the receipt id, so sharing the same receipt
            // again overwrites the previous file.
            val tempFile = File(context.cacheDir, "receipt_${currentReceipt.id}.pdf")
            val tempUri = Uri.fromFile(tempFile)
            val result = PdfUtils.exportSingleReceiptPdf(context, currentReceipt, items.value, symbol, tempUri)
            if (result.isSuccess) {
                ShareUtils.shareFile(context, tempFile, "application/pdf", "Share Receipt PDF")
            } else {
                _message.value = context.getString(R.string.pdf_failed)
            }
        }
    }

    fun exportImage(context: Context, uri: Uri, symbol: String) {
        viewModelScope.launch {
            val currentReceipt = receipt.value ?: return@launch
            val result = PdfUtils.exportSingleReceiptImage(context, currentReceipt, items.value, symbol, uri)
            _message.value = if (result.isSuccess) context.getString(R.string.image_success) else context.getString(R.string.image_failed)
        }
    }

    fun shareImage(context: Context, symbol: String) {
        viewModelScope.launch {
            val currentReceipt = receipt.value ?: return@launch
            val tempFile = File(context.cacheDir, "receipt_${currentReceipt.id}.jpg")
            val tempUri = Uri.fromFile(tempFile)
            val result = PdfUtils.exportSingleReceiptImage(context, currentReceipt, items.value, symbol, tempUri)
            if (result.isSuccess) {
                ShareUtils.shareFile(context, tempFile, "image/jpeg", "Share Receipt Image")
            } else {
                _message.value = "Failed to generate image"
            }
        }
    }

    /**
     * StateFlow ignores a value equal to its current one, so resetting to null lets a repeated
     * identical message be emitted again.
     */
    fun clearMessage() { _message.value = null }
}
