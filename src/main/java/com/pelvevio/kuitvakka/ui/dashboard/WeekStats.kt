/*
 * Immutable value holding a receipt count, a total amount and an active warranty count.
 */
package com.pelvevio.kuitvakka.ui.dashboard

data class WeekStats(
    val receiptCount: Int,
    val totalAmount: Double,
    val activeWarranties: Int
)
