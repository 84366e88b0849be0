package com.pelvevio.kuitvakka

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheWalletWithTheNavigationBar() {
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Wallet").fetchSemanticsNodes().isNotEmpty() }
        listOf("Wallet", "Receipts", "Analytics", "Settings").forEach {
            rule.onNode(hasText(it) and hasClickAction()).assertIsDisplayed()
        }
    }
}
