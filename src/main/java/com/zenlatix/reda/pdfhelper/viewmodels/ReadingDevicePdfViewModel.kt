/*
 * Drives the PDF reading screen: it shares the current page as a screenshot, records and removes
 * favorite pages per book, and exposes the reading settings. Favorites are kept as two kinds of
 * string set through the shared-preferences manager. One set, under the books key, holds the
 * directory of each favorited file. Each book also has its own set, under its directory joined to
 * the page-index key, holding page numbers as strings. The screen observes the three LiveData
 * fields for its message, the saved image path and the favorite flag.
 */
package com.zenlatix.reda.pdfhelper.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.constants.FavoriteKeys
import com.zenlatix.reda.pdfhelper.constants.SettingsKeys
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManagerInterface
import com.zenlatix.reda.pdfhelper.utilities.managers.ScreenShotManagerInterface
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManagerInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReadingDevicePdfViewModel(
    var runtimePermissionsManager: RuntimePermissionsManagerInterface,
    var screenShotManager: ScreenShotManagerInterface,
    private val sharedPreferencesManager: SharedPreferencesManagerInterface
): ViewModel() {

    /**
     * Holds a string resource id for the screen to show; in this class only the loading message is
     * posted to it.
     */
    val stringIdMessage: MutableLiveData<Int> = MutableLiveData()
    val imagePath: MutableLiveData<String> = MutableLiveData()
    /**
     * Becomes true after a page is saved, and false after a page is removed or when the checked
     * page is not stored.
     */
    val pageMarkedAsFavorite: MutableLiveData<Boolean> = MutableLiveData()

    fun sharePage() {

        // Without storage write permission no screenshot is taken; the permission dialog is shown
        // instead, and the caller must call again once permission is granted.
        if (runtimePermissionsManager.isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            stringIdMessage.value = R.string.loading

            // The screenshot is saved off the main thread, and the path is then posted on Main
            // because LiveData's value setter must be called from the main thread.
            CoroutineScope(Dispatchers.IO).launch {

                val path = screenShotManager.saveScreenShotToGeneralPicturesPath()

                withContext(Dispatchers.Main) {
                    imagePath.value = path
                }

            }
        } else {
            runtimePermissionsManager.showRequestPermissionsDialog(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }

    }

    /**
     * The book is recorded before its page, so after this call the book's directory is in the
     * books set. Page 3 of a book in "docs/a.pdf" is stored as "3" under "docs/a.pdf" followed by
     * the page-index key; saving the same page again leaves the set unchanged.
     */
    fun savePageAsFavoriteForBook(deviceFile: DeviceFile, pageIndex: Int) {

        saveBook(deviceFile)

        val set = sharedPreferencesManager.getStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key)

        if (set == null) {
            val newSet = mutableSetOf<String>()
            savePagesToSharedPreferences(newSet, deviceFile, pageIndex)
        } else {
            savePagesToSharedPreferences(set, deviceFile, pageIndex)
        }

        pageMarkedAsFavorite.value = true
    }

    private fun saveBook(deviceFile: DeviceFile) {
        //Store this file book to favorite
        val set = sharedPreferencesManager.getStringSet(FavoriteKeys.BOOKS_KEY.key)
        if (set != null) {
            saveBooksToSharedPreferences(set, deviceFile)
        } else {
            val newSet = mutableSetOf<String>()
            saveBooksToSharedPreferences(newSet, deviceFile)
        }
    }

    /**
     * Throws if the file's directory is null. The key is first written as null, and then the
     * updated set is written back.
     */
    private fun saveBooksToSharedPreferences(set: MutableSet<String>?, deviceFile: DeviceFile) {
        sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, null)
        set?.add(deviceFile.directory!!)
        sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, set)
    }


    private fun savePagesToSharedPreferences(set: MutableSet<String>?, deviceFile: DeviceFile, pageIndex: Int) {
        //Store pages into Set if the page already exist we will not add it

        sharedPreferencesManager.putStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key, null)
        set?.add(pageIndex.toString())
        sharedPreferencesManager.putStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key, set)
    }

    fun unSavePageFromFavoriteForBook(deviceFile: DeviceFile, pageIndex: Int) {

        //Checking if pages list still has an element or not, if it has one then save it if not then delete the book from shared memory
        val set = sharedPreferencesManager.getStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key)
        // If nothing was stored for this book, set is null and the size check is not 0, so the
        // else branch runs and writes null under the page key.
        set?.remove(pageIndex.toString())

        // When the last favorite page goes, the book leaves the books set and its page set is
        // cleared.
        if (set?.size == 0) {

            sharedPreferencesManager.putStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key, null)

            // Removing a directory that is not in the books set leaves the set unchanged.
            val bookSet = sharedPreferencesManager.getStringSet(FavoriteKeys.BOOKS_KEY.key)
            bookSet?.remove(deviceFile.directory)

            sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, null)
            sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, bookSet)

        } else {
            sharedPreferencesManager.putStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key,null)
            sharedPreferencesManager.putStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key, set)
        }

        // Sent as false even when the page was never stored.
        pageMarkedAsFavorite.value = false
    }

    /**
     * Compares the string form, so page index 3 matches only a stored "3"; a book with no stored
     * set reads as not favorite.
     */
    fun checkIfCurrentPageIsFavoriteOrNot(deviceFile: DeviceFile, pageIndex: Int) {
        val set = sharedPreferencesManager.getStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key)

        if(set != null) {

            //Check if the current page index in the set
            if(set.contains(pageIndex.toString())) {
                pageMarkedAsFavorite.value = true
            } else {
                pageMarkedAsFavorite.value = false
            }
        } else {
            pageMarkedAsFavorite.value = false
        }
    }


    /**
     * A setting that was never saved reads as false.
     */
    val swipePageByPageSettings: Boolean? get() {
        return sharedPreferencesManager.getBoolean(SettingsKeys.SWIPE_PAGE_BY_PAGE.key)
    }


    /**
     * Each of these getters reads the stored value on every access with no caching, so a change
     * made on the settings screen shows up on the next read.
     */
    val showZoomControlsSettings: Boolean? get() {
        return sharedPreferencesManager.getBoolean(SettingsKeys.ZOOM_CONTROLS.key)
    }

    val swipeVerticalSettings: Boolean? get() {
        return sharedPreferencesManager.getBoolean(SettingsKeys.SWIPE_VERTICAL.key)
    }

    val enableDoubleTapSettings: Boolean? get() {
        return sharedPreferencesManager.getBoolean(SettingsKeys.DOUBLE_TAP.key)
    }


}
