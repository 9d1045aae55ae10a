package com.synerel.enduserapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun listsNumbersWithPayoutAndOpensOne() {
        val scenario = ActivityScenario.launch(LedgerActivity::class.java)
        compose.waitUntil(5000) { compose.onAllNodes(hasText("No numbers sold")).fetchSemanticsNodes().isNotEmpty() }

        addVoucher(3, "123" to 100, "045" to 20)
        addVoucher(4, "123" to 50)
        prefs.edit().putInt("USER_COMPENSATION", 600).commit()
        scenario.recreate()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("123")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("150").assertExists()
        compose.onNodeWithText("90,000").assertExists()
        compose.onNodeWithText("12,000").assertExists()

        compose.onNodeWithText("045").performClick()
        compose.onNodeWithText("Amount: 20").assertExists()
        compose.onNodeWithText("Payout: 12,000").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("123").assertExists()

        compose.onNodeWithContentDescription("Back").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
