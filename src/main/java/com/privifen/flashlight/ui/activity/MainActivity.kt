/*
 * Runs a one-screen flashlight app. A power card lights the camera torch, either steadily or
 * blinking at a speed read from a seek bar. A second layout sets the window brightness, and a
 * needle image is driven through compass when a magnetic field sensor exists. A background thread
 * does the blinking, and turnOnCamera and turnOffCamera interrupt and join any earlier thread
 * before they act. Most taps first pass through chekShowInterstitialAd, which decides whether a
 * full-screen ad is shown, and onDestroy turns the torch off and unregisters the torch callback.
 */
package com.privifen.flashlight.ui.activity

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatActivity
import com.github.zagum.switchicon.SwitchIconView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.card.MaterialCardView
import com.privifen.flashlight.R
import com.privifen.flashlight.common.onClickDebounced
import com.privifen.flashlight.common.ads.AdManager
import com.privifen.flashlight.common.compass.SensorService
import com.privifen.flashlight.common.compass.RotatingNeedle
import com.privifen.flashlight.common.`interface`.ICompassView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.i
import com.warkiz.widget.k

class MainActivity : AppCompatActivity() {
    /**
     * Set in initFragmentHome; every torch call goes through it with a safe call, so a null
     * manager turns those calls into no-ops.
     */
    var camManager: CameraManager? = null
    /**
     * The torch state as the app sees it: the power card flips it, and the first torch callback
     * syncs it once.
     */
    var isFlashOn = false
    var isMuteVolume = false
    /**
     * Worker that toggles the torch in blink modes. It is lateinit, so touching it before the
     * first blink throws, and each caller catches that.
     */
    private lateinit var thread: Thread
    var cameraId: String? = null
    private var sensorManage: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Assigned only when a magnetic field sensor exists, so onResume and onStop rely on their
     * catch blocks on devices without one.
     */
    private lateinit var compass: d.b.a.d.c.i.a
    private lateinit var roundCompass: ICompassView
    private lateinit var visibleCompass: ICompassView
    /**
     * Built on first use through getSensorService, with this activity as its constructor argument.
     */
    private val sensorServiceLazy: SensorService by lazy { SensorService(this) }

    /**
     * True while the brightness layout is shown; onBackPressed reads it to return home instead of
     * leaving.
     */
    private var isScreenBrightness = false
    /**
     * Written by the blink thread on each toggle and never reset, so a new blink thread starts
     * from the last state the old one left.
     */
    var isBlinkTorchOn = false

    /**
     * Built once by showDialogRateStar and then only shown again, so its animations and click
     * handler are set up a single time.
     */
    var dialogStar: AlertDialog? = null
    private var torchCallback: CameraManager.TorchCallback? = null

    private fun initAdsBanner() {
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }

