package com.zenlatix.reda.pdfhelper.models.classes

/**
 * A favorite book with the indexes of its favorite pages, stored as strings.
 */
data class FavoritePagesOfDeviceFile(val deviceFile: DeviceFile, val pages: MutableSet<String>?)
