package tellalio.me.powerpamplona

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val id = MainActivity.PRODUCT_ID
    /**
     * A getter that goes through the application, so values committed here before launch() are the
     * ones the activity created by launch() reads.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * A getter, so it reads the field of whichever activity controller now holds; it needs
     * launch() first because controller is lateinit.
     */
    private val manager
        get() = MainActivity::class.java.getDeclaredField("billingManager")
            .apply { isAccessible = true }.get(activity) as BillingManager

    /**
     * PURCHASES is static, so it is emptied before every test and a purchase added by one test
     * cannot reach the next.
     */
    @Before
    fun emptyStore() = BillingClient.PURCHASES.clear()

    private fun launch() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // while posted store answers still wait for the looper.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Null both when product_view is missing and when it or a parent is not shown, so
     * assertNull(offer()) covers a removed offer and a hidden one.
     */
    private fun offer() = activity.view("product_view")?.takeIf { it.isShown }

    private fun text(name: String) = (activity.view(name) as TextView).text.toString()

    /** Launches and waits until the offer's skip button has its text. */
    private fun launchToOffer() {
        launch()
        // Waits until the skip label is no longer plain "Skip", so the offer's texts are read only
        // after they have been filled in.
        settle(300) { offer() != null && text("skip_buying") != "Skip" }
    }

    /**
     * The callback may run later from a posted store answer, so the answer is caught in a local
     * and waited for; null comes back if none arrives within 300 rounds.
     */
    private fun checkStatus(): Boolean? {
        var answer: Boolean? = null
        manager.checkPurchaseStatusOnlineIfNecessary { answer = it }
        settle(300) { answer != null }
        return answer
    }

    @Test
    fun offerIsAddedAtTheTopWhenNotPurchased() {
        launchToOffer()
        assertEquals("Product $id", text("product_name"))
        assertEquals("Stand-in store product", text("product_description"))
        assertEquals("Price: 0.99 EUR", text("product_price"))
        assertEquals("Buy", text("buy_button"))
        assertEquals("Skip (5)", text("skip_buying"))
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (offer()!!.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun offerIsLeftOutWhenPrefsSayPurchased() {
        prefs.edit().putBoolean(id, true).commit()
        launch()
        // After the local-check log line, 20 more rounds run so that any posted work has run
        // before the offer is checked absent.
        settle(300) { appLogs().any { it.startsWith("Purchase found locally") } }
        settle()
        assertNull(offer())
    }

    @Test
    fun skipRemovesTheOfferCountsItAndItComesBack() {
        launchToOffer()
        activity.view("skip_buying")!!.performClick()
        assertNull(offer())
        assertEquals(1, prefs.getInt(id + "_skiping", 0))
        settle(300) { appLogs().count { it.startsWith("No online purchase") } == 3 }
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        // With one skip stored, the label counts 5 - 1 = 4; with none it shows 5, and with 5
        // stored the button is hidden, as the next test checks.
        settle(300) { offer() != null && text("skip_buying") == "Skip (4)" }
        assertEquals("Skip (4)", text("skip_buying"))
    }

    @Test
    fun skipIsHiddenAfterFiveSkips() {
        prefs.edit().putInt(id + "_skiping", 5).commit()
        launch()
        settle(300) { offer() != null }
        assertEquals(View.GONE, activity.view("skip_buying")!!.visibility)
    }

    @Test
    fun buyLaunchesTheFlowWhichTheStoreLeavesUnpaid() {
        launchToOffer()
        activity.view("buy_button")!!.performClick()
        settle(300) { "Purchase canceled by user." in appLogs() }
        assertTrue(appLogs().containsAll(listOf("SKU details not null.", "Purchase canceled by user.")))
        assertFalse(prefs.contains(id))
        assertTrue(offer() != null)
    }

    @Test
    fun buyWithoutDetailsIsLogged() {
        launch()
        // No looper step runs between building this manager and launching, so no posted store
        // answer can have given it details.
        BillingManager(activity, "other").launchPurchaseFlow(activity)
        assertTrue("SKU details are null." in appLogs())
    }

    @Test
    fun purchasedUpdateIsAcknowledgedSavedAndHidesTheOffer() {
        launchToOffer()
        manager.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""),
            listOf(Purchase(id, Purchase.PurchaseState.PURCHASED, "token")))
        settle(300) { offer() == null }
        // The offer view stays in the layout, set to GONE rather than removed.
        assertEquals(View.GONE, activity.view("product_view")!!.visibility)
        assertTrue(manager.isProductPurchased(id))
    }

    @Test
    fun pendingOrFailedUpdatesSaveNothing() {
        launch()
        manager.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""),
            listOf(Purchase(id, Purchase.PurchaseState.PENDING, "token")))
        // Neither a PENDING purchase nor a non-OK result with a null list may write the purchased
        // flag.
        manager.onPurchasesUpdated(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "down"), null)
        settle()
        assertTrue(appLogs().containsAll(listOf("Purchase was not completed.", "Error during purchase: down")))
        assertFalse(prefs.contains(id))
    }

    @Test
    fun storePurchaseIsFoundAndSavedLocally() {
        BillingClient.PURCHASES.add(Purchase(id, Purchase.PurchaseState.PURCHASED, "token"))
        launch()
        assertEquals(true, checkStatus())
        assertTrue(manager.isProductPurchased(id))
        assertNull(offer())
    }

    @Test
    fun destroyDisconnectsSoTheStoreAnswersNotPurchased() {
        launch()
        controller.pause().stop().destroy()
        BillingClient.PURCHASES.add(Purchase(id, Purchase.PurchaseState.PURCHASED, "token"))
        assertEquals(false, checkStatus())
        assertFalse(manager.isProductPurchased(id))
    }
}
