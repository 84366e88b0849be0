package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] operator to parse currency rates from stored preferences.
 * Stored as a serialized string of "currency:rate" pairs separated by ";".
 */
class CurrencyRatesFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Map<String, Double>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Double>>) {
        // Every upstream Preferences update emits a freshly parsed map, even when the stored rates
        // string is unchanged.
        flow.collect(CurrencyRatesCollector(collector, repository))
    }
}
