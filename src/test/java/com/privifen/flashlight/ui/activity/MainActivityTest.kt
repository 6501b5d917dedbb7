/*
 * Robolectric tests drive MainActivity through clicks, seek bar changes, back presses, lifecycle
 * steps and sensor events. They then check its views, the shadow camera's torch, audio stream
 * mutes, started intents, the rating dialog, window brightness and the shared interstitial slot.
 * setUp empties that slot and adds camera 0 before any activity exists. start builds the activity
 * and reports the torch state, and click steps the fake clock and idles the main looper, so
 * debounced clicks count and posted ad callbacks run.
 */
package com.privifen.flashlight.ui.activity

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import com.github.zagum.switchicon.SwitchIconView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.privifen.flashlight.R
import com.privifen.flashlight.common.ads.AdManager
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on each access, so it is always the activity that start built
     * last.
     */
    private val activity get() = controller.get()
    private val camera get() = activity.getSystemService(CameraManager::class.java)

    @Before
    fun setUp() {
        // The cached interstitial lives in a companion object and would carry over from an earlier
        // test; the first-click ad test needs to start with none.
        AdManager.setInterstitialAd(null)
        // Registered on the application's CameraManager before the activity is built, so the
        // activity finds camera 0 when it is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    // the test reports the torch's starting state, as a device does at registration
    private fun start(torchLit: Boolean = false) {
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        camera.setTorchMode("0", torchLit)
        // Idles so that work posted during setup and by the torch change has run before any
        // assertion.
        idle()
    }

    private fun torch() = shadowOf(camera).getTorchMode("0")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * The default 500 ms step equals the debounce interval, so back-to-back default clicks all
     * count; a smaller afterMillis can make the activity ignore a click.
     */
    private fun click(id: Int, afterMillis: Long = 500) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis))
        view<View>(id).performClick()
        // Runs whatever the click posted, such as an interstitial load or its show and close.
        idle()
    }

    /**
     * Gives the drawable resource that the image was created from, for comparison with R.drawable
     * ids.
     */
    private fun imageRes(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /** Sends a reading of the device lying flat, with [magneticField]. */
    private fun sendReadings(vararg magneticField: Float) {
        val sensors = activity.getSystemService(SensorManager::class.java)
        // mapOf keeps insertion order, so the accelerometer reading arrives first and the magnetic
        // one completes the pair; gravity of 9.81 on z alone means the screen faces up.
        for ((type, values) in mapOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f), Sensor.TYPE_MAGNETIC_FIELD to magneticField)) {
            val sensor = sensors.getDefaultSensor(type)
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor)
        }
    }

    /**
     * Polls wall-clock time every 2 ms and never idles the main looper, so it sees only toggles
     * made off the main thread; each flip of the state counts once, so on-off-on counts as two.
     */
    private fun torchChanges(millis: Long): Int {
        var changes = 0
        var last = torch()
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            val now = torch()
            if (now != last) changes++
            last = now
            Thread.sleep(2)
        }
        return changes
    }

    @Test
    fun startsOnHomeWithAdsInitialisedAndBannerLoading() {
        start()
        assertEquals(View.VISIBLE, view<View>(R.id.layoutHome).visibility)
        assertEquals(View.GONE, view<View>(R.id.layoutBrightness).visibility)
        // A non-null status shows that initialize ran during setup.
        assertNotNull(MobileAds.getInitializationStatus())
        assertTrue(view<AdView>(R.id.adView).isLoading)
    }

    @Test
    fun powerClicksSwitchTheTorchLitAtStartAndDestroyPutsItOut() {
        start(torchLit = true)
        // Starting lit must show the power switch as activated.
        assertTrue(view<SwitchIconView>(R.id.btnPower).isActivated)
        click(R.id.framePower)
        assertFalse(torch())
        assertFalse(view<SwitchIconView>(R.id.btnPower).isActivated)
        // The needle image follows the torch: ic_compass when off, ic_compass_on when lit.
        assertEquals(R.drawable.ic_compass, imageRes(R.id.needle))

        click(R.id.framePower)
        assertTrue(torch())
        assertTrue(view<SwitchIconView>(R.id.btnPower).isActivated)
        assertEquals(R.drawable.ic_compass_on, imageRes(R.id.needle))

        // Destroying the activity must switch the torch off.
        controller.pause().stop().destroy()
        assertFalse(torch())
    }

    @Test
    fun blinkRateFollowsSeekbarAndStaysLitAtZero() {
        start()
        // Setting the progress in code still reaches the activity's listener through
        // onProgressChanged.
        view<IndicatorSeekBar>(R.id.seekbarHome).progress = 10
        click(R.id.framePower)
        // A 50 ms period gives about 10 toggles in 500 ms; at least 7 leaves room for timing
        // jitter.
        assertTrue("toggles every 50 ms at 10", torchChanges(500) >= 7)

        // moved while lit: blinking restarts at the new rate, here a steady light
        view<IndicatorSeekBar>(R.id.seekbarHome).progress = 0
        assertTrue(torch())
        assertEquals(0, torchChanges(300))

        view<IndicatorSeekBar>(R.id.seekbarHome).progress = 8
        // A 200 ms period gives 2 or 3 toggles in 500 ms, depending on phase; 1 to 4 leaves slack.
        assertTrue("toggles every 200 ms at 8", torchChanges(500) in 1..4)
        click(R.id.framePower)
    }

    @Test
    fun volumeClicksMuteAndUnmuteTheStreams() {
        start()
        val audio = activity.getSystemService(AudioManager::class.java)
        val streams = intArrayOf(AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM)
        click(R.id.frameVolume)
        // One click mutes all five streams at once and swaps the icon to the off drawable.
        assertTrue(streams.all { audio.isStreamMute(it) })
        assertEquals(R.drawable.ic_volume_off, imageRes(R.id.btnVolume))

        click(R.id.frameVolume)
        assertTrue(streams.none { audio.isStreamMute(it) })
        assertEquals(R.drawable.ic_volume_on, imageRes(R.id.btnVolume))
    }

    @Test
    fun shareSendsTheStoreLink() {
        start()
        click(R.id.frameShare)
        // nextStartedActivity takes the recorded intent, which is the chooser that the share click
        // started.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        // Only the package id inside the message is checked, not the rest of the text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.privifen.flashlight"))
    }

    @Test
    fun rateDialogAnimatesOpensStorePageAndShowsAgain() {
        start()
        click(R.id.frameRateStar)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Advances looper time only, so the dialog's delayed work runs without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(5f, dialog.findViewById<RatingBar>(R.id.ratingBarStar).rating)
        assertNotNull(dialog.findViewById<ImageView>(R.id.ivHand).animation)

        // Tapping the open-app row must both dismiss the dialog and launch the store page.
        dialog.findViewById<View>(R.id.llOpenMyApp).performClick()
        assertFalse(dialog.isShowing)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.privifen.flashlight", store.dataString)

        click(R.id.frameRateStar)
        // A second click shows the same dialog object again instead of building a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(dialog.isShowing)
        // A back key press alone must dismiss it.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun brightnessAppliesWhenTouchEndsAndBackReturnsHome() {
        start()
        click(R.id.frameBrightness)
        assertEquals(View.GONE, view<View>(R.id.layoutHome).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutBrightness).visibility)

        val seekBar = view<IndicatorSeekBar>(R.id.seekbarBrightness)
        // Moving the bar applies nothing yet: the window keeps -1, which leaves the brightness to
        // the system.
        seekBar.progress = 7
        assertEquals(-1f, activity.window.attributes.screenBrightness)
        // Only the end of the touch applies the level; progress 7 becomes 0.7.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(0.7f, activity.window.attributes.screenBrightness, 0.001f)

        click(R.id.ivBackHome)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutHome).visibility)
        assertEquals(View.GONE, view<View>(R.id.layoutBrightness).visibility)
    }

    @Test
    fun backOnBrightnessReturnsHomeAndOnHomeLeavesAfterTheCachedAd() {
        start()
        click(R.id.frameBrightness)
        // Back from the brightness screen goes home and keeps the activity open.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, view<View>(R.id.layoutHome).visibility)
        assertFalse(activity.isFinishing)

        // the first counted click asked for an interstitial, which is cached now
        assertNotNull(AdManager.getInterstitialAd())
        // Back on home shows the cached ad first; its show and close are posted, so isFinishing
        // turns true only once idle runs them.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun compassNeedleTurnsWithAzimuthFromResumeToStop() {
        // Both sensors are added before start, so the compass can find and register them.
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        start()
        val needle = view<ImageView>(R.id.needle)
        assertEquals(View.VISIBLE, needle.visibility)

        // north along the device's y axis, then along its x axis, then against it
        sendReadings(0f, 30f, -40f)
        // North along y means the top of the device points north: azimuth 0, rotation 0.
        assertEquals(0f, needle.rotation, 0.5f)
        sendReadings(30f, 0f, -40f)
        // North along +x is to the right of the top, so the top faces west. getOrientation gives
        // -90°, the compass maps it to (-90 + 360) % 360 = 270, and the needle turns to -270.
        assertEquals(-270f, needle.rotation, 0.5f)
        sendReadings(-30f, 0f, -40f)
        // North along -x means the top faces east: azimuth 90, rotation -90.
        assertEquals(-90f, needle.rotation, 0.5f)

        // After an extra pause and resume, stopping must leave no sensor listener, so registering
        // and unregistering stay balanced across the cycle.
        controller.pause().resume().pause().stop()
        assertTrue(shadowOf(activity.getSystemService(SensorManager::class.java)).listeners.isEmpty())
    }

    @Test
    fun needleHiddenWithoutMagneticSensor() {
        start()
        // No sensors were added to the shadow in this test, so no magnetic sensor is found and the
        // needle is hidden.
        assertEquals(View.INVISIBLE, view<View>(R.id.needle).visibility)
    }

    @Test
    fun interstitialOnFirstCountedClickAndEveryFourthAfter() {
        start()
        click(R.id.frameVolume)
        val first = AdManager.getInterstitialAd()
        assertNotNull("none was cached, so one is asked for", first)
        // Counted clicks two to four fall between ads.
        repeat(3) {
            click(R.id.frameVolume)
            assertSame(first, AdManager.getInterstitialAd())
        }
        // the fifth click shows the cached ad, and its closing loads the next
        click(R.id.frameVolume)
        // The idle in click runs the posted close and then the load it starts, so a new ad is
        // already cached.
        assertNotSame(first, AdManager.getInterstitialAd())
        assertNotNull(AdManager.getInterstitialAd())
    }

    @Test
    fun secondClickWithin500msOfTheLastCountedOneIsIgnored() {
        start()
        // This first click counts and mutes. Later gaps are measured from it, because ignored
        // clicks do not move the debounce timestamp.
        click(R.id.frameVolume)
        click(R.id.frameVolume, afterMillis = 300)
        assertTrue("ignored at 300 ms", activity.isMuteVolume)
        // 300 + 199 = 499 ms since the counted click, one short of 500.
        click(R.id.frameVolume, afterMillis = 199)
        assertTrue("ignored at 499 ms", activity.isMuteVolume)
        // 499 + 1 = 500 meets the >= check, so this click counts and unmutes.
        click(R.id.frameVolume, afterMillis = 1)
        assertFalse("counted at 500 ms from the last counted click", activity.isMuteVolume)
    }
}
