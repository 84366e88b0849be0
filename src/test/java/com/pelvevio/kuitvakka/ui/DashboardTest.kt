/*
 * Checks the start screen of MainActivity with two receipts: one from today, and one from 30 days
 * ago whose warranty is still running. The screen must show one receipt this week and one active
 * warranty. Tapping the warranty chip must then open a list that holds only the warranty receipt.
 */
package com.pelvevio.kuitvakka.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelvevio.kuitvakka.FreshApp
import com.pelvevio.kuitvakka.MainActivity
import com.pelvevio.kuitvakka.data.Receipt
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Order 0 makes this the outer rule, so it applies before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsTheWeekAndWarrantiesAndTheChipOpensTheWarrantyList() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Alepa", amount = 12.5, date = now, category = "Food", imagePaths = ""))
            // Thirty days back keeps Gigantti out of this week, and an expiry a year ahead makes
            // it the only active warranty.
            app.dao.insertReceipt(Receipt(storeName = "Gigantti", amount = 299.0, date = now - 30 * day, category = "Tools", imagePaths = "", warrantyExpiryDate = now + 365 * day))
        }
        // The inserted rows reach the screen asynchronously, so the texts are polled for up to
        // five seconds.
        rule.waitUntil(5_000) { shown("1 receipt this week") && shown("Active warranties: 1") }
        rule.onNodeWithText("Active warranties: 1").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("Search store, category, tag or item") && shown("Gigantti") }
        rule.onNodeWithText("Alepa").assertDoesNotExist()
    }
}
