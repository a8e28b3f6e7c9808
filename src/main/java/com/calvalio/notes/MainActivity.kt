/*
 * Builds the single screen in code: a status line, a sign-in/sign-out button, buttons to start and
 * stop the recorder service, and a hidden notice with a settings button for refused permissions.
 * Starting the recorder asks for permissions first, and onRequestPermissionsResult starts the
 * service only when all of them were granted. The sign-in redirect relaunches this activity with
 * its URI as data, which onCreate hands to Auth before drawing the account state.
 */
package com.calvalio.notes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Pantalla principal: sesión, y arrancar o parar la grabadora. */
class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var account: Button
    private lateinit var notice: TextView
    private lateinit var openSettings: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sign-in page's redirect.
        intent.data?.let { Auth.handleRedirect(this, it) }
        status = TextView(this)
        account = button(R.string.login) {
            // signIn only opens the browser, so the labels stay signed out until the redirect
            // relaunches the screen; signing out shows the change at once.
            if (Auth.isSignedIn(this)) Auth.signOut(this) else Auth.signIn(this)
            showAccount()
        }
        notice = TextView(this)
        openSettings = button(R.string.open_settings) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        openSettings.visibility = View.GONE
        // Below API 33 (TIRAMISU) takeIf gives null and listOfNotNull drops it, so only the
        // microphone is asked for.
        val permissions = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU })
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(account)
            addView(button(R.string.start_recorder) { requestPermissions(permissions.toTypedArray(), 0) })
            addView(button(R.string.stop_recorder) { startService(recorderIntent(RecorderService.ACTION_STOP)) })
            addView(notice)
            addView(openSettings)
        })
        showAccount()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) return // request cancelled
        // Pairs each permission with its result by index. Example: results [-1, 0] for
        // [RECORD_AUDIO, POST_NOTIFICATIONS] leave [RECORD_AUDIO], so the notice reads mic_needed;
        // the microphone message wins when both are refused.
        val refused = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
        if (refused.isEmpty()) startForegroundService(recorderIntent(RecorderService.ACTION_START))
        notice.text = if (refused.isEmpty()) "" else getString(if (Manifest.permission.RECORD_AUDIO in refused) R.string.mic_needed else R.string.notif_needed)
        openSettings.visibility = if (refused.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun recorderIntent(action: String) = Intent(this, RecorderService::class.java).setAction(action)

    private fun showAccount() {
        val signedIn = Auth.isSignedIn(this)
        status.setText(if (signedIn) R.string.signed_in else R.string.signed_out)
        account.setText(if (signedIn) R.string.logout else R.string.login)
    }

    private fun button(text: Int, onClick: () -> Unit) = Button(this).apply {
        setText(text)
        setOnClickListener { onClick() }
    }
}
