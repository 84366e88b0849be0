package com.pelvevio.kuitvakka.ui.dashboard

data class SpendingComparison(
    val currentMonth: Double,
    val lastMonth: Double
) {
    /**
     * Positive when spending rose: 150 against 100 gives 50, and percentChange 50.0.
     */
    val difference: Double = currentMonth - lastMonth

    // No percentage when there was no spending last month
    val percentChange: Double? = if (lastMonth != 0.0) {
        ((currentMonth - lastMonth) / lastMonth) * 100
    } else null
}
