/*
 * Displays a PDF file from the device, either as the whole document or as only a given list of
 * pages (favorites mode), with zoom buttons, go-to-page, favorite toggling and page sharing.
 * onCreate reads the file and the optional page list from the intent, builds the view model and
 * subscribes to its LiveData. onStart then loads the document at pdfPausedIndex, which onPause
 * records, so returning to the screen resumes on the same page. The view model answers through
 * three LiveData values: an image path opens a share chooser, a string id shows a toast, and a
 * favorite flag swaps the menu icon. In favorites mode, viewer positions are mapped through
 * intPages to real page numbers before they reach the view model.
 */
package com.zenlatix.reda.pdfhelper.views.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManager
import com.zenlatix.reda.pdfhelper.utilities.managers.ScreenShotManager
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManager
import com.zenlatix.reda.pdfhelper.viewmodels.ReadingDevicePdfViewModel
import com.github.barteksc.pdfviewer.util.FitPolicy

import kotlinx.android.synthetic.main.activity_reading_device_pdf.*

import java.io.File

class ReadingDevicePdfActivity : AppCompatActivity() {

    private lateinit var dialog: AlertDialog
    private lateinit var viewModel: ReadingDevicePdfViewModel
    private var deviceFile: DeviceFile? = null
    /**
     * Zoom level moved in whole steps between 1 and 6 by the zoom buttons; from 1, five taps on
     * zoomIn reach 6, and further taps do nothing.
     */
    private var zoomScale = 1f
    /**
     * Page the next load opens at. onPause, the go-to-page dialog and goToFirstPage set it. In
     * favorites mode it is a position within the subset, not a real page number.
     */
    private var pdfPausedIndex = 0
    private var favoritePagesOpenedOnly: Boolean = false
    /**
     * Only initialized when the intent carries "pages", and only read while
     * favoritePagesOpenedOnly is true.
     */
    private lateinit var pages: Array<String>
    /**
     * Real page numbers of the shown subset, so viewer position i corresponds to intPages[i];
     * rebuilt on each displaySpecificPagesInPdf call.
     */
    private lateinit var intPages: List<Int>

