/*
 * Shows an HTML5 game in a WebView inside a fullscreen landscape activity, and switches between a
 * home screen of buttons and the game. onCreate does all the wiring: it creates a BillingManager,
 * starts the ads SDK, sets up and preloads the WebView, and requests an interstitial ad that its
 * callback stores in mInterstitialAd. The two game buttons show the stored ad if there is one,
 * request the next ad, swap the home views for the game view and load a game URL. The back button
 * asks for confirmation, then blanks the page and restores the home views. The WebView is also
 * stored in the companion object so MyWebClient can clear the loading background after the first
 * page finishes.
 */
package tellalio.me.powerpamplona

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class MainActivity : AppCompatActivity() {
    private var TAG = "MainActivity"
    private var mInterstitialAd: InterstitialAd? = null
    private lateinit var billingManager: BillingManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        billingManager = BillingManager(this, PRODUCT_ID)
        MobileAds.initialize(this) {}
        val playGame = findViewById<Button>(R.id.playGame)
        val gameImage = findViewById<ImageView>(R.id.imageGame)
        val backButton = findViewById<Button>(R.id.backGame)
        val moreGamesWrap = findViewById<View>(R.id.moreGamesWrapper)
        val otherApps = findViewById<View>(R.id.otherApplication)
        val youtubeButton = findViewById<View>(R.id.homeYoutubeButton)
        val tiktokButton = findViewById<View>(R.id.homeTiktokButton)
        val discordButton = findViewById<View>(R.id.homeDiscordButton)
        val websiteButton = findViewById<View>(R.id.homeWebsiteButton)
        val moreGameOne = findViewById<View>(R.id.moreGameOne)
        val gameWeb = findViewById<WebView>(R.id.webView)
        // MyWebClient is a nested class, not an inner one, so this companion reference is its only
        // way to reach the activity's WebView.
        webView = gameWeb
        gameWeb.settings.loadsImagesAutomatically = true
        gameWeb.settings.javaScriptEnabled = true
        gameWeb.settings.domStorageEnabled = true
        gameWeb.setBackgroundColor(Color.TRANSPARENT)
        // The loading drawable stays as the background until MyWebClient removes it, three seconds
        // after a page finishes.
        gameWeb.setBackgroundResource(R.drawable.loading)
        gameWeb.webViewClient = MyWebClient()
        gameWeb.visibility = View.GONE
        // Loading the game while the view is still hidden lets the first onPageFinished fire and
        // start clearing the background before the player presses play.
        gameWeb.loadUrl("https://arcade.example/embed/power-pamplona?webview")
        // configuration.orientation reports portrait as 1, the same value as this constant, so a
        // portrait start requests landscape.
        if (resources.configuration.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        window.statusBarColor = Color.TRANSPARENT
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Assigning the flag replaces any other system UI flags; navigation stays hidden only
        // until the user touches the screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // init backButton action
        backButton.setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setCancelable(true)
            alertDialogBuilder.setTitle("CONFIRM ACTION")
            alertDialogBuilder.setMessage("Are you sure you want to exit this game?")
            // Loading about:blank unloads the game page, so the game stops instead of running
            // behind the home screen.
            alertDialogBuilder.setPositiveButton("SURE") { dialog, which ->
                gameWeb.loadUrl("about:blank")
                playGame.visibility = View.VISIBLE
                gameImage.visibility = View.VISIBLE
                moreGamesWrap.visibility = View.VISIBLE
                otherApps.visibility = View.VISIBLE
                gameWeb.visibility = View.GONE
                backButton.visibility = View.GONE
            }
            // Either builder button dismisses the dialog by itself, so this handler has nothing
            // left to do.
            alertDialogBuilder.setNegativeButton("SKIP") { _, _ ->
                // no need to do something. it automatically close this dialog
            }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
        // Every load reuses this request and callback, so each result, loaded or failed, ends up
        // in mInterstitialAd.
        val adRequest = AdRequest.Builder().build()
        val adLoadCallback =
            object : InterstitialAdLoadCallback() {
                // After a failure the field stays null until a game button requests a new ad, and
                // those clicks skip the ad until one loads.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.toString())
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            }
        InterstitialAd.load(this, AD_UNIT_ID, adRequest, adLoadCallback)
        // The game opens whether or not an ad was shown.
        playGame.setOnClickListener { view: View? ->
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
                // An interstitial shows once: drop it and ask for the next one.
                mInterstitialAd = null
                InterstitialAd.load(this, AD_UNIT_ID, adRequest, adLoadCallback)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
            playGame.visibility = View.GONE
            gameImage.visibility = View.GONE
            moreGamesWrap.visibility = View.GONE
            otherApps.visibility = View.GONE
            gameWeb.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
            // The URL is loaded again even though it was preloaded, so each play starts a fresh
            // session, including after back has blanked the page.
            gameWeb.loadUrl("https://arcade.example/embed/power-pamplona?webview")
        }
        // Follows the same ad and view flow as playGame but opens a different game.
        moreGameOne.setOnClickListener {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
                mInterstitialAd = null
                InterstitialAd.load(this, AD_UNIT_ID, adRequest, adLoadCallback)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
            playGame.visibility = View.GONE
            gameImage.visibility = View.GONE
            moreGamesWrap.visibility = View.GONE
            otherApps.visibility = View.GONE
            gameWeb.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
            gameWeb.loadUrl("https://arcade.example/embed/extreme-pamplona?webview")
        }
        websiteButton.setOnClickListener {
            openWebLink("https://arcade.example/")
        }
        discordButton.setOnClickListener {
            openWebLink("https://discord.gg/example")
        }
        youtubeButton.setOnClickListener {
            openWebLink("https://www.youtube.com/@arcadeexample")
        }
        tiktokButton.setOnClickListener {
            openWebLink("https://www.tiktok.com/@arcade.example")
        }
    }

    override fun onDestroy() {
        // The billing connection is closed before the activity is torn down.
        billingManager.disconnect()
        super.onDestroy()
    }

    fun openWebLink(fullLink: String) {
        val uriUrl = Uri.parse(fullLink)
        // Hands the link to whichever app handles ACTION_VIEW for that URI, such as a browser.
        val browser = Intent(Intent.ACTION_VIEW, uriUrl)
        startActivity(browser)
    }

    class MyWebClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            // isSplashOn lives in the companion object, so after the first clearing, later page
            // loads in the same process leave the background alone.
            if (!isSplashOn) {
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.i("tag", "This'll run 10 seconds later")
                    // Removing the drawable and making the background transparent lets the game
                    // page show through.
                    webView?.setBackgroundDrawable(null)
                    webView?.setBackgroundColor(Color.TRANSPARENT)
                    // Set the isSplashOn variable to true to indicate that the splash has been shown
                    isSplashOn = true
                }, 3000) // with a delay of 3 seconds
            }
            super.onPageFinished(view, url)
        }
    }

    companion object {
        const val PRODUCT_ID = "power_pamplona_premium"
        const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
        /**
         * These companion fields are shared across the whole process, and webView points to the
         * WebView of the most recently created activity.
         */
        var webView: WebView? = null
        var isSplashOn = false
    }
}
