package com.zenlatix.reda.pdfhelper.utilities.managers

/**
 * The kinds of file the scan looks for, each with the ending its files have.
 */
enum class FileType(val extension: String) {
    PDF(".pdf")
}
