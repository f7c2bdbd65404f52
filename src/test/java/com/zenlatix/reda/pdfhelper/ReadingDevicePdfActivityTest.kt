/*
 * Robolectric tests of ReadingDevicePdfActivity on a nine-page book. open() passes the book as the
 * "pdf" extra and, when pages are given, their indexes as "pages". Those indexes put the reader in
 * favorites mode, where the PDF view loads only those file pages, and open() then waits until the
 * favorite menu item is visible. The tests cover favorites saved to preferences, the go-to-page
 * dialog and how it leaves favorites mode, the first-page jump, and sharing a page as a PNG. They
 * also cover the zoom bounds, settings applied on return, keeping the page across a pause, and the
 * menu.
 */
package com.zenlatix.reda.pdfhelper

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.github.barteksc.pdfviewer.PDFView
import com.zenlatix.reda.pdfhelper.constants.FavoriteKeys
import com.zenlatix.reda.pdfhelper.constants.SettingsKeys
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.views.activities.ReadingDevicePdfActivity
import com.zenlatix.reda.pdfhelper.views.activities.SettingsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReadingDevicePdfActivityTest {

    /**
     * JUnit makes a new instance for each test, so the book is written again before every test.
     */
    private val book = writePdf(File(Environment.getExternalStorageDirectory(), "Books/novel.pdf"), 9)
    private val pageKey = book.path + FavoriteKeys.PAGE_INDEX.key

    private fun open(vararg pages: String): ActivityController<ReadingDevicePdfActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReadingDevicePdfActivity::class.java)
            .putExtra("pdf", DeviceFile(book.name, book.path))
        if (pages.isNotEmpty()) intent.putExtra("pages", arrayOf(*pages))
        val controller = Robolectric.buildActivity(ReadingDevicePdfActivity::class.java, intent).setup()
        // favoriteItem is null until the menu exists, hence the safe call compared with true.
        waitUntil { controller.get().favoriteItem?.isVisible == true }
        return controller
    }

    private fun pdfView(activity: ReadingDevicePdfActivity) = activity.findViewById<PDFView>(R.id.pdfView)

    private fun isMarked(activity: ReadingDevicePdfActivity): Boolean {
        val icon = shadowOf(activity.favoriteItem!!.icon).createdFromResId
        // The icon must be one of the two favorite drawables, and the filled one means the current
        // page is marked.
        assertTrue(icon == R.drawable.baseline_favorite_white_48 || icon == R.drawable.outline_favorite_border_white_48dp)
        return icon == R.drawable.baseline_favorite_white_48
    }

    private fun goToPage(activity: ReadingDevicePdfActivity, number: String) {
        shadowOf(activity).clickMenuItem(R.id.goToSpecificPage)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.pageNumber)!!.setText(number)
        dialog.findViewById<View>(R.id.goTo)!!.performClick()
        waitUntil { true }
    }

    @Test
    fun opensAtTheFirstPageWithTheBooksName() {
        val activity = open().get()
        assertEquals("novel", activity.supportActionBar!!.title)
        assertEquals(0, pdfView(activity).currentPage)
        assertEquals(9, pdfView(activity).pageCount)
        assertFalse(isMarked(activity))
    }

    @Test
    fun marksAndUnmarksThePageAsFavorite() {
        val activity = open().get()
        shadowOf(activity).clickMenuItem(R.id.favorite)
        assertTrue(isMarked(activity))
        // Marking page 0 stores the book path in the book set and "0" in the book's page set.
        assertEquals(setOf(book.path), preferences().getStringSet(FavoriteKeys.BOOKS_KEY.key, null))
        assertEquals(setOf("0"), preferences().getStringSet(pageKey, null))

        shadowOf(activity).clickMenuItem(R.id.favorite)
        assertFalse(isMarked(activity))
        // Unmarking the only favorite page leaves the book set empty and removes the page set
        // entirely.
        assertEquals(emptySet<String>(), preferences().getStringSet(FavoriteKeys.BOOKS_KEY.key, null))
        assertNull(preferences().getStringSet(pageKey, null))

        // A page marked later does not bring the unmarked one back.
        goToPage(activity, "3")
        shadowOf(activity).clickMenuItem(R.id.favorite)
        // Page 3 in the dialog is index 2, and only that index is stored, so the earlier "0" stays
        // gone.
        assertEquals(setOf("2"), preferences().getStringSet(pageKey, null))
    }

    @Test
    fun favoritesModeMapsPositionsToTheFilesPages() {
        preferences().edit().putStringSet(FavoriteKeys.BOOKS_KEY.key, setOf(book.path))
            .putStringSet(pageKey, setOf("2", "7")).commit()
        val activity = open("2", "7").get()
        assertEquals(0, pdfView(activity).currentPage)
        // In favorites mode the view loads only file pages 2 and 7, so position 0 is file page 2,
        // which is why the page shows as marked.
        assertEquals(intArrayOf(2, 7).toList(), pdfView(activity).configurator!!.pages.toList())
        assertTrue(isMarked(activity))

        shadowOf(activity).clickMenuItem(R.id.favorite)
        // Unmarking removes "2", the file page under position 0, not the position number itself.
        assertEquals(setOf("7"), preferences().getStringSet(pageKey, null))
    }

    @Test
    fun goToPageTakesA1BasedNumberAndLeavesFavoritesMode() {
        val activity = open("2", "7").get()
        // An empty entry is rejected with the empty-field toast, and 0 is below the 1-based range,
        // so it gets the wrong-number toast.
        goToPage(activity, "")
        assertEquals(activity.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast())
        goToPage(activity, "0")
        assertEquals(activity.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast())
        assertEquals(0, pdfView(activity).currentPage)
        assertEquals(2, pdfView(activity).configurator!!.pages.size)

        goToPage(activity, "6")
        // Page 6 becomes index 5, and the page list is cleared, so the whole document shows again.
        assertEquals(5, pdfView(activity).currentPage)
        assertEquals(0, pdfView(activity).configurator!!.pages.size)
        shadowOf(activity).clickMenuItem(R.id.favorite)
        // Back in the full document, position 5 is file page 5, so marking it stores "5".
        assertEquals(setOf("5"), preferences().getStringSet(pageKey, null))
    }

    @Test
    fun goToFirstPageInEitherMode() {
        for (pages in listOf(emptyArray(), arrayOf("2", "7"))) {
            val activity = open(*pages).get()
            // Reloading with defaultPage(1) moves off the first page, as a swipe would.
            pdfView(activity).configurator!!.defaultPage(1).load()
            waitUntil { pdfView(activity).currentPage == 1 }
            shadowOf(activity).clickMenuItem(R.id.goToFirstPage)
            waitUntil { pdfView(activity).currentPage == 0 }
            // The page list keeps its size, 0 or 2, so the jump to the first page does not change
            // the mode.
            assertEquals(pages.size, pdfView(activity).configurator!!.pages.size)
        }
    }

    @Test
    fun sharesThePageAsAPngAfterAskingForStorage() {
        val activity = open().get()
        shadowOf(activity).clickMenuItem(R.id.sharePage)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        // The first tap asks for write access with request code 1; the chooser is checked only
        // after the granted result.
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())

        shadowOf(activity).clearNextStartedActivities()
        // The permission is granted in the shadow as well as reported, so the activity's own
        // checks agree with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The chooser may start after the result is handled, hence the wait.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val image = File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), image.parentFile)
        // A PNG file begins with a signature whose bytes 1 to 3 spell PNG, so this checks the
        // format without decoding the image.
        assertTrue(image.readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
    }

    @Test
    fun aRotatedReaderAsksForStorageItself() {
        val activity = open().recreate().get()
        shadowOf(activity).clickMenuItem(R.id.sharePage)
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun zoomStepsBetween1And6() {
        preferences().edit().putBoolean(SettingsKeys.ZOOM_CONTROLS.key, true).commit()
        val activity = open().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.zoomControls).visibility)

        repeat(6) { activity.findViewById<View>(R.id.zoomIn).performClick() }
        // Six taps in end at 6 and six taps out end at 1, the two bounds named by the test.
        assertEquals(6f, pdfView(activity).zoom)
        repeat(6) { activity.findViewById<View>(R.id.zoomOut).performClick() }
        assertEquals(1f, pdfView(activity).zoom)
    }

    @Test
    fun appliesTheSettingsWhenItReturns() {
        val controller = open()
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.zoomControls).visibility)
        // With swipe vertical unset the view swipes horizontally, and the zoom controls are
        // hidden.
        assertTrue(pdfView(activity).configurator!!.swipeHorizontal)

        preferences().edit().putBoolean(SettingsKeys.ZOOM_CONTROLS.key, true)
            .putBoolean(SettingsKeys.SWIPE_VERTICAL.key, true).commit()
        // Going through stop and back to resumed applies the settings saved in the meantime,
        // without recreating the activity.
        controller.pause().stop().restart().start().resume()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.zoomControls).visibility)
        assertFalse(pdfView(activity).configurator!!.swipeHorizontal)
    }

    @Test
    fun keepsThePageAcrossAPause() {
        val controller = open()
        val pdfView = pdfView(controller.get())
        // The reader moves to another page, as a swipe does.
        pdfView.configurator!!.defaultPage(4).load()
        waitUntil { pdfView.currentPage == 4 }

        controller.pause().stop().restart().start().resume()
        waitUntil { true }
        // Page index 4 survives the lifecycle round trip instead of going back to the first page.
        assertEquals(4, pdfView.currentPage)
    }

    @Test
    fun menuOpensSettingsAndUpFinishes() {
        val activity = open().get()
        shadowOf(activity).clickMenuItem(R.id.settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
