package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] operator to observe whether warranty alert notifications are enabled.
 * Maps raw preferences to Boolean, defaulting to true when not set.
 */
class WarrantyAlertsFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh upstream collection and maps every stored Preferences value
     * through a new collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WarrantyAlertsCollector(collector, repository))
    }
}
