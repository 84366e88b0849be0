package com.pelvevio.kuitvakka.util

import com.pelvevio.kuitvakka.data.Receipt

object CurrencyUtils {
    /**
     * Converts each receipt in another currency to the base one: rates hold units of a currency
     * per one base unit, and a currency without a rate counts as 1.0.
     */
    fun normalizeReceipts(receipts: List<Receipt>, base: String, rates: Map<String, Double>): List<Receipt> =
        receipts.map { receipt ->
            if (receipt.currency != base) {
                receipt.copy(amount = receipt.amount / (rates[receipt.currency] ?: 1.0), currency = base)
            } else {
                receipt
            }
        }

    fun formatAmount(amount: Double, symbol: String): String = String.format("%.2f %s", amount, symbol)
}
