/*
 * Maps each Preferences snapshot to the stored theme mode string, collecting the upstream flow
 * again on each collect call.
 */
package com.pelvevio.kuitvakka.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { preferences ->
            collector.emit(preferences[repository.THEME_MODE] ?: "system")
        }
    }
}
