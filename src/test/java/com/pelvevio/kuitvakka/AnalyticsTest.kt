package com.pelvevio.kuitvakka

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelvevio.kuitvakka.data.Receipt
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun findsRecurringStoreAndFiltersByRange() {
        val now = System.currentTimeMillis()
        val earlier = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.timeInMillis
        runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Gym", amount = 30.0, date = now, category = "Sport", imagePaths = ""))
            app.dao.insertReceipt(Receipt(storeName = "Gym", amount = 30.0, date = earlier, category = "Sport", imagePaths = ""))
            app.dao.insertReceipt(Receipt(storeName = "Bakery", amount = 5.0, date = now, category = "Food", imagePaths = ""))
        }
        val month = { t: Long -> SimpleDateFormat("MMM yyyy", Locale.US).format(t) }
        rule.onNodeWithText("Analytics").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Sport · 2 months").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(month(earlier)).assertExists()

        rule.onNodeWithText("This month").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(month(earlier)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(month(now)).assertIsDisplayed()
        rule.onNodeWithText("35.00 €").assertIsDisplayed()
    }
}
