/*
 * Launches MainActivity on StubApi and checks the bottom bar. The tab labels exist, and Overview
 * appears twice at start, as title and tab. Tapping Claims makes its label appear twice as well,
 * then the claims screen loads.
 */
package website.orderapp.affiliate

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val api = StubApi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarShowsFourTabsAndTappingClaimsShowsIt() {
        for (tab in listOf("Claims", "Restaurants", "Account")) rule.onNodeWithText(tab).assertExists()
        rule.onAllNodesWithText("Overview").assertCountEquals(2) // title and tab
        rule.onNodeWithText("Claims").performClick()
        rule.onAllNodesWithText("Claims").assertCountEquals(2)
        rule.waitForText("Claim a restaurant")
    }
}
