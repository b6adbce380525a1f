package tellalio.me.powerpamplona

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Power Pamplona game URL, which is expected to be loaded at launch while the home screen
     * is still up.
     */
    private val power = "https://arcade.example/embed/power-pamplona?webview"
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    @Before
    fun launch() {
        // MainActivity.isSplashOn is class-wide, so each test sets it off before the activity is
        // built.
        MainActivity.isSplashOn = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById(R.id.webView)
    }

    private fun showsHome(): Boolean {
        val shown = listOf("playGame", "imageGame", "moreGamesWrapper", "otherApplication", "webView", "backGame")
            .map { activity.view(it)!!.visibility == View.VISIBLE }
        return when (shown) {
            listOf(true, true, true, true, false, false) -> true
            listOf(false, false, false, false, true, true) -> false
            else -> error("home and game views are mixed: $shown")
        }
    }

    /**
     * performClick returns true only when a click listener was called, so a tap on a view without
     * one fails the test.
     */
    private fun tap(name: String) = assertTrue(activity.view(name)!!.performClick())

    /**
     * A dismissed dialog stays the latest one in ShadowAlertDialog, so it is filtered by isShowing
     * and reads as null once closed.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun launchShowsHomeLoadsGameInHidingAndStartsAdsAndBilling() {
        assertTrue(showsHome())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(power, shadowOf(web).lastLoadedUrl)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        settle { "Billing setup finished successfully." in appLogs() }
        assertTrue(appLogs().containsAll(listOf("Stand-in ads initialised.", "Billing setup finished successfully.")))
        assertEquals(1, appLogs().count { it == "Ad was loaded." })
    }

    @Test
    fun playBeforeTheAdArrivedOpensPowerPamplonaWithoutAd() {
        // Moving off the game URL first makes the later URL check prove that the tap loaded the
        // game, not that the launch load was left in place.
        web.loadUrl("about:blank") // as after leaving a game
        tap("playGame")
        // No looper time has passed, so the 2000 ms ad load has not answered and playing goes
        // straight to the game without an ad dialog.
        assertNull(latestDialog())
        assertFalse(showsHome())
        assertEquals(power, shadowOf(web).lastLoadedUrl)
        assertTrue("The interstitial ad wasn't ready yet." in appLogs())
    }

    @Test
    fun moreGameOneOpensExtremePamplona() {
        tap("moreGameOne")
        assertFalse(showsHome())
        assertEquals("https://arcade.example/embed/extreme-pamplona?webview", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun loadedAdIsKeptAndShownBeforeEitherGame() {
        for (game in listOf("playGame", "moreGameOne")) {
            // Each pass idles 3 seconds, past the 2000 ms load, before tapping; the dialog is
            // dismissed so the next pass's latestDialog is the newly shown ad.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            tap(game)
            assertEquals("Advertisement", shadowOf(latestDialog()).title)
            assertFalse(showsHome())
            latestDialog()!!.dismiss()
        }
    }

    @Test
    fun backAskedAndSureLeavesTheGame() {
        tap("playGame")
        tap("backGame")
        val dialog = shadowOf(latestDialog())
        assertEquals("CONFIRM ACTION", dialog.title)
        assertEquals("Are you sure you want to exit this game?", dialog.message)
        assertEquals("SKIP", latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).text)
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the posted work of the click so the dismissal and the view switch have happened
        // before the asserts.
        settle()
        assertNull(latestDialog())
        assertTrue(showsHome())
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun skipOrCancelKeepsTheGame() {
        tap("playGame")
        tap("backGame")
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        tap("backGame")
        // Cancelling the dialog, like the SKIP button, must leave the game shown with its URL
        // unchanged.
        latestDialog()!!.cancel()
        settle()
        assertNull(latestDialog())
        assertFalse(showsHome())
        assertEquals(power, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linksOpenTheirUrls() {
        mapOf(
            "homeWebsiteButton" to "https://arcade.example/",
            "homeDiscordButton" to "https://discord.gg/example",
            "homeYoutubeButton" to "https://www.youtube.com/@arcadeexample",
            "homeTiktokButton" to "https://www.tiktok.com/@arcade.example",
        ).forEach { (button, url) ->
            tap(button)
            // nextStartedActivity takes the intent off the shadow's queue, so each pass reads the
            // intent of its own tap.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun firstFinishedPageClearsTheLoadingBackgroundOncePerProcess() {
        // Robolectric's web view loads no page, so the client the activity installed is called by
        // hand.
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, power)
        // The bitmap is still there 2 seconds after the first finished page but gone by 3, so the
        // clearing runs more than 2 and at most 3 seconds later.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(web.background is BitmapDrawable)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(web.background is BitmapDrawable)

        // The loading drawable is put back and another page finishes, yet 3 seconds later it is
        // still there, so only the first finished page clears it.
        web.setBackgroundResource(R.drawable.loading)
        client.onPageFinished(web, "about:blank")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(web.background is BitmapDrawable)
    }
}
