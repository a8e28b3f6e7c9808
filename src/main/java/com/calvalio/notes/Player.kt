/*
 * Decodes a base64 reply into a temp file in the cache directory, plays it with MediaPlayer and
 * blocks the caller on a latch until playback completes or fails.
 */
package com.calvalio.notes

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import java.io.File
import java.util.concurrent.CountDownLatch

/** Reproduce el audio de la respuesta y vuelve cuando termina. */
object Player {

    fun play(context: Context, audioBase64: String) {
        val file = File.createTempFile("reply", ".m4a", context.cacheDir)
        val player = MediaPlayer()
        val ended = CountDownLatch(1)
        try {
            file.writeBytes(Base64.decode(audioBase64, Base64.DEFAULT))
            player.setOnCompletionListener { ended.countDown() }
            player.setOnErrorListener { _, _, _ -> ended.countDown(); true }
            player.setDataSource(file.absolutePath)
            player.prepare()
            player.start()
            ended.await()
        } finally {
            player.release()
            // Runs even if decoding or prepare throws, so no temp file stays in the cache.
            file.delete()
        }
    }
}
