package com.zenlatix.reda.pdfhelper.models.classes

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * A file found on the device: [name] is the file name and [directory] its full path.
 */
@Parcelize
data class DeviceFile(val name: String?, val directory: String?) : Parcelable
