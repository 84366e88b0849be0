package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WarrantyAlertsCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A missing key counts as enabled, so alerts stay on until explicitly turned off.
        val warrantyAlerts = preferences[repository.WARRANTY_ALERTS] ?: true
        collector.emit(warrantyAlerts)
    }
}
