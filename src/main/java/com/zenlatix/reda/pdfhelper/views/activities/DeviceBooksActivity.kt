/*
 * Shows the PDF files found on the device in a list the user can refresh. onCreate builds a
 * DeviceBooksViewModel through a custom factory and subscribes to its pdfFiles LiveData before
 * asking it to scan. Each non-null result either installs a new list adapter or shows the empty
 * layout, and is then reset to null. The swipe-to-refresh gesture runs the same scan, and the
 * observer stops its spinner.
 */
package com.zenlatix.reda.pdfhelper.views.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.adapters.DeviceBooksAdapter
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManager
import com.zenlatix.reda.pdfhelper.utilities.managers.ScanDeviceFilesManager
import com.zenlatix.reda.pdfhelper.viewmodels.DeviceBooksViewModel

import kotlinx.android.synthetic.main.activity_device_books.*

class DeviceBooksActivity : AppCompatActivity() {

    // Set in initViewModel, which onCreate calls before any other use; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var viewModel: DeviceBooksViewModel

    /**
     * Override Function
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_books)

        initViewModel()
        setObservers()
        viewModel.getAllPdfFiles()
        setListeners()
        viewsConfig()

    }

    /**
     * Initializing ViewModel
     */
    private fun initViewModel(){

        // DeviceBooksViewModel takes constructor arguments, so the default provider can't build
        // it. This factory runs only when the activity's store holds no instance yet. The
        // unchecked cast holds because only DeviceBooksViewModel is requested from it.
        val factory = object : ViewModelProvider.Factory{
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return DeviceBooksViewModel(ScanDeviceFilesManager(this@DeviceBooksActivity),
                    RuntimePermissionsManager(this@DeviceBooksActivity, 1)) as T
            }
        }

        viewModel = ViewModelProviders.of(this, factory)[DeviceBooksViewModel::class.java]
        // A ViewModel kept across a rotation works through this activity, not the destroyed one.
        viewModel.scanDeviceFilesManager = ScanDeviceFilesManager(this)
        viewModel.runtimePermissionsManager = RuntimePermissionsManager(this, 1)

    }

    /**
     * Initializing all the observers
     */
    private fun setObservers(){

        viewModel.pdfFiles.observe(this, object : Observer<ArrayList<DeviceFile>?> {
            override fun onChanged(files: ArrayList<DeviceFile>?) {

                // The spinner stops on every delivery, including the null written back below.
                refresh.isRefreshing = false

                // Null is the consumed state, so a re-delivered null after re-subscription leaves
                // the screen as it is.
                if(files != null){
                    if(files.isNotEmpty()){
                        displayRecyclerView()
                        availableBooks.adapter = null
                        availableBooks.adapter = DeviceBooksAdapter(
                            this@DeviceBooksActivity,
                            files,
                            RuntimePermissionsManager(this@DeviceBooksActivity, 1))
                    }
                    else{
                        displayNoBooksLayout()
                    }
                    // Consuming the list means a later re-subscription gets null rather than the
                    // old list. This write calls onChanged again, but with null, so that pass only
                    // clears the refresh spinner.
                    viewModel.pdfFiles.value = null
                }

            }
        })

    }

    /**
     * Initializing listeners
     */
    private fun setListeners(){

        refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The spinner is turned on here and turned off by the pdfFiles observer when the
                // scan's result arrives.
                refresh.isRefreshing = true
                viewModel.getAllPdfFiles()
            }
        })

    }

    /**
     * Views Configuration
     */
    private fun viewsConfig(){

        refresh.setColorSchemeResources(R.color.accent)
        setSupportActionBar(toolBar)

        supportActionBar?.let {

            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)

        }

        // This runs after the first scan request, but LiveData delivers only once the activity is
        // started, so the layout manager is in place before any adapter is set.
        availableBooks.layoutManager = LinearLayoutManager(this)

    }

    /**
     * Display recyclerView
     */
    private fun displayRecyclerView(){

        // Both display methods hide the loading view, so it is visible only until the first
        // non-null result.
        availableBooks.visibility = View.VISIBLE
        loading.visibility = View.GONE
        noAvailableBooksLayout.visibility = View.GONE

    }

    /**
     * Display [noAvailableBooksLayout]
     */
    private fun displayNoBooksLayout(){

        availableBooks.visibility = View.GONE
        loading.visibility = View.GONE
        noAvailableBooksLayout.visibility = View.VISIBLE

    }

    /**
     * Override Functions
     */

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The Up arrow closes this screen, and the result of super is still returned.
        if(item.itemId == android.R.id.home){
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

}
