/*
 * Reads the warranty-alerts flag from each preferences snapshot and passes it to the wrapped
 * downstream collector.
 */
package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WarrantyAlertsCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as enabled, so alerts stay on until the flag is stored as false.
        val warrantyAlerts = value[repository.WARRANTY_ALERTS] ?: true
        collector.emit(warrantyAlerts)
    }
}
