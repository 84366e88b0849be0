/*
 * Maps each Preferences snapshot from the wrapped flow to the stored monthly budget, and each
 * collect call collects the upstream flow again.
 */
package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonthlyBudgetFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        flow.collect { preferences ->
            collector.emit(preferences[repository.MONTHLY_BUDGET] ?: 0.0)
        }
    }
}
