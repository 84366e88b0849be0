package com.pelvevio.kuitvakka

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiptEntryTest {
    @get:Rule(order = 0) val app = FreshApp { UserPreferencesRepository(it).saveMonthlyBudget(100.0) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val fab = SemanticsMatcher("the + button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun save() {
        rule.onNodeWithText("Save receipt").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(fab).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun addReceipt(store: String, amount: String) {
        rule.onNode(fab).performClick()
        type("Store name", store)
        type("Amount", amount)
        save()
    }

    @Test fun savesATypedReceiptWithItsItemAndGoesBack() {
        rule.onNode(fab).performClick()
        type("Store name", "Corner Shop")
        type("Amount", "12.50")
        rule.onNodeWithText("Add item").performScrollTo().performClick()
        type("Item name", "Milk")
        type("Price", "12.50")
        save()
        val receipt = runBlocking { app.dao.getAllReceiptsStatic() }.single()
        assertEquals("Corner Shop" to 12.5, receipt.storeName to receipt.amount)
        val item = runBlocking { app.dao.getItemsForReceipt(receipt.id).first() }.single()
        assertEquals("Milk" to 12.5, item.name to item.price)
    }

    @Test fun aBlankStoreShowsItsErrorAndSavesNothing() {
        rule.onNode(fab).performClick()
        type("Amount", "5")
        rule.onNodeWithText("Save receipt").performClick()
        rule.onNodeWithText("Store name is required").assertIsDisplayed()
        assertEquals(0, runBlocking { app.dao.getAllReceiptsStatic() }.size)
    }

    @Test fun the80PercentBudgetAlertIsPostedOncePerLevel() {
        val context = app.context as Application
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { app.dao.insertReceipt(Receipt(storeName = "Rent", amount = 85.0, date = System.currentTimeMillis(), category = "General", imagePaths = "")) }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        addReceipt("Kiosk", "1")
        assertEquals(listOf("You have spent 80% of this month's budget."), notifications.allNotifications.map { it.extras.getString("android.text") })
        manager.cancelAll()
        addReceipt("Kiosk", "1")
        assertEquals(0, notifications.allNotifications.size)
    }
}
