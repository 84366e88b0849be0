package com.pelvevio.kuitvakka.ui.analytics

// Data class for recurring expense
data class RecurringExpense(
    val storeName: String,
    val category: String,
    val averageAmount: Double,
    val frequencyMonths: Int // How many different months it occurred in
)
