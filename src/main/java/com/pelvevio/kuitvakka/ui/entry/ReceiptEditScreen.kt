package com.pelvevio.kuitvakka.ui.entry

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.Flow

@Composable
fun ReceiptEditScreen(viewModel: ReceiptEditViewModel, onBack: () -> Unit, onFinish: () -> Unit) {
}
