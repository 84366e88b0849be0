package com.pelvevio.kuitvakka.ui.dashboard

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.Flow

@Composable
fun DashboardScreen(viewModel: DashboardViewModel, currencySymbol: Flow<String>, onReceiptClick: (Long) -> Unit, onNavigateToExpiringWarranties: () -> Unit) {
}
