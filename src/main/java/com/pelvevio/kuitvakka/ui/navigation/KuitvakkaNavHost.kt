package com.pelvevio.kuitvakka.ui.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.ui.analytics.AnalyticsScreen
import com.pelvevio.kuitvakka.ui.analytics.AnalyticsViewModel
import com.pelvevio.kuitvakka.ui.dashboard.DashboardScreen
import com.pelvevio.kuitvakka.ui.dashboard.DashboardViewModel
import com.pelvevio.kuitvakka.ui.detail.ReceiptDetailScreen
import com.pelvevio.kuitvakka.ui.detail.ReceiptDetailViewModel
import com.pelvevio.kuitvakka.ui.entry.ReceiptEditScreen
import com.pelvevio.kuitvakka.ui.entry.ReceiptEditViewModel
import com.pelvevio.kuitvakka.ui.entry.ReceiptEntryScreen
import com.pelvevio.kuitvakka.ui.entry.ReceiptEntryViewModel
import com.pelvevio.kuitvakka.ui.list.ReceiptListScreen
import com.pelvevio.kuitvakka.ui.list.ReceiptListViewModel
import com.pelvevio.kuitvakka.ui.settings.SettingsScreen
import com.pelvevio.kuitvakka.ui.settings.SettingsViewModel

/**
 * The core navigation host for the Kuitvakka application.
 *
 * This composable uses Jetpack Navigation 3 (`NavDisplay`) to manage the navigation
 * stack and display the correct screen based on the current destination. It acts as
 * the connector between the dumb UI Screens and the ViewModels, passing state down
 * and UI events up.
 *
 * @param backStack The current back stack of the app.
 * @param receiptDao The DAO for injecting directly into ViewModels.
 * @param userPreferencesRepository For global settings and currency.
 * @param modifier Optional modifier.
 * @param pendingSharedUris Images shared into the app, handed to the entry screen.
 * @param onSharedUrisConsumed Called once the shared images have been handed over.
 */
@Composable
fun KuitvakkaNavHost(
    backStack: MutableList<Destination>,
    receiptDao: ReceiptDao,
    userPreferencesRepository: UserPreferencesRepository,
    modifier: Modifier = Modifier,
    pendingSharedUris: List<Uri> = emptyList(),
    onSharedUrisConsumed: () -> Unit = {}
) {
    // Maps each back stack key to its screen; keys that carry arguments, such as a receipt id or
    // query, pass them straight into the ViewModel initializer.
    val entryProvider: (Destination) -> NavEntry<Destination> = { key ->
        when (key) {
            Destination.Dashboard -> NavEntry(key) {
                val viewModel: DashboardViewModel = viewModel {
                    DashboardViewModel(receiptDao, userPreferencesRepository)
                }
                // Read on each composition of this entry and passed to the screen as a plain
                // value.
                val currency = userPreferencesRepository.currencySymbol
                DashboardScreen(
                    viewModel = viewModel,
                    currencySymbol = currency,
                    onReceiptClick = { id -> backStack.add(Destination.ReceiptDetail(id)) },
                    onNavigateToExpiringWarranties = { backStack.add(Destination.ReceiptList(showOnlyWarranties = true)) }
                )
            }
            is Destination.ReceiptList -> NavEntry(key) {
                val viewModel: ReceiptListViewModel = viewModel {
                    // The initializer runs only when no ViewModel is stored for this entry yet, so
                    // the warranty filter and initial query are applied once, not on every
                    // recomposition.
                    ReceiptListViewModel(receiptDao).apply {
                        if (key.showOnlyWarranties) {
                            toggleWarrantiesOnly(true)
                        }
                        key.initialQuery?.let { onSearchQueryChange(it) }
                    }
                }
                val currency = userPreferencesRepository.currencySymbol
                ReceiptListScreen(
                    viewModel = viewModel,
                    currencySymbol = currency,
                    onReceiptClick = { id -> backStack.add(Destination.ReceiptDetail(id)) }
                )
            }
            Destination.ReceiptEntry -> NavEntry(key) {
                val viewModel: ReceiptEntryViewModel = viewModel {
                    ReceiptEntryViewModel(receiptDao, userPreferencesRepository)
                }
                val context = LocalContext.current
                // Keyed on a copy of the contents, so a share that arrives while this screen is
                // open restarts it too. An empty list is skipped without calling
                // onSharedUrisConsumed, and every image is handed over before the callback fires.
                LaunchedEffect(pendingSharedUris.toList()) {
                    if (pendingSharedUris.isNotEmpty()) {
                        pendingSharedUris.forEach { uri -> viewModel.onImageCaptured(context, uri) }
                        onSharedUrisConsumed()
                    }
                }
                ReceiptEntryScreen(
                    viewModel = viewModel,
                    onFinish = { 
                        viewModel.reset()
                        backStack.removeLastOrNull() 
                    }
                )
            }
            is Destination.ReceiptEdit -> NavEntry(key) {
                val viewModel: ReceiptEditViewModel = viewModel {
                    // The receipt id is captured when the ViewModel is created; the initializer
                    // does not run again for the same entry, so the id never changes afterwards.
                    ReceiptEditViewModel(key.receiptId, receiptDao, userPreferencesRepository)
                }
                ReceiptEditScreen(
                    viewModel = viewModel,
                    onBack = { backStack.removeLastOrNull() },
                    onFinish = { backStack.removeLastOrNull() }
                )
            }
            is Destination.ReceiptDetail -> NavEntry(key) {
                val viewModel: ReceiptDetailViewModel = viewModel {
                    ReceiptDetailViewModel(key.receiptId, receiptDao)
                }
                val currency = userPreferencesRepository.currencySymbol
                ReceiptDetailScreen(
                    viewModel = viewModel,
                    currencySymbol = currency,
                    onBack = { backStack.removeLastOrNull() },
                    onEdit = { id -> backStack.add(Destination.ReceiptEdit(id)) },
                    onNavigateToList = { query ->
                        backStack.removeLastOrNull() // Pop detail so list will be at top
                        backStack.add(Destination.ReceiptList(initialQuery = query))
                    }
                )
            }
            Destination.Analytics -> NavEntry(key) {
                val viewModel: AnalyticsViewModel = viewModel {
                    AnalyticsViewModel(receiptDao, userPreferencesRepository)
                }
                AnalyticsScreen(viewModel = viewModel, currencySymbol = userPreferencesRepository.currencySymbol)
            }
            Destination.Settings -> NavEntry(key) {
                val viewModel: SettingsViewModel = viewModel {
                    SettingsViewModel(userPreferencesRepository, receiptDao)
                }
                SettingsScreen(
                    viewModel = viewModel,
                    onBack = { backStack.removeLastOrNull() }
                )
            }
        }
    }

    NavDisplay(
        backStack = backStack,
        modifier = modifier,
        onBack = { backStack.removeLastOrNull() },
        entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator(), rememberViewModelStoreNavEntryDecorator()),
        entryProvider = entryProvider
    )
}
