package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CurrencyRatesCollector<T>(
    private val collector: FlowCollector<Map<String, Double>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val stored = preferences[repository.CURRENCY_RATES] ?: ""
        val rates = if (stored.isBlank()) {
            emptyMap()
        } else {
            stored.split(";").associate { entry ->
                val (currency, rate) = entry.split(":")
                // Unparsable rates become 1.0, and a repeated currency keeps its last rate, so
                // "USD:2;USD:x" gives USD to 1.0.
                currency to (rate.toDoubleOrNull() ?: 1.0)
            }
        }
        collector.emit(rates)
    }
}
