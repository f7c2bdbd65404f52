/*
 * Robolectric tests that the settings switches start unchecked and that each toggle is saved under
 * its SettingsKeys key. They also check that a new settings screen shows the saved state and that
 * the up arrow finishes.
 */
package com.zenlatix.reda.pdfhelper

import android.widget.Switch

import com.zenlatix.reda.pdfhelper.constants.SettingsKeys
import com.zenlatix.reda.pdfhelper.views.activities.SettingsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * The switches are listed in the same order as the SettingsKeys entries, so the values read
     * from the switches line up with those read from preferences.
     */
    private val switches = listOf(R.id.swipePageByPageSwitch, R.id.zoomControlsSwitch, R.id.swipeVerticalSwitch, R.id.doubleTapSwitch)

    private fun checked(activity: SettingsActivity) = switches.map { activity.findViewById<Switch>(it).isChecked }

    @Test
    fun savesEachSwitchAndShowsItAgain() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf(false, false, false, false), checked(activity))

        activity.findViewById<Switch>(R.id.zoomControlsSwitch).performClick()
        activity.findViewById<Switch>(R.id.swipeVerticalSwitch).performClick()
        // Tapping the zoom and vertical switches stores true for exactly those two keys;
        // preferences() reads the same store the activity writes.
        assertEquals(listOf(false, true, true, false), SettingsKeys.values().map { preferences().getBoolean(it.key, false) })

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf(false, true, true, false), checked(again))
    }

    @Test
    fun upArrowFinishes() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
