/*
 * Exposes user preferences and receipt-derived lists to a settings screen as StateFlows. It
 * forwards each change, import or export request to the preferences repository, the receipt DAO,
 * or the backup and PDF utilities. Each read flow is shared through stateIn with
 * WhileSubscribed(5000), so its upstream stops five seconds after the last collector leaves, and
 * the given initial value is shown until the first emission. The update, add, reset, clear-all,
 * import and export methods launch in viewModelScope and return at once, so callers cannot wait
 * for the write. The import and export methods report through one message flow, which holds its
 * text until clearMessage sets it back to null.
 */
package com.pelvevio.kuitvakka.ui.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.data.Folder
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.util.BackupUtils
import com.pelvevio.kuitvakka.util.PdfUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: UserPreferencesRepository,
    private val receiptDao: ReceiptDao
) : ViewModel() {

    /**
     * The "€" default is only what collectors see before the repository's first emission; it is
     * not written back to storage.
     */
    val currencySymbol: StateFlow<String> = repository.currencySymbol
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = "€"
        )

    /**
     * This fallback list appears only until the repository emits its own list, which replaces it
     * entirely.
     */
    val availableCurrencies: StateFlow<List<String>> = repository.availableCurrencies
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = listOf("€", "$", "£", "¥", "kr")
        )

    val biometricLock: StateFlow<Boolean> = repository.biometricLock
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = false
        )

    val monthlyBudget: StateFlow<Double> = repository.monthlyBudget
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = 0.0
        )

    val themeMode: StateFlow<String> = repository.themeMode
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = "system"
        )

    val warrantyAlertsEnabled: StateFlow<Boolean> = repository.warrantyAlertsEnabled
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = true
        )

    /**
     * Starts empty, and stateIn keeps the last received map after collection stops, so value is
     * only the stored rates once this flow has been collected at least once.
     */
    val currencyRates: StateFlow<Map<String, Double>> = repository.currencyRates
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyMap()
        )

    // Distinct receipt categories in sorted order
    val categories: StateFlow<List<String>> = receiptDao.getAllReceipts()
        .map { list -> list.map { it.category }.distinct().sorted() }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun updateCurrency(symbol: String) {
        viewModelScope.launch {
            repository.saveCurrencySymbol(symbol)
        }
    }

    // Adds the currency and makes it the selected one
    fun addCurrency(symbol: String) {
        // Both calls run in order inside one coroutine, so the symbol is saved as the selection
        // only after addCurrency has finished for it.
        viewModelScope.launch {
            repository.addCurrency(symbol)
            repository.saveCurrencySymbol(symbol)
        }
    }

    fun updateBiometricLock(enabled: Boolean) {
        viewModelScope.launch {
            repository.saveBiometricLock(enabled)
        }
    }

    fun updateMonthlyBudget(budget: Double) {
        viewModelScope.launch {
            repository.saveMonthlyBudget(budget)
        }
    }

    fun updateThemeMode(mode: String) {
        viewModelScope.launch {
            repository.saveThemeMode(mode)
        }
    }

    fun updateWarrantyAlertsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.saveWarrantyAlertsEnabled(enabled)
        }
    }

    fun updateCurrencyRate(symbol: String, rate: Double) {
        viewModelScope.launch {
            // The new map is built from the cached StateFlow value rather than read from storage.
            // For example, a cached {"$": 1.1} and a call with ("£", 0.85) save {"$": 1.1, "£":
            // 0.85}, while a call with an existing key replaces that key's rate.
            val currentRates = currencyRates.value.toMutableMap()
            currentRates[symbol] = rate
            repository.saveCurrencyRates(currentRates)
        }
    }

    fun resetToDefaults() {
        viewModelScope.launch {
            repository.clearPreferences()
        }
    }

    fun clearAllReceipts() {
        viewModelScope.launch {
            receiptDao.deleteAllReceipts()
        }
    }

    /**
     * Null means there is no message to show. The five import and export methods all write here,
     * so when several run at once, the last one to finish sets the text.
     */
    private val _backupMessage = MutableStateFlow<String?>(null)
    val backupMessage: StateFlow<String?> = _backupMessage.asStateFlow()

    fun exportBackup(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Only isSuccess is checked; the failure's exception is dropped and the user sees just
            // the generic failed string.
            val result = BackupUtils.exportData(context, receiptDao, uri)
            _backupMessage.value = if (result.isSuccess) {
                context.getString(R.string.backup_success)
            } else {
                context.getString(R.string.backup_failed)
            }
        }
    }

    fun importBackup(context: Context, uri: Uri) {
        viewModelScope.launch {
            // The outcome depends only on the Result returned. A failed import is rolled back
            // inside importData, so the stored receipts stay as they were.
            val result = BackupUtils.importData(context, receiptDao, uri)
            _backupMessage.value = if (result.isSuccess) {
                context.getString(R.string.import_success)
            } else {
                context.getString(R.string.import_failed)
            }
        }
    }

    fun exportCsv(context: Context, uri: Uri) {
        viewModelScope.launch {
            val result = BackupUtils.exportCsv(context, receiptDao, uri)
            _backupMessage.value = if (result.isSuccess) {
                context.getString(R.string.csv_success)
            } else {
                context.getString(R.string.csv_failed)
            }
        }
    }

    fun exportPdf(context: Context, uri: Uri) {
        viewModelScope.launch {
            val result = PdfUtils.exportPdf(context, receiptDao, uri)
            _backupMessage.value = if (result.isSuccess) {
                context.getString(R.string.pdf_success)
            } else {
                context.getString(R.string.pdf_failed)
            }
        }
    }

    /**
     * The filters are passed to PdfUtils unchanged, with null meaning the value was not given;
     * folderId defaults to null so callers without a folder can omit it.
     */
    fun exportFilteredPdf(
        context: Context,
        uri: Uri,
        category: String?,
        startDate: Long?,
        endDate: Long?,
        folderId: Long? = null
    ) {
        viewModelScope.launch {
            val result = PdfUtils.exportFilteredPdf(
                context, receiptDao, uri, category, startDate, endDate, folderId
            )
            // Shares the pdf_success and pdf_failed strings with exportPdf, so the message does
            // not say whether the export was filtered.
            _backupMessage.value = if (result.isSuccess) {
                context.getString(R.string.pdf_success)
            } else {
                context.getString(R.string.pdf_failed)
            }
        }
    }

    /**
     * Declared after the methods, but like the other properties it is built at construction, when
     * receiptDao is already set from the constructor.
     */
    val folders: StateFlow<List<Folder>> = receiptDao.getAllFolders()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun clearMessage() {
        // Assigned directly, not in a coroutine, so the message is null as soon as this returns.
        _backupMessage.value = null
    }
}
