/*
 * Wires the four reading switches to SettingsViewModel. onCreate sets up the toolbar with an up
 * arrow, builds the view model on top of SharedPreferencesManager, copies the saved values into
 * the switches and then attaches listeners that write each toggle through the view model.
 */
package com.zenlatix.reda.pdfhelper.views.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManager
import com.zenlatix.reda.pdfhelper.viewmodels.SettingsViewModel

import kotlinx.android.synthetic.main.activity_settings.*

/**
 * Shows the reading settings. Each change is saved at once; the reader applies them when it
 * starts or returns.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var viewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(toolBar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViewModel()
        viewsConfig()
        setListeners()
    }

    private fun initViewModel() {
        // A factory is needed because SettingsViewModel takes a SharedPreferencesManager in its
        // constructor. ViewModelProvider calls it only when no SettingsViewModel is stored for
        // this activity yet, so after a rotation the existing one is reused.
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // The unchecked cast holds because this provider is only asked for
                // SettingsViewModel::class.java.
                return SettingsViewModel(SharedPreferencesManager(this@SettingsActivity)) as T
            }
        }
        viewModel = ViewModelProviders.of(this, factory).get(SettingsViewModel::class.java)
    }

    /**
     * Shows the saved values; it runs before the listeners are set, so nothing is written here.
     */
    private fun viewsConfig() {
        // The !! throws if the view model hands back null for a setting.
        swipePageByPageSwitch.isChecked = viewModel.getSwipePageByPageSettings()!!
        zoomControlsSwitch.isChecked = viewModel.getShowZoomControlsSettings()!!
        swipeVerticalSwitch.isChecked = viewModel.getSwipeVerticalSettings()!!
        doubleTapSwitch.isChecked = viewModel.getEnableDoubleTapSettings()!!
    }

    private fun setListeners() {
        swipePageByPageSwitch.setOnCheckedChangeListener { _, checked -> viewModel.setSwipePageByPage(checked) }
        zoomControlsSwitch.setOnCheckedChangeListener { _, checked -> viewModel.setShowZoomControls(checked) }
        swipeVerticalSwitch.setOnCheckedChangeListener { _, checked -> viewModel.setSwipeVertical(checked) }
        doubleTapSwitch.setOnCheckedChangeListener { _, checked -> viewModel.setEnableDoubleTap(checked) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow closes this screen and returns to the screen that opened it.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        // super still runs for the home item, and its result is returned for every item.
        return super.onOptionsItemSelected(item)
    }
}