    private fun initCompass() {
        // sensor compass
        sensorManage = getSystemService(SENSOR_SERVICE) as SensorManager
        sensor = sensorManage?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // getDefaultSensor returns null when the device has no magnetometer; the needle is then
        // hidden and compass stays unassigned.
        if (sensor == null) {
            findViewById<ImageView>(R.id.needle).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.needle).visibility = View.VISIBLE
            compass = getSensorService().createCompass()
            roundCompass = RotatingNeedle(findViewById<ImageView>(R.id.needle))
            visibleCompass = roundCompass
        }
    }

    private fun initFragmentBrightness() {
        findViewById<IndicatorSeekBar>(R.id.seekbarBrightness).setOnSeekChangeListener(
            object : i {
                // Held between callbacks: c stores a value and b later writes it to the window.
                private var brightness: Double = 0.0

                override fun a(seekBar: IndicatorSeekBar)  = Unit

                override fun b(seekBar: IndicatorSeekBar) {
                    val lp = window.attributes
                    // Window brightness applies only to this activity's window, not to the system
                    // setting.
                    lp.screenBrightness = brightness.toFloat()
                    window.attributes = lp
                }

                override fun c(seekParams: k) {
                    // Divides by 10 to give a window brightness value; for example, seekParams.b
                    // of 7 gives 0.7.
                    brightness = seekParams.b.toFloat() / 10.0
                }
            })

        val ivBackHome = findViewById<ImageView>(R.id.ivBackHome)
        ivBackHome.onClickDebounced({
            gotoBackHome()
        }, 500)
    }

    private fun initFragmentHome() {
        // If cameraIdList is empty or the query throws, cameraId stays null, and the later
        // cameraId!! calls throw inside their own catch blocks.
        camManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            cameraId = camManager?.cameraIdList?.get(0)
        } catch (e: Exception) {
        }


        // only the first torch callback syncs the flash state
        camManager?.registerTorchCallback(object : CameraManager.TorchCallback() {
            // Registered with a null handler, so callbacks arrive on the looper of the registering
            // thread, here the main one. The object is kept in torchCallback through also so
            // onDestroy can unregister it.
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                super.onTorchModeChanged(cameraId, enabled)
                // isFirstTorchCallback starts true, so only the first callback is handled. CameraManager
                // reports the current torch state right after registration, which syncs isFlashOn
                // and the power icon with a torch already lit. Later callbacks, such as each blink
                // toggle, are ignored.
                if (isFirstTorchCallback) {
                    this@MainActivity.isFlashOn = enabled
                    if (enabled) {
                        findViewById<SwitchIconView>(R.id.btnPower).switchState()
                    }
                    isFirstTorchCallback = false
                }
            }
        }.also { torchCallback = it }, null)

        // fragment home
        findViewById<IndicatorSeekBar>(R.id.seekbarHome).setOnSeekChangeListener(
            object : i {
                override fun a(seekBar: IndicatorSeekBar) = Unit

                override fun b(seekBar: IndicatorSeekBar) = Unit

                override fun c(seekParams: k) {
                    // While the torch is on, each change restarts it through turnOnCamera, so the
                    // new blink speed takes effect at once.
                    if (isFlashOn) {
                        turnOnCamera()
                    }
                }
            })

        //set on click
        val framePower = findViewById<MaterialCardView>(R.id.framePower)
        framePower.onClickDebounced({
            // The ad check counts the tap before the torch toggles; the toggle happens whether or
            // not an ad is shown.
            if (chekShowInterstitialAd()) showInterstitialAd()
            if (!isFlashOn) {
                isFlashOn = true
                turnOnCamera()
            } else {
                isFlashOn = false
                turnOffCamera()
            }
            // The icon flips on every tap, in step with the isFlashOn change above.
            findViewById<SwitchIconView>(R.id.btnPower).switchState()
        }, 500)

        val frameRateStar = findViewById<FrameLayout>(R.id.frameRateStar)
        frameRateStar.onClickDebounced({
            if (chekShowInterstitialAd()) showInterstitialAd()
            showDialogRateStar()
        }, 500)

        val frameVolume = findViewById<FrameLayout>(R.id.frameVolume)
        frameVolume.onClickDebounced({
            if (chekShowInterstitialAd()) showInterstitialAd()

            // Flips the flag first, so the branch below runs for the new state: mute plus the off
            // icon, or unmute plus the on icon.
            isMuteVolume = !isMuteVolume
            if (isMuteVolume) {
                muteAudio()
                findViewById<SwitchIconView>(R.id.btnVolume).setImageResource(
                    R.drawable.ic_volume_off
                )
            } else {
                unMuteAudio()
                findViewById<SwitchIconView>(R.id.btnVolume).setImageResource(
                    R.drawable.ic_volume_on
                )
            }
        }, 500)

        val frameShare = findViewById<FrameLayout>(R.id.frameShare)
        frameShare.onClickDebounced({
            if (chekShowInterstitialAd()) showInterstitialAd()
            share()
        }, 500)

        val frameBrightness = findViewById<FrameLayout>(R.id.frameBrightness)
        frameBrightness.onClickDebounced({
            if (chekShowInterstitialAd()) showInterstitialAd()
            gotoBrightness()
        }, 500)
    }

    /**
     * Runs once from onCreate after setContentView, since every init step looks up views by id.
     */
    private fun initView() {
        initCompass()
        initFragmentHome()
        initFragmentBrightness()

        initAdsBanner()
    }

    /**
     * Sends ADJUST_MUTE to five streams; a flags value of 0 asks for no volume UI or sound.
     */
    private fun muteAudio() {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
        }
    }

    /**
     * Passed by reference to compass in onResume and onStop; it always returns true after updating
     * the needle.
     */
    private fun onCompassUpdate(): Boolean {
        updateUI()
        return true
    }

    private fun openApp() {
        // Opens this app's store page by package name through ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${this@MainActivity.packageName}")))
    }

    private fun openMyApp() {
        // Runs after dialogStar.show(), once the dialog's inflated views exist; the cast throws if
        // llOpenMyApp is not found.
        val llOpenMyApp = dialogStar?.findViewById<LinearLayout>(R.id.llOpenMyApp) as LinearLayout
        llOpenMyApp.onClickDebounced({
            dialogStar?.dismiss()
            openApp()
        }, 500)
    }

    /**
     * Sends the store link as plain text through a chooser, so the user picks the target app.
     */
    private fun share() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT, " Hey, look this app ! \n https://play.google.com/store/apps/details?id=" + this@MainActivity.packageName
            )
        }

        val shareIntent = Intent.createChooser(sendIntent, "Share this app with your friends !")
        startActivity(shareIntent)
    }

    private fun showDialogRateStar() {
        // On first use the dialog is built, shown and animated. After that, the cached dialog is
        // just shown again.
        if (dialogStar == null) {
            val builder = AlertDialog.Builder(this).apply {
                // Touches outside the dialog do not dismiss it; only the back key in the listener
                // below does.
                setCancelable(false)
                setView(LayoutInflater.from(this@MainActivity).inflate(R.layout.dialog_rate_star, null))
            }

            dialogStar = builder.create()
            dialogStar?.show()
            starAutoIncrease()
            handAutoClick()
            openMyApp()

            dialogStar?.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogStar?.dismiss()
                }
                // Returning true consumes every key event, so only back has an effect while the
                // dialog is up.
                return@setOnKeyListener true
            }
        } else {
            dialogStar?.show()
        }
    }

    /**
     * Starts at 5 so the first counted tap already passes the above-3 check in
     * chekShowInterstitialAd.
     */
    var countClick = 5

    private fun showInterstitialAd() {
        // Resets the counter, so the next ad comes after four more counted taps.
        countClick = 0
        // Set before show so the callbacks below apply to this display. On dismissal a new ad is
        // requested; once shown, null is passed to setInterstitialAd.
        AdManager.getInterstitialAd()?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                AdManager().loadAd(this@MainActivity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {

            }

            override fun onAdShowedFullScreenContent() {
                AdManager.setInterstitialAd(null)
            }
        }
        if (AdManager.getInterstitialAd() != null) {
            AdManager.getInterstitialAd()?.show(this)
        } else {
            // With no ad ready, nothing is shown and a load is requested for a later tap.
            AdManager().loadAd(this)
        }
    }

    private fun starAutoIncrease() {
        val rating = dialogStar?.findViewById<RatingBar>(R.id.ratingBarStar) as RatingBar
        // Animates the bar's rating property from its current value up to 5 over 1500 ms; a bar at
        // 2 climbs through 3 and 4 to 5.
        val animation = ObjectAnimator.ofFloat(rating, "rating", rating.rating, 5f)
        animation.duration = 1500
        animation.start()
    }

    /**
     * Read and cleared by the torch callback in initFragmentHome, which limits torch-state syncing
     * to that callback's first call.
     */
    var isFirstTorchCallback = true

    private fun turnOffCamera() {
        // Swaps the needle image to its off artwork before the torch is touched.
        findViewById<ImageView>(R.id.needle).setImageResource(R.drawable.ic_compass)
        try {
            // Stops the blink thread and waits for it to end before turning the torch off, so it
            // cannot light it again. If no blink thread was ever created, the interrupt throws and
            // the catch makes the off call.
            thread.interrupt()
            // join returns at once when the thread has already ended, as after a steady-on
            // blink(1000) call that started no new thread.
            thread.join()
            camManager?.setTorchMode(cameraId!!, false)
        } catch (e: Exception) {
            try {
                // Second attempt for the case where the blink thread was never created; any error
                // here, such as a null cameraId, is dropped.
                camManager?.setTorchMode(cameraId!!, false)
            } catch (e: Exception) {
            }
        }
    }

    private fun turnOnCamera() {
        // Switches the needle image to its lit artwork.
        findViewById<ImageView>(R.id.needle).setImageResource(R.drawable.ic_compass_on)
        try {
            val delayTenths =
                10 - findViewById<IndicatorSeekBar>(R.id.seekbarHome).progress
            if (delayTenths == 0) {
                // A delay of zero tenths would mean no pause between toggles, so this case uses 50
                // ms.
                blink(50)
            } else {
                blink(delayTenths * 100)
            }
        } catch (e: Exception) {
        }
    }

    private fun unMuteAudio() {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
            adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0)
        }
    }

    private fun updateUI() {
        // Reads the current value through compass and passes it to visibleCompass as the azimuth.
        visibleCompass.setAzimuth(compass.o().b())
    }

    private fun blink(delay: Int) {
        try {
            // Stops any blink thread already running, and waits for it to end, before a new
            // mode starts. Before the first thread exists, the lateinit access throws and is
            // swallowed here.
            thread.interrupt()
            thread.join()
        } catch (e: Exception) {
        }
        // 1000 ms is the steady case: the torch is turned on directly and no thread is started.
        if (delay == 1000) {
            camManager?.setTorchMode(cameraId!!, true)
        } else {
            // toggles the torch every delay ms until interrupted
            thread = object : Thread() {
                override fun run() {
                    // The loop runs until interrupted, since at any delay of 50 ms or more this
                    // count outlasts any real session.
                    val timeToRepeat = 999999999

                    for (i in 0 until timeToRepeat) {
                        try {
                            // Alternates on and off each pass, tracked in
                            // isBlinkTorchOn.
                            if (!isBlinkTorchOn) {
                                camManager?.setTorchMode(cameraId!!, true)
                                isBlinkTorchOn = true
                            } else {
                                camManager?.setTorchMode(cameraId!!, false)
                                isBlinkTorchOn = false
                            }
                            // An interrupt while sleeping, or one set during setTorchMode, makes
                            // sleep throw; the catch then ends run, and this is how turnOffCamera
                            // and blink stop the thread.
                            sleep(delay.toLong())
                        } catch (ie: Exception) {
                            ie.printStackTrace()
                            return
                        }
                    }
                }
            }
            thread.start()
        }
    }

    private fun chekShowInterstitialAd(): Boolean {
        // Increments before comparing: after a reset to 0, the taps give 1, 2, 3 (false), then 4
        // (true).
        countClick += 1
        return countClick > 3
    }

    /**
     * Gives access to sensorServiceLazy, so the SensorService is created on its first call.
     */
    private fun getSensorService(): SensorService = sensorServiceLazy

    private fun gotoBackHome() {
        // Shows the home layout and removes the brightness layout from the layout pass.
        findViewById<View>(R.id.layoutHome).visibility = View.VISIBLE
        findViewById<View>(R.id.layoutBrightness).visibility = View.GONE
        isScreenBrightness = false
    }

    private fun gotoBrightness() {
        // The reverse of gotoBackHome, and it sets the flag onBackPressed checks.
        findViewById<View>(R.id.layoutHome).visibility = View.GONE
        findViewById<View>(R.id.layoutBrightness).visibility = View.VISIBLE
        isScreenBrightness = true
    }

    private fun handAutoClick() {
        val ivHand = dialogStar?.findViewById<ImageView>(R.id.ivHand) as ImageView
        // Fades the hand from opaque to clear over 1 s, then reverses without end, so it pulses
        // while the dialog is open.
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 1000
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        ivHand.startAnimation(anim)
    }

    /**
     * Given to MobileAds.initialize as its completion listener; it ignores the status.
     */
    private fun onAdsInitialized(initializationStatus: InitializationStatus) { }

    override fun onBackPressed() {
        try {
            // Back first leaves the brightness layout. From home, with an empty fragment back
            // stack and an ad ready, back shows the ad instead of exiting.
            if (isScreenBrightness) {
                gotoBackHome()
            } else if(supportFragmentManager.backStackEntryCount == 0 && AdManager.getInterstitialAd() != null){
                AdManager.getInterstitialAd()?.show(this)
                AdManager.getInterstitialAd()?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Runs back handling again after the ad closes; it reaches
                            // super.onBackPressed only if getInterstitialAd then returns null.
                            onBackPressed()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        }

                        override fun onAdShowedFullScreenContent() {
                            AdManager.setInterstitialAd(null)
                        }
                    }
            }else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Starts the ads SDK before initView requests the banner.
        MobileAds.initialize(this, ::onAdsInitialized)

        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops any blink thread and turns the torch off so it does not outlive the activity,
            // then drops the torch callback.
            if (isFlashOn) {
                turnOffCamera()
            }
            torchCallback?.let { camManager?.unregisterTorchCallback(it) }
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Throws when compass was never assigned because there is no magnetic sensor; the
            // catch keeps resume going.
            compass.j(::onCompassUpdate)
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Same call pattern as onResume, with the same catch for the no-sensor case.
            compass.h(::onCompassUpdate)
        } catch (e: Exception) {
        }
    }
}
