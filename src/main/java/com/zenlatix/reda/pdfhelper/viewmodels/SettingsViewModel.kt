/*
 * Writes and reads the four reader setting toggles through the shared-preferences manager. It uses
 * the same SettingsKeys that the reading view model reads, so a value set here is what the reader
 * gets on its next property read. Each setter stores the checked state, and each getter reads it
 * back directly without keeping a copy.
 */
package com.zenlatix.reda.pdfhelper.viewmodels

import androidx.lifecycle.ViewModel

import com.zenlatix.reda.pdfhelper.constants.SettingsKeys
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManagerInterface

class SettingsViewModel(
    private val sharedPreferencesManager: SharedPreferencesManagerInterface
): ViewModel() {


    /**
     * Called with the toggle's new state, this replaces any earlier value stored under the key.
     */
    fun setSwipePageByPage(checked: Boolean) {
        sharedPreferencesManager.putBoolean(SettingsKeys.SWIPE_PAGE_BY_PAGE.key, checked)
    }

    fun setShowZoomControls(checked: Boolean) {
        sharedPreferencesManager.putBoolean(SettingsKeys.ZOOM_CONTROLS.key, checked)
    }

    fun setSwipeVertical(checked: Boolean) {
        sharedPreferencesManager.putBoolean(SettingsKeys.SWIPE_VERTICAL.key, checked)
    }

    fun setEnableDoubleTap(checked: Boolean) {
        sharedPreferencesManager.putBoolean(SettingsKeys.DOUBLE_TAP.key, checked)
    }


    /**
     * A setting that was never saved reads as false.
     */
    fun getSwipePageByPageSettings(): Boolean? {
        return sharedPreferencesManager.getBoolean(SettingsKeys.SWIPE_PAGE_BY_PAGE.key)
    }


    fun getShowZoomControlsSettings(): Boolean? {
        return sharedPreferencesManager.getBoolean(SettingsKeys.ZOOM_CONTROLS.key)
    }

    fun getSwipeVerticalSettings(): Boolean? {
        return sharedPreferencesManager.getBoolean(SettingsKeys.SWIPE_VERTICAL.key)
    }

    fun getEnableDoubleTapSettings(): Boolean? {
        return sharedPreferencesManager.getBoolean(SettingsKeys.DOUBLE_TAP.key)
    }

}
