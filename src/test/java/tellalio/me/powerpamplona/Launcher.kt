package tellalio.me.powerpamplona

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the main looper in bounded steps until [done] holds: BillingManager answers from its own thread. */
fun settle(rounds: Int = 20, done: () -> Boolean = { false }) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/** The app's log lines, and those of the ads and billing stand-ins. */
fun appLogs() = ShadowLog.getLogs()
    .filter { it.tag in setOf("MainActivity", "TAG", "tag", "BillingManager", "MobileAds", "BillingClient") }
    .map { it.msg }

fun Activity.view(name: String): View? = findViewById(resources.getIdentifier(name, "id", packageName))

/**
 * The app's start: hosts MainActivity under Robolectric as Android would, then performs the taps in
 * the system property `taps` (a view's id name, a dialog button's label, or wait:N seconds) and prints
 * what a person would see after each. Run it with `-Dtest=Launcher`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private var logsShown = 0
    private var finishedUrl: String? = null

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        show(activity, "launch")
        for (tap in System.getProperty("taps", "").split(" ").filter { it.isNotEmpty() }) {
            if (tap.startsWith("wait:")) {
                // As a device's web view would, the page loaded so far finishes while time passes.
                val web = activity.findViewById<WebView>(R.id.webView)
                val url = shadowOf(web).lastLoadedUrl
                if (url != finishedUrl) shadowOf(web).webViewClient.onPageFinished(web, url)
                finishedUrl = url
                ShadowLooper.idleMainLooper(tap.substring(5).toLong(), TimeUnit.SECONDS)
            } else {
                val button = dialogButtons().firstOrNull { it.text == tap }
                (button ?: activity.view(tap) ?: error("no view or dialog button $tap")).performClick()
            }
            settle()
            show(activity, tap)
        }
        controller.pause().stop().destroy()
        settle()
        show(activity, "close")
    }

    private fun dialogButtons() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }
    } ?: listOf()

    private fun show(activity: Activity, step: String) {
        println("== after $step")
        if (activity.isDestroyed) return printLogs()
        val views = listOf("playGame", "imageGame", "moreGamesWrapper", "otherApplication", "webView", "backGame")
        println("shown: " + views.filter { activity.view(it)!!.isShown }.joinToString(" "))
        val web = activity.findViewById<WebView>(R.id.webView)
        println("web view: " + shadowOf(web).lastLoadedUrl + if (web.background is BitmapDrawable) " (loading background)" else "")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: ${shadowOf(it).title} / ${shadowOf(it).message} " + dialogButtons().map { b -> b.text })
        }
        if (activity.view("product_view")?.isShown == true) {
            val texts = listOf("product_name", "product_description", "product_price", "buy_button", "skip_buying")
                .mapNotNull { (activity.view(it) as TextView).takeIf { v -> v.isShown }?.text }
            println("offer: " + texts.joinToString(" | "))
        }
        while (true) println("started: " + (shadowOf(activity).nextStartedActivity ?: break).let { "${it.action} ${it.data}" })
        printLogs()
    }

    private fun printLogs() {
        appLogs().drop(logsShown).forEach { println("log: $it") }
        logsShown = appLogs().size
    }
}
