package com.zenlatix.reda.pdfhelper

import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration

/** Writes a file with [pages] page objects, as the PDF view counts them. */
fun writePdf(file: File, pages: Int): File {
    file.parentFile!!.mkdirs()
    file.writeText("%PDF-1.4\n" + (1..pages).joinToString("") { "$it 0 obj << /Type /Page >> endobj\n" })
    return file
}

fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/** Runs the main thread until [condition] holds, while background work posts back to it. */
fun waitUntil(condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
