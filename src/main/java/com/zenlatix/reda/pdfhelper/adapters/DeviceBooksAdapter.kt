/*
 * Lists PDF files found on the device in a RecyclerView, one row per DeviceFile. Each row shows a
 * PDF icon, the file name and its directory. Tapping a row opens ReadingDevicePdfActivity with
 * that file if read access to external storage is granted; otherwise it asks for that permission
 * and opens nothing.
 */
package com.zenlatix.reda.pdfhelper.adapters

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManagerInterface
import com.zenlatix.reda.pdfhelper.views.activities.ReadingDevicePdfActivity
import com.bumptech.glide.Glide

class DeviceBooksAdapter(private val context: Context, private val pdfList: ArrayList<DeviceFile>, private val runtimePermissionsManager: RuntimePermissionsManagerInterface) :
    RecyclerView.Adapter<DeviceBooksAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_device_pdf_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The icon is the same bundled drawable for every row, loaded through Glide into the
        // recycled ImageView.
        Glide.with(context).load(R.drawable.pdf_ic).into(holder.pdfIcon)
        // replace removes every ".pdf" in the name, not only a trailing one: "a.pdf.pdf" becomes
        // "a". A null name leaves the text null.
        holder.bookName.text = pdfList[position].name?.replace(".pdf", "")
        holder.itsDir.text = pdfList[position].directory
        holder.itemView.setOnClickListener {
            // The permission is checked on each tap, so a grant given after binding takes effect
            // on the next tap without rebinding.
            if (runtimePermissionsManager.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The DeviceFile is sent under the "pdf" extra, the key the reader activity must
                // read.
                context.startActivity(Intent(context, ReadingDevicePdfActivity::class.java).putExtra("pdf", pdfList[position]))
            } else
                runtimePermissionsManager.showRequestPermissionsDialog(Array(1) { Manifest.permission.READ_EXTERNAL_STORAGE })
        }
    }

    override fun getItemCount() = pdfList.size


    /**
     * Holds the row's views, looked up once when the row is inflated rather than on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pdfIcon: ImageView = itemView.findViewById(R.id.pdf_ic)
        val bookName: TextView = itemView.findViewById(R.id.book_name)
        val itsDir: TextView = itemView.findViewById(R.id.its_dir)
    }
}
