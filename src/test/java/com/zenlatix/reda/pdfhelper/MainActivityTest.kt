/*
 * Robolectric tests of MainActivity's favorites list. storeFavorite seeds favorites straight into
 * preferences with the reader's keys: a set of book paths under BOOKS_KEY and, for each book, a
 * set of page indexes under the path followed by PAGE_INDEX. The tests check which books are
 * listed and that books whose file is gone are purged. They also cover the hint that retries, the
 * storage permission request and its answers, opening the reader or the device book list, and
 * removing a favorite by long press. Read permission is granted only in tests that call grantRead.
 */
package com.zenlatix.reda.pdfhelper

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.zenlatix.reda.pdfhelper.constants.FavoriteKeys
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.views.activities.DeviceBooksActivity
import com.zenlatix.reda.pdfhelper.views.activities.MainActivity
import com.zenlatix.reda.pdfhelper.views.activities.ReadingDevicePdfActivity
import com.zenlatix.reda.pdfhelper.views.activities.SettingsActivity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val storage = Environment.getExternalStorageDirectory()

    /**
     * This does not run before each test; the tests that skip it rely on the activity lacking read
     * access and asking for it.
     */
    private fun grantRead() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)

    private fun storeFavorite(path: String, vararg pages: String) {
        // orEmpty covers the first favorite, when no set is stored yet, and plus builds a new set,
        // so the stored instance is not changed.
        val books = preferences().getStringSet(FavoriteKeys.BOOKS_KEY.key, null).orEmpty() + path
        // commit writes at once, so an activity started afterwards reads these values.
        preferences().edit().putStringSet(FavoriteKeys.BOOKS_KEY.key, books)
            .putStringSet(path + FavoriteKeys.PAGE_INDEX.key, pages.toSet()).commit()
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Loading is over when the list shows or when the hint no longer says loading, whichever
        // result the data leads to.
        waitUntil {
            activity.findViewById<View>(R.id.favoritesOfBooks).visibility == View.VISIBLE ||
                activity.findViewById<TextView>(R.id.hint).text != activity.getString(R.string.loading)
        }
        return activity
    }

    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.favoritesOfBooks)
        list.measure(0, 0)
        // The list is laid out by hand so it creates its row views before they are read.
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun listsExistingFavoritesAndDropsGoneOnes() {
        grantRead()
        val first = writePdf(File(storage, "books/first.pdf"), 3).path
        val second = writePdf(File(storage, "second.pdf"), 4).path
        val gone = File(storage, "gone.pdf").path
        storeFavorite(first, "0", "1")
        storeFavorite(second, "0", "1", "2")
        // gone.pdf is never written, so this favorite points at a missing file.
        storeFavorite(gone, "5")

        val rows = start().let { rows(it) }

        // The pages column counts favorite pages, not the file's pages. first.pdf has 3 pages and
        // 2 favorites, so its row shows "2 pages".
        assertEquals(setOf("first" to "2 pages", "second" to "3 pages"),
            rows.map { text(it, R.id.name) to text(it, R.id.pages) }.toSet())
        // Loading also rewrites the stored book set without the missing file and deletes that
        // file's page set.
        assertEquals(setOf(first, second), preferences().getStringSet(FavoriteKeys.BOOKS_KEY.key, null))
        assertFalse(preferences().contains(gone + FavoriteKeys.PAGE_INDEX.key))
    }

    @Test
    fun noFavoritesShowsTheHintThatRetriesAndItRefreshesOnReturn() {
        grantRead()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitUntil { activity.findViewById<TextView>(R.id.hint).text != activity.getString(R.string.loading) }
        val hint = activity.findViewById<View>(R.id.noFavoritesForBooksLayout)
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(activity.getString(R.string.no_favorites_found), activity.findViewById<TextView>(R.id.hint).text)

        storeFavorite(writePdf(File(storage, "later.pdf"), 1).path, "0")
        // Tapping the hint layout loads the favorites again.
        hint.performClick()
        waitUntil { rows(activity).size == 1 }
        assertEquals(View.GONE, hint.visibility)

        storeFavorite(writePdf(File(storage, "another.pdf"), 1).path, "0")
        // Cycling the lifecycle back to resumed reloads the list on return, and the reload finds
        // the second favorite.
        controller.pause().stop().restart().start().resume()
        waitUntil { rows(activity).size == 2 }
    }

    @Test
    fun asksForStorageAndLoadsOnGrantOrShowsTheHintOnDenial() {
        storeFavorite(writePdf(File(storage, "book.pdf"), 1).path, "0")
        // There is no grantRead here, so setup ends with a permission request instead of a load.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), request.requestedPermissions)

        // A denial shows the no-favorites hint even though a favorite is stored.
        activity.onRequestPermissionsResult(1, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.no_favorites_found), activity.findViewById<TextView>(R.id.hint).text)

        // The permission is granted in the shadow before the result is reported, so any check the
        // activity makes afterwards agrees with that result.
        grantRead()
        activity.onRequestPermissionsResult(1, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { rows(activity).size == 1 }
    }

    @Test
    fun openBookOpensDeviceBooksOnceGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This drops whatever setup started, so the next assertion sees only what the click
        // starts.
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<View>(R.id.openBook).performClick()
        // Without read access the click starts nothing and asks for the permission instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)

        grantRead()
        activity.findViewById<View>(R.id.openBook).performClick()
        assertEquals(DeviceBooksActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRotatedScreenAsksForStorageItself() {
        // recreate() rebuilds the activity as a rotation does, and the new instance asks for
        // storage with request code 1.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun tappingAFavoriteOpensTheReaderWithItsPages() {
        grantRead()
        val path = writePdf(File(storage, "book.pdf"), 3).path
        storeFavorite(path, "2")
        val activity = start()
        rows(activity)[0].performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReadingDevicePdfActivity::class.java.name, intent.component!!.className)
        assertEquals(DeviceFile("book.pdf", path), intent.getParcelableExtra<DeviceFile>("pdf"))
        // The reader gets the favorite pages as a string array under "pages", next to the file
        // under "pdf".
        assertArrayEquals(arrayOf("2"), intent.getStringArrayExtra("pages"))
    }

    @Test
    fun longPressRemovesAFavoriteOnlyOnRemove() {
        grantRead()
        val path = writePdf(File(storage, "book.pdf"), 3).path
        storeFavorite(path, "1")
        val activity = start()

        rows(activity)[0].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(path), preferences().getStringSet(FavoriteKeys.BOOKS_KEY.key, null))

        rows(activity)[0].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Removing the last favorite leaves an empty book set stored rather than a missing key,
        // while the book's page set is deleted.
        assertEquals(emptySet<String>(), preferences().getStringSet(FavoriteKeys.BOOKS_KEY.key, null))
        assertFalse(preferences().contains(path + FavoriteKeys.PAGE_INDEX.key))
        // The adapter is emptied and the hint comes back with the no-favorites text.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.favoritesOfBooks).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noFavoritesForBooksLayout).visibility)
        assertEquals(activity.getString(R.string.no_favorites_found), activity.findViewById<TextView>(R.id.hint).text)
    }

    @Test
    fun settingsItemOpensSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
