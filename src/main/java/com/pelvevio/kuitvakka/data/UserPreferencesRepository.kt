/*
 * Keeps the app's settings in one Preferences DataStore and exposes each setting as a Flow that
 * falls back to a default when its key is missing. Each setter is a suspend function that writes
 * inside one edit transaction. Lists and maps are stored as single strings: currencies joined by
 * commas, and rates as "code:rate" pairs joined by semicolons, so reads and writes must use the
 * same separators. Every flow maps the same data stream, so each one emits again when any key in
 * the store changes.
 */
package com.pelvevio.kuitvakka.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Every repository instance reads and writes the one store named user_settings through this
 * delegate.
 */
val Context.dataStore by preferencesDataStore(name = "user_settings")

class UserPreferencesRepository(private val context: Context) {

    private val CURRENCY_SYMBOL = stringPreferencesKey("currency_symbol")
    private val BIOMETRIC_LOCK = booleanPreferencesKey("biometric_lock")
    internal val MONTHLY_BUDGET = doublePreferencesKey("monthly_budget")
    internal val THEME_MODE = stringPreferencesKey("theme_mode")
    internal val WARRANTY_ALERTS = booleanPreferencesKey("warranty_alerts_enabled")
    internal val LAST_BUDGET_NOTIF_MONTH = stringPreferencesKey("last_budget_notif_month")
    internal val LAST_BUDGET_NOTIF_TYPE = intPreferencesKey("last_budget_notif_type")
    val currencySymbol: Flow<String> =
        context.dataStore.data.map { preferences ->
            preferences[CURRENCY_SYMBOL] ?: "€"
        }

    private val AVAILABLE_CURRENCIES = stringPreferencesKey("available_currencies")
    val availableCurrencies: Flow<List<String>> =
        context.dataStore.data.map { preferences ->
            val stored = preferences[AVAILABLE_CURRENCIES]
            // A missing or empty value gives the five built-in symbols. Any other value is split
            // on commas, so a symbol that contains a comma would come back as two entries.
            if (stored.isNullOrEmpty()) {
                listOf("€", "$", "£", "¥", "kr")
            } else {
                stored.split(",")
            }
        }

    val biometricLock: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[BIOMETRIC_LOCK] ?: false
        }

    val monthlyBudget: Flow<Double> =
        context.dataStore.data.map { preferences ->
            preferences[MONTHLY_BUDGET] ?: 2000.0
        }

    val themeMode: Flow<String> =
        context.dataStore.data.map { preferences ->
            preferences[THEME_MODE] ?: "SYSTEM"
        }

    // Month and type of the last budget notification
    data class BudgetNotification(val month: String, val type: Int)

    // If no notification has been recorded yet, this emits an empty month and type 0.
    val lastBudgetNotification: Flow<BudgetNotification> =
        context.dataStore.data.map { preferences ->
            BudgetNotification(
                preferences[LAST_BUDGET_NOTIF_MONTH] ?: "",
                preferences[LAST_BUDGET_NOTIF_TYPE] ?: 0,
            )
        }

    val warrantyAlertsEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[WARRANTY_ALERTS] ?: true
        }

    // Holds the rates as "code:rate" pairs joined by ';', the format written by saveCurrencyRates.
    internal val CURRENCY_RATES = stringPreferencesKey("currency_rates")
    val currencyRates: Flow<Map<String, Double>> =
        context.dataStore.data.map { preferences ->
            val raw = preferences[CURRENCY_RATES]
            if (raw.isNullOrEmpty()) emptyMap()
            else raw.split(";").mapNotNull {
                val parts = it.split(":")
                // A pair is dropped if it lacks exactly one colon or has a rate that is not a
                // number. For example, "USD:1.08;bad;GBP:x" gives {USD=1.08}.
                if (parts.size == 2) parts[1].toDoubleOrNull()?.let { rate -> parts[0] to rate }
                else null
            }.toMap()
        }

    suspend fun saveCurrencySymbol(symbol: String) {
        context.dataStore.edit { preferences ->
            preferences[CURRENCY_SYMBOL] = symbol
        }
    }

    suspend fun addCurrency(symbol: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[AVAILABLE_CURRENCIES]?.split(",") ?: listOf("€", "$", "£", "¥", "kr")
            if (!current.contains(symbol)) {
                prefs[AVAILABLE_CURRENCIES] = (current + symbol).joinToString(",")
            }
        }
    }

    suspend fun saveBiometricLock(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[BIOMETRIC_LOCK] = enabled
        }
    }

    suspend fun saveMonthlyBudget(budget: Double) {
        context.dataStore.edit { preferences ->
            preferences[MONTHLY_BUDGET] = budget
        }
    }

    suspend fun saveThemeMode(mode: String) {
        context.dataStore.edit { preferences ->
            preferences[THEME_MODE] = mode
        }
    }

    suspend fun saveBudgetNotification(month: String, type: Int) {
        context.dataStore.edit { preferences ->
            preferences[LAST_BUDGET_NOTIF_MONTH] = month
            // Month and type are written in the same edit, so readers never see the month of one
            // notification paired with the type of another.
            preferences[LAST_BUDGET_NOTIF_TYPE] = type
        }
    }

    suspend fun saveWarrantyAlertsEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[WARRANTY_ALERTS] = enabled
        }
    }

    suspend fun saveCurrencyRates(rates: Map<String, Double>) {
        context.dataStore.edit { preferences ->
            preferences[CURRENCY_RATES] = rates.entries.joinToString(";") { "${it.key}:${it.value}" }
        }
    }

    suspend fun clearPreferences() {
        // This removes every key, so every flow goes back to its default: a budget of 2000.0,
        // warranty alerts on and the biometric lock off.
        context.dataStore.edit { it.clear() }
    }
}
