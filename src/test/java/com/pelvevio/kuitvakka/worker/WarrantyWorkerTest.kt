/*
 * Checks the warranty reminder. Launching MainActivity must leave the unique work "warranty_check"
 * enqueued. Running WarrantyWorker directly must then post one notification, for the warranty
 * ending within 30 days, that opens MainActivity, and none when alerts are switched off in
 * UserPreferencesRepository. runWorker seeds three receipts with different expiries, runs the
 * worker once and returns what the NotificationManager shadow holds.
 */
package com.pelvevio.kuitvakka.worker

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.pelvevio.kuitvakka.FreshApp
import com.pelvevio.kuitvakka.MainActivity
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WarrantyWorkerTest {
    @get:Rule(order = 0) val app = FreshApp()
    /**
     * Nothing in these tests enqueues work, so the scheduled check found in the first test must
     * come from launching the activity.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val day = 86_400_000L

    private fun runWorker(): List<Notification> = runBlocking {
        // Granted first, so the worker is allowed to post notifications.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // The expiries fall 10 days ahead, 60 days ahead and one day past, so only Verkkokauppa
        // lies within the next 30 days.
        mapOf("Verkkokauppa" to now + 10 * day, "Gigantti" to now + 60 * day, "Power" to now - day).forEach { (store, expiry) ->
            app.dao.insertReceipt(Receipt(storeName = store, amount = 100.0, date = now, category = "Tech", imagePaths = "", warrantyExpiryDate = expiry))
        }
        // TestListenableWorkerBuilder runs doWork directly, outside WorkManager's schedule, and it
        // must report success.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<WarrantyWorker>(app.context).build().doWork())
        shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test fun startSchedulesTheDailyCheckWhichAlertsOnlyWarrantiesExpiringWithin30Days() {
        // single() also asserts that exactly one work item exists under that unique name.
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("warranty_check").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        val notification = runWorker().single()
        assertEquals("Warranty expiring soon", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(true, notification.extras.getString(Notification.EXTRA_TEXT)?.startsWith("The warranty for Verkkokauppa expires on"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test fun alertsTurnedOffPostNothing() {
        // Saved before runWorker, so the worker finds alerts off even though Verkkokauppa's
        // warranty is due within 30 days.
        runBlocking { UserPreferencesRepository(app.context).saveWarrantyAlertsEnabled(false) }
        assertEquals(emptyList<Notification>(), runWorker())
    }
}
