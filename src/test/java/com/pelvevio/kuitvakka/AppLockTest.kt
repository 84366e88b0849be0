package com.pelvevio.kuitvakka

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun aFailedKeystoreSetupWipesTheKeyFilesAndDatabaseAndRestarts() {
        rule.waitUntil(5_000) { stale.none { File(app.context.filesDir, it).exists() } }
        rule.onNodeWithText("App locked").assertExists()
        rule.onNodeWithText("Unlock").assertExists()
        assertTrue(!app.context.getDatabasePath("kuitvakka_database").exists())
        assertTrue(rule.activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
    }
}
