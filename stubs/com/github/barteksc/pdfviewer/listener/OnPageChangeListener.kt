// Stand-in for the PDF viewer library's page-change listener, which no registry here serves.
package com.github.barteksc.pdfviewer.listener

fun interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}
