/*
 * Turns each Preferences snapshot from the wrapped flow into a BudgetNotification, reading the
 * month and type keys that the repository object exposes.
 */
package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BudgetNotificationFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<UserPreferencesRepository.BudgetNotification> {
    override suspend fun collect(collector: FlowCollector<UserPreferencesRepository.BudgetNotification>) {
        flow.collect { preferences ->
            collector.emit(
                UserPreferencesRepository.BudgetNotification(
                    preferences[repository.LAST_BUDGET_NOTIF_MONTH] ?: "",
                    preferences[repository.LAST_BUDGET_NOTIF_TYPE] ?: 0
                )
            )
        }
    }
}
