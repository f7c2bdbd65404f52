// Stand-in for the PDF viewer library's PDFView, which no registry here serves; a PDF renderer is
// not rebuilt here. It draws no page: it counts the file's pages, keeps the options the app sets,
// the current page and the zoom, and reports the page as the library does once a file is loaded.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.util.FitPolicy

import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** The options of the last load, as the app set them. */
    var configurator: Configurator? = null
        private set

    /** Within the pages given to [Configurator.pages], when there are any. */
    var currentPage = 0
        private set

    var pageCount = 0
        private set

    var zoom = 1f
        private set

    fun fromFile(file: File) = Configurator(file)

    fun zoomWithAnimation(scale: Float) {
        zoom = scale
    }

    inner class Configurator(val file: File) {
        var enableSwipe = true
        var swipeHorizontal = false
        var enableDoubletap = true
        var defaultPage = 0
        var pages = IntArray(0)
        var enableAnnotationRendering = false
        var enableAntialiasing = true
        var spacing = 0
        var pageSnap = false
        var pageFling = false
        var pageFitPolicy = FitPolicy.WIDTH
        var autoSpacing = false
        var onPageChange: OnPageChangeListener? = null

        fun enableSwipe(enable: Boolean) = apply { enableSwipe = enable }
        fun swipeHorizontal(horizontal: Boolean) = apply { swipeHorizontal = horizontal }
        fun enableDoubletap(enable: Boolean) = apply { enableDoubletap = enable }
        fun defaultPage(page: Int) = apply { defaultPage = page }
        fun pages(vararg pageNumbers: Int) = apply { pages = pageNumbers }
        fun enableAnnotationRendering(enable: Boolean) = apply { enableAnnotationRendering = enable }
        fun enableAntialiasing(enable: Boolean) = apply { enableAntialiasing = enable }
        fun spacing(dp: Int) = apply { spacing = dp }
        fun pageSnap(snap: Boolean) = apply { pageSnap = snap }
        fun pageFling(fling: Boolean) = apply { pageFling = fling }
        fun pageFitPolicy(policy: FitPolicy) = apply { pageFitPolicy = policy }
        fun autoSpacing(auto: Boolean) = apply { autoSpacing = auto }
        fun onPageChange(listener: OnPageChangeListener) = apply { onPageChange = listener }

        fun load() {
            configurator = this
            // Page objects, not the /Pages tree nodes.
            val filePages = Regex("/Type\\s*/Page\\b").findAll(file.readText(Charsets.ISO_8859_1)).count()
            val count = if (pages.isEmpty()) filePages else pages.size
            // A renderer loads in the background and calls back later on the main thread.
            post {
                currentPage = defaultPage.coerceIn(0, maxOf(count - 1, 0))
                pageCount = count
                onPageChange?.onPageChanged(currentPage, pageCount)
            }
        }
    }
}
