package com.pelvevio.kuitvakka

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.ui.navigation.Destination

/**
 * Holds MainActivity's state across configuration changes: the theme, the opened database, the
 * lock state, the back stack and the files shared into the app that the entry screen has not
 * taken yet.
 */
class MainViewModel : ViewModel() {
    var themeMode by mutableStateOf("system")
        private set
    var receiptDao by mutableStateOf<ReceiptDao?>(null)
    var isAuthenticated by mutableStateOf(false)
        private set
    var biometricRequired by mutableStateOf(false)
        private set

    val backStack = mutableStateListOf<Destination>(Destination.Dashboard)
    val pendingSharedUris = mutableStateListOf<Uri>()

    fun updateThemeMode(mode: String) {
        themeMode = mode
    }

    fun updateAuthenticated(authenticated: Boolean) {
        isAuthenticated = authenticated
    }

    fun updateBiometricRequired(required: Boolean) {
        biometricRequired = required
    }
}
