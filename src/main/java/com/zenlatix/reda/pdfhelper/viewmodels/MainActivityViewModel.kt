/*
 * Builds the list of favorite books and their favorite pages from the shared-preferences manager
 * and publishes it through LiveData, gating the work on read-storage permission.
 * getFavoritePagesForBooks checks the permission, then getAllFavorites reads the set of favorite
 * book paths on the IO dispatcher. It keeps each path whose file still exists, together with its
 * stored page-index set, and removes both the book entry and its page key for missing files. The
 * result is posted on the main thread, and checkIfReadFilesPermissionGranted separately reports a
 * held permission through permissionGranted.
 */
package com.zenlatix.reda.pdfhelper.viewmodels

import android.Manifest.permission
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenlatix.reda.pdfhelper.constants.FavoriteKeys
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.models.classes.FavoritePagesOfDeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManagerInterface
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManagerInterface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivityViewModel(
    private val sharedPreferencesManager: SharedPreferencesManagerInterface,
    var runtimePermissionsManager: RuntimePermissionsManagerInterface
) : ViewModel() {

    //region fields
    private val favoritePagesOfDeviceFile: MutableLiveData<ArrayList<FavoritePagesOfDeviceFile>> =
        MutableLiveData<ArrayList<FavoritePagesOfDeviceFile>>()
    /**
     * This class only ever sets it to true, and a denied permission leaves it unchanged.
     */
    private val permissionGranted: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    //endregion

    //region getters/setters
    fun getFavoritePagesOfDeviceFile(): MutableLiveData<ArrayList<FavoritePagesOfDeviceFile>> {
        return favoritePagesOfDeviceFile
    }

    fun getPermissionGranted(): MutableLiveData<Boolean> {
        return permissionGranted
    }
    //endregion


    fun getFavoritePagesForBooks() {
        if (runtimePermissionsManager.isPermissionGranted(permission.READ_EXTERNAL_STORAGE))
            getAllFavorites()
        else {
            runtimePermissionsManager.showRequestPermissionsDialog(Array(1) { permission.READ_EXTERNAL_STORAGE })
        }
    }

    private fun getAllFavorites() {

        CoroutineScope(Dispatchers.IO).launch {

            // A null set means no favorites were saved, so the published list is empty.
            val favoriteBooks: MutableSet<String>? =
                sharedPreferencesManager.getStringSet(FavoriteKeys.BOOKS_KEY.key)
            val favoritePages: ArrayList<FavoritePagesOfDeviceFile> =
                ArrayList<FavoritePagesOfDeviceFile>()
            if (favoriteBooks != null) {
                for (book in favoriteBooks) {
                    //remove non existing books
                    val f = File(book)
                    if (f.exists()) {
                        // Pages are stored under the book path with the page-index suffix
                        // appended, one key per book; the set may be null and is passed through
                        // unchanged.
                        val pageIndices: MutableSet<String>? =
                            sharedPreferencesManager.getStringSet(book + FavoriteKeys.PAGE_INDEX.key)
                        favoritePages.add(
                            FavoritePagesOfDeviceFile(
                                DeviceFile(f.name, book),
                                pageIndices
                            )
                        )
                    } else {
                        // Example: favorites {/a.pdf, /b.pdf} with /b.pdf deleted publish one
                        // entry for a.pdf, and both /b.pdf and its page key are dropped from
                        // storage.
                        removeBookFromFavorites(book)
                        removeRelatedPagesOfBook(book)
                    }
                }
            }

            withContext(Dispatchers.Main) {
                favoritePagesOfDeviceFile.value = favoritePages
            }
        }
    }

    private fun removeBookFromFavorites(storedFilePath: String) {
        val savedBooksSet = sharedPreferencesManager.getStringSet(FavoriteKeys.BOOKS_KEY.key)
        //remove the current book from the favorite books set
        if (savedBooksSet != null) {
            savedBooksSet.remove(storedFilePath)
        }
        // The set read above is edited in place, then the key is cleared to null before the edited
        // set is written back under it.
        sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, null)
        sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, savedBooksSet)
    }

    private fun removeRelatedPagesOfBook(storedFilePath: String) {
        //clear the favorite pages stored for this book
        val keyToStore = storedFilePath + FavoriteKeys.PAGE_INDEX.key
        sharedPreferencesManager.putStringSet(keyToStore, null)
    }
    fun checkIfReadFilesPermissionGranted() {
        if(runtimePermissionsManager.isPermissionGranted(permission.READ_EXTERNAL_STORAGE)){
            permissionGranted.value = true
        } else {
            runtimePermissionsManager.showRequestPermissionsDialog(Array(1) { permission.READ_EXTERNAL_STORAGE })
        }
    }
}
