/*
 * Preference keys under which each reading switch of the settings screen is saved.
 */
package com.zenlatix.reda.pdfhelper.constants

enum class SettingsKeys(val key: String) {
    SWIPE_PAGE_BY_PAGE("swipe_page_by_page"),
    ZOOM_CONTROLS("zoom_controls"),
    SWIPE_VERTICAL("swipe_vertical"),
    DOUBLE_TAP("double_tap")
}
