/*
 * Lists the books marked as favorites, each with how many of its pages are saved. A tap opens
 * ReadingDevicePdfActivity with the book under "pdf" and its saved pages as an array under
 * "pages", but only when external storage read permission is granted; otherwise it asks for that
 * permission. A long press opens a confirmation dialog. Confirming removes the book's directory
 * from the stored favorite books set and clears its stored pages. It then drops the row from the
 * in-memory list, notifies the RecyclerView and reports the new count to the host through
 * FavoritesOfBooksAdapterInterface. The list and the shared preferences must be changed together
 * so the screen and the stored favorites agree.
 */
package com.zenlatix.reda.pdfhelper.adapters

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.constants.FavoriteKeys
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.models.classes.FavoritePagesOfDeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManagerInterface
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManagerInterface
import com.zenlatix.reda.pdfhelper.views.activities.ReadingDevicePdfActivity
import com.bumptech.glide.Glide

class FavoritesOfBooksAdapter(private val context: Context, private val favoritesOfFile: ArrayList<FavoritePagesOfDeviceFile>, private val sharedPreferencesManager: SharedPreferencesManagerInterface
                              , private val runtimePermissionsManager: RuntimePermissionsManagerInterface, private val favoritesOfBooksAdapterInterface: FavoritesOfBooksAdapterInterface) : RecyclerView.Adapter<FavoritesOfBooksAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_favorite_book, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(R.drawable.pdf_ic).into(holder.pdfIc)
        // Rows are read through adapterPosition, the holder's current index, rather than the bound
        // position parameter.
        holder.name.text = favoritesOfFile[holder.adapterPosition].deviceFile.name?.replace(".pdf", "")
        // Shows the number of saved pages followed by the localized word for pages, e.g. "3 pages"
        // for a three-entry list.
        holder.pages.text = "${favoritesOfFile[holder.adapterPosition].pages?.size} " + context.getString(R.string.pages)
        holder.itemView.setOnClickListener {
            val permissionGranted = runtimePermissionsManager.isPermissionGranted(READ_EXTERNAL_STORAGE)
            if (permissionGranted) {
                context.startActivity(
                    Intent(
                        context,
                        ReadingDevicePdfActivity::class.java
                    ).putExtra("pdf", favoritesOfFile[holder.adapterPosition].deviceFile)
                        .putExtra("pages", (favoritesOfFile[holder.adapterPosition].pages?.toTypedArray())))
            } else
                runtimePermissionsManager.showRequestPermissionsDialog(Array(1) { READ_EXTERNAL_STORAGE })
        }
        holder.itemView.setOnLongClickListener {
            // The index is captured when the long press happens and is later used unchanged when
            // the removal is confirmed.
            askToRemoveThisFavoriteBook(favoritesOfFile[holder.adapterPosition].deviceFile, holder.adapterPosition)
            true
        }
    }

    /**
     * Shows a title and a message naming the book. Only the positive button changes stored data
     * and the list; cancel just dismisses the dialog.
     */
    private fun askToRemoveThisFavoriteBook(deviceFile: DeviceFile, holderPosition: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.remove_favorites)
        builder.setMessage(context.getString(R.string.remove_hint_1) + " " + deviceFile.name + " " + context.getString(R.string.remove_hint_2))
        builder.setPositiveButton(R.string.remove) { dialogInterface: DialogInterface, _: Int ->
            removeBookFromFavorites(deviceFile)
            removeRelatedPagesOfBook(deviceFile)
            // Stored data is cleared first, then the row is removed at the captured index and the
            // RecyclerView is told which item went away.
            favoritesOfFile.removeAt(holderPosition)
            notifyItemRemoved(holderPosition)
            // The host receives the remaining count, e.g. 0 after the last favorite is removed.
            favoritesOfBooksAdapterInterface.checkIfWeShouldDisplayNoFavoritesFoundLayout(favoritesOfFile.size)
            dialogInterface.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The book is identified in the stored set by its directory string.
     */
    private fun removeBookFromFavorites(deviceFile: DeviceFile) {
        val savedBooksSet = sharedPreferencesManager.getStringSet(FavoriteKeys.BOOKS_KEY.key)
        // If no set is stored, nothing is removed and null is written back.
        savedBooksSet?.remove(deviceFile.directory)
        // The key is cleared before the edited set is written back. The two writes must stay in
        // this order, or the null would erase the set.
        sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, null)
        sharedPreferencesManager.putStringSet(FavoriteKeys.BOOKS_KEY.key, savedBooksSet)
    }

    private fun removeRelatedPagesOfBook(deviceFile: DeviceFile) {
        // Each book's favorite pages live under its own key, formed as its directory followed by
        // the PAGE_INDEX key. Writing null clears that entry.
        sharedPreferencesManager.putStringSet(deviceFile.directory + FavoriteKeys.PAGE_INDEX.key, null)
    }

    override fun getItemCount() = favoritesOfFile.size


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var pdfIc: ImageView = itemView.findViewById(R.id.pdf_ic)
        var name: TextView = itemView.findViewById(R.id.name)
        var pages: TextView = itemView.findViewById(R.id.pages)

    }


    /**
     * Implemented by the host screen so it can switch to an empty-state layout when the list size
     * reaches zero.
     */
    interface FavoritesOfBooksAdapterInterface {

        fun checkIfWeShouldDisplayNoFavoritesFoundLayout(filesSize: Int)
    }
}
