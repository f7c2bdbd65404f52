/*
 * Draws a view into an ARGB bitmap, writes it as a PNG into the public Pictures folder and returns
 * the new file's path.
 */
package com.zenlatix.reda.pdfhelper.utilities.managers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View

import java.io.File
import java.io.FileOutputStream

class ScreenShotManager(activity: Activity, private val view: View) : ScreenShotManagerInterface {

    override fun saveScreenShotToGeneralPicturesPath(): String? {
        // The view must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))

        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        directory.mkdirs()
        // A millisecond timestamp gives each picture its own file name.
        val file = File(directory, "page_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
