package com.pelvevio.kuitvakka

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pelvevio.kuitvakka.data.AppDatabase
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.ui.KuitvakkaApp
import com.pelvevio.kuitvakka.ui.navigation.Destination
import com.pelvevio.kuitvakka.ui.theme.KuitvakkaTheme
import com.pelvevio.kuitvakka.util.BiometricUtils
import com.pelvevio.kuitvakka.util.NotificationHelper
import com.pelvevio.kuitvakka.util.SecurityManager
import com.pelvevio.kuitvakka.worker.WarrantyWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.TimeUnit

class MainActivity : FragmentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val userPreferencesRepository = UserPreferencesRepository(this)

        NotificationHelper.createNotificationChannel(this)
        scheduleWarrantyCheck()

        lifecycleScope.launch {
            userPreferencesRepository.themeMode.collect {
                viewModel.updateThemeMode(it)
            }
        }

        lifecycleScope.launch {
            // After a configuration change the kept view model is already unlocked, with its
            // database open and the launch intent handled, so none of that runs again.
            if (viewModel.isAuthenticated) return@launch
            // The lock setting is read once at startup, so changing it takes effect only on the
            // next launch.
            val isLockEnabled = userPreferencesRepository.biometricLock.first()
            // The lock applies only when it is enabled and biometric authentication is available
            // on the device.
            if (isLockEnabled && BiometricUtils.canAuthenticate(this@MainActivity)) {
                viewModel.updateBiometricRequired(true)
                tryUnlock()
            } else {
                // Not locked or security not supported, proceed without key
                initializeDatabase(null)
                viewModel.updateAuthenticated(true)
                handleIntentExtras(intent)
            }
        }

        setContent {
            KuitvakkaTheme(
                darkTheme = when (viewModel.themeMode) {
                    "dark", "fancy" -> true
                    "light" -> false
                    else -> isSystemInDarkTheme()
                },
                fancy = viewModel.themeMode == "fancy"
            ) {
                // Copied to a local so the null check below smart-casts. The app UI needs both
                // authentication and an opened database.
                val dao = viewModel.receiptDao
                if (viewModel.isAuthenticated && dao != null) {
                    KuitvakkaApp(
                        receiptDao = dao,
                        userPreferencesRepository = userPreferencesRepository,
                        backStack = viewModel.backStack,
                        pendingSharedUris = viewModel.pendingSharedUris,
                        onSharedUrisConsumed = { viewModel.pendingSharedUris.clear() }
                    )
                } else if (viewModel.biometricRequired) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(imageVector = Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.height(64.dp))
                            Spacer(Modifier.height(16.dp))
                            Text(stringResource(R.string.app_locked), style = MaterialTheme.typography.headlineSmall)
                            Spacer(Modifier.height(24.dp))
                            Button(onClick = { tryUnlock() }) { Text("Unlock") }
                        }
                    }
                }
            }
        }
    }

    private fun tryUnlock() {
        val iv = SecurityManager.getIV(this)
        if (iv != null) {
            // Key exists, try to decrypt
            val cipher = try {
                SecurityManager.getDecryptionCipher(iv)
            } catch (e: Exception) {
                // If decryption setup fails, reset
                resetSecurityAndDatabase()
                return
            }

            // The error callback is empty, so a cancelled or failed prompt keeps the lock screen,
            // whose Unlock button calls tryUnlock again.
            BiometricUtils.showBiometricPrompt(
                activity = this,
                cryptoObject = BiometricPrompt.CryptoObject(cipher),
                onSuccess = { result ->
                    val c = result.cryptoObject?.cipher
                    if (c != null) {
                        try {
                            val passphrase = SecurityManager.decryptPassphrase(this, c)
                            initializeDatabase(passphrase)
                            viewModel.updateAuthenticated(true)
                            handleIntentExtras(intent)
                        } catch (e: Exception) {
                            // Any failure to decrypt the passphrase or open the database wipes the
                            // stored data and restarts.
                            resetSecurityAndDatabase()
                        }
                    }
                },
                onError = { }
            )
        } else {
            // Key does not exist, create it
            val cipher = try {
                SecurityManager.getEncryptionCipher()
            } catch (e: Exception) {
                resetSecurityAndDatabase()
                return
            }

            BiometricUtils.showBiometricPrompt(
                activity = this,
                cryptoObject = BiometricPrompt.CryptoObject(cipher),
                onSuccess = { result ->
                    val c = result.cryptoObject?.cipher
                    if (c != null) {
                        try {
                            // On first unlock, savePassphrase runs with the encryption cipher, and
                            // the returned passphrase opens the new database.
                            val passphrase = SecurityManager.savePassphrase(this, c)
                            initializeDatabase(passphrase)
                            viewModel.updateAuthenticated(true)
                            handleIntentExtras(intent)
                        } catch (e: Exception) {
                            resetSecurityAndDatabase()
                        }
                    }
                },
                onError = { }
            )
        }
    }

    /**
     * Deletes both stored key files and the database together, because the database cannot be
     * opened again once its passphrase file is gone.
     */
    private fun resetSecurityAndDatabase() {
        File(filesDir, "db_pass.bin").delete()
        File(filesDir, "db_iv.bin").delete()
        deleteDatabase("kuitvakka_database")
        // Restart activity to trigger fresh encryption setup
        val i = Intent(this@MainActivity, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops the current task, so onCreate runs again from a clean
        // state.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        finish()
        startActivity(i)
    }

    private fun initializeDatabase(passphrase: ByteArray?) {
        val db = AppDatabase.getDatabase(this, passphrase)
        viewModel.receiptDao = db.receiptDao()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that the handleIntentExtras(intent) call made after a later unlock reads this
        // newest intent rather than the launch intent.
        setIntent(intent)
        // While locked, the intent is only stored here; tryUnlock handles it once authentication
        // succeeds.
        if (viewModel.isAuthenticated) {
            handleIntentExtras(intent)
        }
    }

    private fun handleIntentExtras(intent: Intent) {
        val action = intent.action
        val type = intent.type
        // A null type gives false, so intents without a MIME type are ignored. Any "image/"
        // subtype is accepted.
        val isSupportedType = type?.startsWith("image/") == true || type == "application/pdf"

        if (action == Intent.ACTION_SEND && isSupportedType) {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            uri?.let {
                // Clearing first keeps only the URIs from the most recent share pending.
                viewModel.pendingSharedUris.clear()
                viewModel.pendingSharedUris.add(it)
                navigateToEntry()
            }
        } else if (action == Intent.ACTION_SEND_MULTIPLE && isSupportedType) {
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
            uris?.let {
                viewModel.pendingSharedUris.clear()
                viewModel.pendingSharedUris.addAll(it)
                navigateToEntry()
            }
        } else if (intent.getStringExtra("shortcut") == "scan") {
            navigateToEntry()
        }
    }

    private fun navigateToEntry() {
        // Repeated shares or shortcut launches do not push a second entry screen onto the back
        // stack.
        if (!viewModel.backStack.contains(Destination.ReceiptEntry)) {
            viewModel.backStack.add(Destination.ReceiptEntry)
        }
    }

    private fun scheduleWarrantyCheck() {
        // Runs about once a day, and only when the battery is not low.
        val warrantyCheckRequest = PeriodicWorkRequestBuilder<WarrantyWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        // KEEP leaves an already scheduled "warranty_check" in place, so running onCreate again
        // does not restart the one-day period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "warranty_check",
            ExistingPeriodicWorkPolicy.KEEP,
            warrantyCheckRequest
        )
    }
}
