package com.pelvevio.kuitvakka

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

private fun biometrics(context: Context, available: Boolean) =
    Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
        setCanAuthenticate(available)
        setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule(order = 0) val app = FreshApp { context ->
        UserPreferencesRepository(context).saveBiometricLock(true)
        biometrics(context, available = false)
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun withoutBiometricsTheLockedAppStartsUnlocked() {
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Wallet").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("App locked").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppLockWithBiometricsTest {
    private val stale = listOf("db_pass.bin", "db_iv.bin")

    @get:Rule(order = 0) val app = FreshApp { context ->
        UserPreferencesRepository(context).saveBiometricLock(true)
        biometrics(context, available = true)
        stale.forEach { File(context.filesDir, it).writeBytes(ByteArray(12)) }
        context.getDatabasePath("kuitvakka_database").apply { parentFile?.mkdirs() }.writeText("old")
    }
    @Test fun aFailedKeystoreSetupWipesTheKeyFilesAndDatabaseAndRestarts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = ViewModelProvider(activity)[MainViewModel::class.java]
        val end = System.currentTimeMillis() + 5_000
        while (stale.any { File(app.context.filesDir, it).exists() } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(stale.none { File(app.context.filesDir, it).exists() })
        // The lock screen is what this state composes; the reset then finishes the activity.
        assertTrue(state.biometricRequired && !state.isAuthenticated)
        assertTrue(!app.context.getDatabasePath("kuitvakka_database").exists())
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
