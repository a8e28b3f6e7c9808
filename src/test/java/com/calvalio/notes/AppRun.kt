/*
 * Starts MainActivity under Robolectric with the notes.api property set to a local
 * NotesApiServer's URL, prints the screen's texts, then closes the server.
 */
package com.calvalio.notes

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import stubs.NotesApiServer

/** The start (README): prints the main screen, run against the stand-in server. Not a test. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun start() = NotesApiServer().use {
        System.setProperty("notes.api", it.url)
        Robolectric.setupActivity(MainActivity::class.java).shown().forEach(::println)
    }
}
