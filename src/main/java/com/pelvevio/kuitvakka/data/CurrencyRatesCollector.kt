/*
 * Turns each stored preferences snapshot into a currency-to-rate map and forwards it to the
 * wrapped downstream collector.
 */
package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CurrencyRatesCollector(
    private val collector: FlowCollector<Map<String, Double>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[repository.CURRENCY_RATES] ?: ""
        val rates = if (stored.isBlank()) {
            emptyMap()
        } else {
            // Example: "USD:1.1;EUR:x" yields {USD=1.1, EUR=1.0}; if a currency repeats, its last
            // rate wins.
            stored.split(";").associate { entry ->
                val (currency, rate) = entry.split(":")
                currency to (rate.toDoubleOrNull() ?: 1.0)
            }
        }
        collector.emit(rates)
    }
}
