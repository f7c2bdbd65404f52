/*
 * Robolectric tests of DeviceBooksActivity. PDFs written under external storage must appear as
 * rows, and a scan that finds none shows the empty layout. Pull-to-refresh scans again, a tap
 * starts the reader with the file as a parcelable extra, a recreated screen asks for storage on
 * its own, and the up arrow finishes. start() waits for the loading view to disappear, and rows()
 * forces layout so the row texts can be read.
 */
package com.zenlatix.reda.pdfhelper

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Environment
import android.os.Parcel
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.views.activities.DeviceBooksActivity
import com.zenlatix.reda.pdfhelper.views.activities.ReadingDevicePdfActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceBooksActivityTest {

    private val storage = Environment.getExternalStorageDirectory()

    /**
     * Granted before every test so the scan runs without a permission dialog; the rotation test
     * revokes it itself.
     */
    @Before
    fun grantRead() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)

    private fun start(): DeviceBooksActivity {
        val activity = Robolectric.buildActivity(DeviceBooksActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.loading).visibility == View.GONE }
        return activity
    }

    private fun rows(activity: DeviceBooksActivity): List<Pair<String, String>> {
        val list = activity.findViewById<RecyclerView>(R.id.availableBooks)
        // Measuring and laying out the list by hand makes it bind its rows. Only rows that fit the
        // 480 by 800 area become children, which is enough for these few files.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.book_name).text.toString() to it.findViewById<TextView>(R.id.its_dir).text.toString()
        }
    }

    @Test
    fun listsThePdfsOfEveryStorage() {
        val first = writePdf(File(storage, "Download/first.pdf"), 1)
        val second = writePdf(File(storage, "Books/deep/second.pdf"), 2)
        // A .txt file must not be listed, so three rows are expected, not four.
        writePdf(File(storage, "Books/notes.txt"), 1)
        // Robolectric's app folder lies on a second storage, whose root the scan walks too.
        val own = writePdf(File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "own.pdf"), 1)

        val rows = rows(start())
        assertEquals(3, rows.size)
        // The row shows the name without its extension, so first.pdf appears as "first" next to
        // its full path. The rows are compared as sets because the scan order is not checked.
        assertEquals(setOf("first" to first.path, "second" to second.path, "own" to own.path), rows.toSet())
    }

    @Test
    fun noPdfShowsTheNoBooksLayout() {
        writePdf(File(storage, "notes.txt"), 1)
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noAvailableBooksLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.availableBooks).visibility)
    }

    @Test
    fun pullToRefreshScansAgain() {
        writePdf(File(storage, "first.pdf"), 1)
        val activity = start()
        val added = writePdf(File(storage, "added.pdf"), 1)

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Reflection reaches the private listener field so onRefresh can be fired the way a pull
        // gesture fires it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // isRefreshing is already true when onRefresh returns, so the new scan completes
        // afterwards, and the indicator is off again once both rows are shown.
        assertTrue(refresh.isRefreshing)

        waitUntil { rows(activity).size == 2 }
        assertTrue(rows(activity).contains("added" to added.path))
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun tappingABookOpensTheReader() {
        val book = writePdf(File(storage, "book.pdf"), 1)
        val activity = start()
        // Called only for its layout side effect, so that child 0 exists to be clicked.
        rows(activity)
        activity.findViewById<RecyclerView>(R.id.availableBooks).getChildAt(0).performClick()

        // Android hands the intent over as a parcel.
        val parcel = Parcel.obtain()
        shadowOf(activity).nextStartedActivity.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Reading the intent back from a parcel sends DeviceFile through its Parcelable code. The
        // extras class loader must be set so the app's class can be rebuilt.
        val intent = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(DeviceFile::class.java.classLoader) }
        assertEquals(ReadingDevicePdfActivity::class.java.name, intent.component!!.className)
        // The extra keeps the full file name, book.pdf, unlike the row title.
        assertEquals(DeviceFile("book.pdf", book.path), intent.getParcelableExtra<DeviceFile>("pdf"))
    }

    @Test
    fun aRotatedScreenAsksForStorageItself() {
        val controller = Robolectric.buildActivity(DeviceBooksActivity::class.java).setup()
        // The permission is denied only after the first instance was set up with it granted, so
        // the request checked next comes from the recreated instance.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE)
        assertEquals(1, shadowOf(controller.recreate().get()).lastRequestedPermission.requestCode)
    }

    @Test
    fun upArrowFinishes() {
        val activity = start()
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
