package com.pelvevio.kuitvakka.ui.entry

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.Flow

@Composable
fun ReceiptEntryScreen(viewModel: ReceiptEntryViewModel, onFinish: () -> Unit) {
}
