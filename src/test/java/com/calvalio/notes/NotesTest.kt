/*
 * Drives the app under Robolectric against a local NotesApiServer, with shadows standing in for
 * the microphone and logging each notification's text. Tests tap the activity's buttons and the
 * recorder notification's toggle, then hand the service each intent it was started with.
 * recordNote plays a whole note through: two toggle taps, then polling the logged statuses until
 * ready or upload_failed. The globals heard, busy, mic and statuses link the shadows to the tests.
 */
package com.calvalio.notes

import android.Manifest.permission.*
import android.app.*
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.*
import java.io.File
import java.net.*
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import stubs.NotesApiServer

/** The texts that the activity shows, in order. */
fun Activity.shown(): List<String> {
    // Button extends TextView, so every child of the screen's LinearLayout casts; the filter drops
    // the hidden settings button and the empty notice.
    val views = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until views.childCount).map { views.getChildAt(it) as TextView }.filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }
}

/** What the microphone hears, written to the recorder's file when it stops. */
var heard = ""
var busy = false
lateinit var mic: Microphone

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun start() { mic = this; check(!busy); super.start() }

    @Implementation
    override fun stop() = super.stop().also { File(outputPath).writeText(heard) }
}

/** The text of each notification that the app posts. */
val statuses = java.util.Vector<String>()

@Implements(NotificationManager::class)
class NotificationLog : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        statuses += notification.extras.getString(Notification.EXTRA_TEXT)!!
        super.notify(tag, id, notification)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, NotificationLog::class])
class NotesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = NotesApiServer()
    private val thinking = app.getString(R.string.thinking)
    private val ready = app.getString(R.string.ready)
    private val failed = app.getString(R.string.upload_failed)

    @Before
    fun setUp() {
        System.setProperty("notes.api", server.url)
        // Every media source reports a 30,000 ms duration and no preparation delay, so a reply
        // completes only after 30 s of the main looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun screenStartsRecorderOnceAllowedAndItsNotificationTogglesRecordingAndStopDropsIt() {
        val screen = Robolectric.setupActivity(MainActivity::class.java)
        screen.click(R.string.start_recorder)
        val asked = shadowOf(screen).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(RECORD_AUDIO, POST_NOTIFICATIONS), asked.toList())
        // -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED, in the order asked; shown()[4] is the
        // notice, after the status, the account button and the two recorder buttons.
        screen.onRequestPermissionsResult(0, asked, intArrayOf(-1, 0))
        assertEquals(app.getString(R.string.mic_needed), screen.shown()[4])
        screen.onRequestPermissionsResult(0, asked, intArrayOf(0, -1))
        assertEquals(app.getString(R.string.notif_needed), screen.shown()[4])
        screen.click(R.string.open_settings)
        assertEquals("package:com.calvalio.notes", shadowOf(app).nextStartedActivity.dataString)
        screen.onRequestPermissionsResult(0, asked, intArrayOf(0, 0))
        val service = Robolectric.buildService(RecorderService::class.java).create().deliver()
        assertViews(R.string.ready, R.drawable.ic_record, R.drawable.bg_record_button)
        busy = true
        // With busy set, the toggle makes start throw; the test then expects the recorder
        // released.
        tapToggle(service)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.state)
        busy = false
        tapToggle(service)
        assertViews(R.string.recording, R.drawable.ic_stop, R.drawable.bg_stop_button)
        posted()!!.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        screen.click(R.string.stop_recorder)
        service.deliver()
        assertNull(notification())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun signInAndOut() {
        val launched = Robolectric.setupActivity(MainActivity::class.java).shown()
        val texts = listOf(R.string.signed_out, R.string.login, R.string.start_recorder, R.string.stop_recorder)
        assertEquals(texts.map(app::getString), launched)
        val screen = signIn()
        assertEquals(listOf(R.string.signed_in, R.string.logout).map(app::getString), screen.shown().take(2))
        screen.click(R.string.logout)
        assertEquals(launched, screen.shown())
    }

    @Test
    fun noteIsSentAndItsReplyShownAndPlayed() {
        signIn()
        val start = SystemClock.uptimeMillis()
        assertEquals(listOf(thinking, "hola", ready), recordNote("hola"))
        assertTrue(SystemClock.uptimeMillis() - start >= 30_000) // after the reply's 30 s played
        // A blank reply is expected to show note_saved with the server's title; two spaces are 2
        // bytes of audio.
        val saved = app.getString(R.string.note_saved, "Nota de 2 bytes")
        assertEquals(listOf(thinking, saved, ready), recordNote("  ")) // blank reply
    }

    @Test
    fun failedUploadShowsUploadFailed() {
        assertEquals(listOf(thinking, failed), recordNote("hola")) // signed out
        signIn()
        // The JDK server matches contexts by path prefix, and none starts with /missing, hence the
        // 404.
        System.setProperty("notes.api", server.url + "/missing") // 404
        assertEquals(listOf(thinking, failed), recordNote("hola"))
        server.close()
        System.setProperty("notes.api", server.url)
        assertEquals(listOf(thinking, failed), recordNote("hola"))
    }

    @Test
    fun rejectedTokenIsRefreshedOnce() {
        signIn()
        // The stored refresh token stays valid, so the expected flow is one 401, a refresh and a
        // successful retry.
        server.revokeAccessTokens()
        assertEquals(listOf(thinking, "hola", ready), recordNote("hola"))
        // Unknown tokens with a 60 s expiry: the local token is still fresh, the server rejects
        // it, and the refresh with b is refused too, so the note fails.
        Auth.handleRedirect(app, Uri.parse("calvalio-notes://auth?access_token=a&refresh_token=b&expires_in=60"))
        assertEquals(listOf(thinking, failed), recordNote("hola"))
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    /** The notification's views, applied as the system shows them. */
    private fun notification() = posted()?.contentView?.apply(app, FrameLayout(app))

    private fun assertViews(status: Int, icon: Int, background: Int) {
        val views = notification()!!
        assertEquals(app.getString(status), views.findViewById<TextView>(R.id.notif_status)!!.text)
        val toggle = views.findViewById<ImageButton>(R.id.notif_toggle)!!
        assertEquals(icon, shadowOf(toggle.drawable).createdFromResId)
        assertEquals(background, shadowOf(toggle.background).createdFromResId)
    }

    /** Hands the service the intent that the app sent it last, as the system would. */
    private fun ServiceController<RecorderService>.deliver() = withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)

    private fun tapToggle(service: ServiceController<RecorderService>) {
        // Cleared first, so statuses hold only what this tap and its delivery post.
        statuses.clear()
        notification()!!.findViewById<View>(R.id.notif_toggle)!!.performClick()
        service.deliver()
    }

    private fun Activity.click(label: Int) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, getString(label), View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    /** Taps login, follows the sign-in page as a browser; returns the screen its redirect opens. */
    private fun signIn(): MainActivity {
        Robolectric.setupActivity(MainActivity::class.java).click(R.string.login)
        val page = URL(shadowOf(app).nextStartedActivity.dataString).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        // A new activity with that URI as data stores the tokens in onCreate, as a browser's
        // redirect would.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(null, Uri.parse(page.getHeaderField("Location")))).setup().get()
    }

    /** Records [words] with two taps on the toggle; returns the statuses from the second tap on. */
    private fun recordNote(words: String): List<String> {
        heard = words
        val service = Robolectric.buildService(RecorderService::class.java, Intent(RecorderService.ACTION_START)).create().startCommand(0, 0)
        repeat(2) { tapToggle(service) }
        // Up to 1000 polls of 10 ms, about 10 s of real time, wait for a final status.
        for (poll in 1..1000) {
            val last = statuses.last()
            if (last == ready || last == failed) break
            Thread.sleep(10)
            // The reply plays on the main looper's clock.
            if (last != thinking) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        }
        // Expects the cache directory empty, so Player's temp file must be deleted.
        assertEquals(listOf<String>(), app.cacheDir.list()!!.toList())
        return statuses.toList()
    }
}
