/*
 * Runs a foreground service that records from the microphone and uploads each recording, with the
 * whole cycle controlled from its own notification. Start intents promote the service with the
 * microphone foreground type. Each tap on the notification button sends a toggle intent, which
 * either starts a MediaRecorder writing an AAC/MPEG-4 file to the cache directory or stops it and
 * hands that file to Uploader on a background thread. The isRecording flag is the shared state:
 * toggle reads it to pick a branch, and buildNotification reads it to pick the button icon and
 * background, so it is set before each update. The stop action releases the recorder and removes
 * the notification.
 */
package com.calvalio.notes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import java.io.File

/**
 * Graba audio desde un foreground service controlado por la notificación
 * persistente. Al terminar, sube la grabación y reproduce la respuesta.
 */
class RecorderService : Service() {

    /**
     * Set only after a successful prepare and start, and cleared by stopRecorder, which treats
     * null as nothing to release.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    private var isRecording = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before promote posts to CHANNEL_ID, and onCreate runs before
        // the first onStartCommand.
        createChannel()
    }

    /**
     * START_NOT_STICKY: si el sistema mata el servicio, Android no lo revive.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action falls through to the same promote call as
        // ACTION_START.
        when (intent?.action) {
            // Passing the current state means a repeated start keeps the recording label while a
            // recording is running.
            ACTION_START -> promote(statusText(isRecording))
            ACTION_TOGGLE -> toggle()
            ACTION_STOP -> stopEverything()
            else -> promote(statusText(isRecording))
        }
        return START_NOT_STICKY
    }

    // --- Grabación ------------------------------------------------------

    private fun toggle() {
        // Each toggle intent flips between the two branches, so consecutive taps alternate start,
        // stop and upload, start again.
        if (isRecording) stopAndUpload() else startRecording()
    }

    private fun startRecording() {
        // The millisecond timestamp gives each recording its own name in the form
        // rec_<millis>.m4a.
        val file = File(cacheDir, "rec_${System.currentTimeMillis()}.m4a")
        recorder = buildRecorder().apply {
            // MediaRecorder expects the source, then the output format, then the encoder and
            // output file, all before prepare.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            try {
                prepare()
                start()
            } catch (e: Exception) {
                // A busy or refused microphone throws; stay ready.
                release()
                // This return exits startRecording itself, not just the apply block, so recorder,
                // outputFile and isRecording keep their old values and the notification is not
                // changed.
                return
            }
        }
        outputFile = file
        isRecording = true
        // The flag is set first so buildNotification draws the stop icon and stop background.
        update(statusText(isRecording = true))
    }

    private fun stopAndUpload() {
        // The file reference is captured before the recorder is stopped so it can be uploaded.
        val file = outputFile
        stopRecorder()
        // Cleared before the thinking text is shown, so the button shows the record icon while the
        // upload runs.
        isRecording = false
        update(getString(R.string.thinking))

        // This is the case where no recording has ever started successfully, so there is nothing
        // to upload.
        if (file == null) {
            update(statusText(isRecording = false))
            return
        }

        // The network call blocks, so it runs off the main thread, and notification updates are
        // posted from this worker thread.
        Thread {
            val result = Uploader.uploadNote(applicationContext, file)
            // The cached file is deleted whether or not the upload succeeded.
            file.delete()

            // On failure, the failure text stays in the notification until the next update.
            if (result == null) {
                update(getString(R.string.upload_failed))
            } else {
                // Mostrar la respuesta; si viene vacía, caer al texto de nota guardada.
                update(result.reply.ifBlank { resultText(result.title) })
                result.audioBase64?.let { Player.play(applicationContext, it) }
                // This reads the live flag, so if a new recording started during the upload the
                // notification shows recording.
                update(statusText(isRecording))
            }
        }.start()
    }

    private fun stopRecorder() {
        val r = recorder ?: return
        try {
            r.stop()
        } catch (e: RuntimeException) {
            // stop() tira si no se grabó nada válido; se ignora.
        }
        // Release runs even when stop threw, and clearing the field lets the next start build a
        // fresh recorder.
        r.release()
        recorder = null
    }

    private fun stopEverything() {
        if (isRecording) stopRecorder()
        isRecording = false
        // Removes the notification together with the foreground state, before the service stops
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildRecorder(): MediaRecorder {
        // From Android S the context constructor is used, and the no-argument constructor covers
        // older versions.
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
    }

    // --- Textos y notificación -----------------------------------------

    private fun statusText(isRecording: Boolean): String =
        getString(if (isRecording) R.string.recording else R.string.ready)

    private fun resultText(title: String): String =
        getString(R.string.note_saved, title)

    private fun promote(text: String) {
        val notification = buildNotification(text)
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    private fun update(text: String) {
        // Notifying with the same id replaces the foreground notification in place, and
        // setOnlyAlertOnce keeps it from alerting again.
        notificationManager().notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // The views are rebuilt on every call, so the icon and background match isRecording at
        // that moment.
        val remoteViews = RemoteViews(packageName, R.layout.notif_recorder).apply {
            setTextViewText(R.id.notif_status, text)
            setImageViewResource(
                R.id.notif_toggle,
                if (isRecording) R.drawable.ic_stop else R.drawable.ic_record,
            )
            // Fondo del botón según el modo: parar o grabar.
            setInt(
                R.id.notif_toggle,
                "setBackgroundResource",
                if (isRecording) R.drawable.bg_stop_button else R.drawable.bg_record_button,
            )
            setOnClickPendingIntent(R.id.notif_toggle, togglePendingIntent())
        }

        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            // Plantilla del sistema con nuestras views como contenido.
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setContentIntent(openAppIntent())
            .build()
    }

    private fun togglePendingIntent(): PendingIntent {
        val intent = Intent(this, RecorderService::class.java).setAction(ACTION_TOGGLE)
        // Request code 1 keeps this intent apart from the open-app intent, which uses 0.
        return PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createChannel() {
        // Borrar el canal viejo; el nuevo va sin sonido.
        notificationManager().deleteNotificationChannel("notes-recorder")
        // Default importance with the sound cleared shows the notification without playing a
        // sound.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
            // Canal sin sonido.
            setSound(null, null)
        }
        notificationManager().createNotificationChannel(channel)
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ACTION_START  = "com.example.notes.START"
        const val ACTION_TOGGLE = "com.example.notes.TOGGLE"
        const val ACTION_STOP   = "com.example.notes.STOP"

        /**
         * Shared by promote and update, so each update replaces the foreground notification
         * instead of adding another.
         */
        private const val NOTIFICATION_ID = 1
        // Canal nuevo: reemplaza al anterior, que se borra en createChannel().
        private const val CHANNEL_ID = "notes-recorder-v2"
    }
}