    /**
     * Null until onCreateOptionsMenu runs; the favorite observer skips updates until then.
     */
    var favoriteItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_device_pdf)

        setSupportActionBar(toolBar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must follow setContentView, because the factory hands pdfView to ScreenShotManager, and
        // must precede setObservers, which reads viewModel.
        initViewModel()
        setObservers()

        deviceFile = intent.extras?.getParcelable("pdf")
        supportActionBar?.title = deviceFile?.name?.replace(".pdf", "")

        if (intent.hasExtra("pages")) {
            // A page list switches the screen to favorites mode; each entry must parse as an Int
            // later, or toInt throws NumberFormatException.
            pages = intent.extras?.getStringArray("pages")!!
            favoritePagesOpenedOnly = true
        }

        setListeners()
    }

    override fun onStart() {
        // Runs each time the activity becomes visible, including after returning from
        // SettingsActivity, reloading the document at pdfPausedIndex.
        displayPdf()
        checkZoomControlsVisibility()
        super.onStart()
    }

    private fun checkZoomControlsVisibility() {
        if (viewModel.showZoomControlsSettings!!) zoomControls.visibility = View.VISIBLE else zoomControls.visibility =
            View.GONE
    }

    private fun displayPdf() {
        if (favoritePagesOpenedOnly) {
            displaySpecificPagesInPdf(pages)
        } else {
            startPdfFileAt()
        }
    }

    private fun initViewModel() {
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {

                // The permission manager gets request code 1, the code onRequestPermissionsResult
                // checks.
                return ReadingDevicePdfViewModel(
                    RuntimePermissionsManager(this@ReadingDevicePdfActivity, 1),
                    ScreenShotManager(this@ReadingDevicePdfActivity, pdfView),
                    SharedPreferencesManager(this@ReadingDevicePdfActivity)
                ) as T
            }
        }
        viewModel = ViewModelProviders.of(this, factory).get(ReadingDevicePdfViewModel::class.java)
        // A ViewModel kept across a rotation is handed this activity and its pdfView in place of
        // the destroyed ones.
        viewModel.runtimePermissionsManager = RuntimePermissionsManager(this, 1)
        viewModel.screenShotManager = ScreenShotManager(this, pdfView)
    }

    private fun setObservers() {
        // The value is cleared after sharing because LiveData redelivers its last value to a new
        // observer, which would otherwise share again after rotation.
        viewModel.imagePath.observe(this, Observer { image ->
            image?.let {
                sharePage(image)
                viewModel.imagePath.value = null
            }
        })

        viewModel.stringIdMessage.observe(this, Observer { stringId ->
            // -1 means there is no pending message to show
            if (stringId != -1) {
                Toast.makeText(this@ReadingDevicePdfActivity, getString(stringId), Toast.LENGTH_LONG).show()
                // Reset for the same reason, so the toast is not repeated when the observer
                // resubscribes.
                viewModel.stringIdMessage.value = -1
            }
        })

        // Makes the favorite item visible and picks the filled icon for a marked page or the
        // outline icon otherwise.
        viewModel.pageMarkedAsFavorite.observe(this, Observer { isMarked ->
            favoriteItem?.let {
                it.isVisible = true
                if (isMarked)
                    it.icon = resources.getDrawable(R.drawable.baseline_favorite_white_48)
                else
                    it.icon = resources.getDrawable(R.drawable.outline_favorite_border_white_48dp)
            }
        })
    }

    private fun setListeners() {
        zoomIn.setOnClickListener {
            if (zoomScale != 6f) {
                zoomScale++
                pdfView.zoomWithAnimation(zoomScale)
            }
        }
        zoomOut.setOnClickListener {
            // Animates to zoomScale even at the minimum, so a tap at 1 re-applies scale 1.
            if (zoomScale != 1f) zoomScale--
            pdfView.zoomWithAnimation(zoomScale)
        }
    }

    /**
     * Loads the whole file. Horizontal swipe is the inverse of the vertical-swipe setting, and the
     * 0-based page from onPageChange goes straight to the favorite check.
     */
    private fun startPdfFileAt() {
        pdfView.fromFile(File(deviceFile?.directory))
            .enableSwipe(true)
            .swipeHorizontal(!viewModel.swipeVerticalSettings!!)
            .enableDoubletap(viewModel.enableDoubleTapSettings!!)
            .defaultPage(pdfPausedIndex)
            .enableAnnotationRendering(false)
            .enableAntialiasing(true)
            .spacing(0)
            .pageSnap(viewModel.swipePageByPageSettings!!)
            .pageFling(viewModel.swipePageByPageSettings!!)
            .pageFitPolicy(FitPolicy.WIDTH)
            .autoSpacing(true)
            .onPageChange { page, pageCount ->
                viewModel.checkIfCurrentPageIsFavoriteOrNot(deviceFile!!, page)
            }
            .load()
    }

    private fun displaySpecificPagesInPdf(pages: Array<String>) {

        // For pages ["2","7","9"], intPages is [2,7,9]. When the viewer moves to position 1, page
        // 7 is checked as favorite.
        intPages = pages.map {
            it.toInt()
        }

        // Same setup as startPdfFileAt, except pages() limits the viewer to intPages and
        // defaultPage counts positions within that subset.
        pdfView.fromFile(File(deviceFile?.directory))
            .enableSwipe(true)
            .swipeHorizontal(!viewModel.swipeVerticalSettings!!)
            .enableDoubletap(viewModel.enableDoubleTapSettings!!)
            .defaultPage(pdfPausedIndex)
            .pages(*intPages.toIntArray())
            .enableAnnotationRendering(false)
            .enableAntialiasing(true)
            .spacing(0)
            .pageSnap(viewModel.swipePageByPageSettings!!)
            .pageFling(viewModel.swipePageByPageSettings!!)
            .pageFitPolicy(FitPolicy.WIDTH)
            .autoSpacing(true)
            .onPageChange { page, pageCount ->
                viewModel.checkIfCurrentPageIsFavoriteOrNot(deviceFile!!, intPages[page])
            }
            .load()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.reading_device_pdf_menu, menu)
        favoriteItem = menu.findItem(R.id.favorite)
        return true

    }

    /**
     * Returns true for every item, including ones not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> finish()

            R.id.settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            R.id.goToSpecificPage -> {
                displayGoToPageDialog()
            }

            R.id.goToFirstPage -> {
                // Jumps to the start while keeping the current mode: the whole file, or the first
                // favorite page.
                pdfPausedIndex = 0

                if (!favoritePagesOpenedOnly) startPdfFileAt() else
                    displaySpecificPagesInPdf(pages)
            }

            R.id.sharePage -> viewModel.sharePage()

            R.id.favorite -> {
                if (!favoritePagesOpenedOnly) {
                    // The current favorite state decides whether to remove or add. In full mode
                    // currentPage is the real page; in favorites mode it is translated through
                    // intPages.
                    if (viewModel.pageMarkedAsFavorite.value!!) {
                        viewModel.unSavePageFromFavoriteForBook(deviceFile!!, pdfView.currentPage)
                    } else viewModel.savePageAsFavoriteForBook(deviceFile!!, pdfView.currentPage)
                } else {
                    if (viewModel.pageMarkedAsFavorite.value!!) {
                        viewModel.unSavePageFromFavoriteForBook(deviceFile!!, intPages[pdfView.currentPage])
                    } else viewModel.savePageAsFavoriteForBook(deviceFile!!, intPages[pdfView.currentPage])
                }
            }

        }
        return true
    }

    private fun displayGoToPageDialog() {
        val builder = AlertDialog.Builder(this)
        // Inflated without a parent because the dialog supplies its own container.
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_go_to_page, null)
        builder.setView(layout)

        val editText: EditText = layout.findViewById(R.id.pageNumber)
        val goToButton: Button = layout.findViewById(R.id.goTo)

        // An empty field shows empty_field and a number below 1 shows wrong_number; entering 5
        // sets pdfPausedIndex to 4 and reloads the full file there.
        goToButton.setOnClickListener {
            if (editText.text.toString().isNotEmpty()) {
                if (editText.text.toString().toInt() >= 1) {
                    // the entered number is 1-based, the viewer's page index is 0-based
                    pdfPausedIndex = editText.text.toString().toInt() - 1
                    // This reloads the full document, so favorites mode ends.
                    favoritePagesOpenedOnly = false
                    startPdfFileAt()
                    dialog.dismiss()
                } else Toast.makeText(this, getString(R.string.wrong_number), Toast.LENGTH_SHORT).show()
            } else Toast.makeText(this, getString(R.string.empty_field), Toast.LENGTH_SHORT).show()
        }
        // The dialog field is assigned before the button can be tapped, so the dismiss inside the
        // listener finds it set.
        dialog = builder.create()
        dialog.show()
    }

    private fun sharePage(imagePath: String) {
        // Sends the screenshot as a PNG stream through the system chooser.
        val uri = Uri.parse(imagePath)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, getString(R.string.share_page)))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Code 1 matches the RuntimePermissionsManager built in initViewModel. Once the first
        // permission is granted, the share that needed it is retried.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.sharePage()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        // Saves the visible page so the reload in onStart resumes there.
        pdfPausedIndex = pdfView.currentPage
        super.onPause()
    }
}
