/*
 * Robolectric tests of how the main screen draws a board's row. start saves a board from EUS,
 * serves the canned reply and opens the main screen. The row helpers then read back the row's next
 * trains line, the colours of its spans and the views it shows or hides. The later tests change
 * preferences or write the boards table directly, then read the row again to check the text it
 * shows.
 */
package com.privavia.whereismytrain

import android.preference.ListPreference
import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.privavia.whereismytrain.persistence.DatabaseHelper
import com.privavia.whereismytrain.persistence.PersistenceManager
import com.privavia.whereismytrain.preferences.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardRowTest {
    /**
     * All tests share the Robolectric application as their context.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These are the two colours the row's spans are expected to carry: red for late or cancelled
     * trains, primary for the others.
     */
    private val red = 0xFFDD0000.toInt()
    private val primary = 0xFF3F51B5.toInt()

    /**
     * Runs before each test, so no saved board or cached state carries over from an earlier test.
     */
    @Before
    fun setUp() = resetSingletons()

    /** The main screen with one board from London Euston, fetched from a server sending this reply. */
    private fun start(reply: String = soapReply()): MainActivity {
        PersistenceManager.getInstance(context).saveNewBoard("EUS", null)
        // The server is closed once startMain returns; the tests after this only read what was
        // stored.
        return SoapServer(reply = reply).use { startMain() }
    }

    /**
     * single throws unless the list shows exactly one row.
     */
    private fun row(activity: MainActivity) = rows(activity.findViewById(R.id.list_view)).single()

    private fun nextTrains(activity: MainActivity) = row(activity).findViewById<TextView>(R.id.textViewNextTrains).text

    /**
     * The lookup finds the first place where the text occurs. Exactly one foreground span must
     * cover it, otherwise single throws, and text that is not Spanned fails the cast.
     */
    private fun colorOf(text: CharSequence, part: String): Int {
        val start = text.indexOf(part)
        return (text as Spanned).getSpans(start, start + part.length, ForegroundColorSpan::class.java).single().foregroundColor
    }

    @Test
    fun showsTheNextTrainsMarkingTheLateOnes() {
        val activity = start()

        val trains = nextTrains(activity)
        // The default reply gives trains at 10, 15, 25 and 30 minutes, with the last one Delayed.
        // The cancelled train stays hidden while display_cancelled_trains is off.
        assertTrue(trains.startsWith("Next trains at: ${hhmm(10)}, ${hhmm(15)}, ${hhmm(25)}, ${hhmm(30)} (delayed)"))
        assertFalse(trains.contains("cancelled"))
        assertEquals(primary, colorOf(trains, hhmm(10)))
        assertEquals(red, colorOf(trains, hhmm(25)))
        assertEquals(red, colorOf(trains, "(delayed)"))
        val row = row(activity)
        // The default reply carries a message, so the announcement icon shows; after a successful
        // fetch the last updated line is hidden.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.imageAnnouncement).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.textViewLastUpdated).visibility)

        // Once the preference is committed, the row is read again, and the cancelled train at 40
        // minutes now shows in red.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("display_cancelled_trains", true).commit()
        assertEquals(red, colorOf(nextTrains(activity), "${hhmm(40)} (cancelled)"))
    }

    @Test
    fun settingsShowMinutesUntilEachTrain() {
        val activity = start()

        // Choosing the settings item must start SettingsActivity; the test then builds that
        // activity from the same intent.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        (settings.findPreference("display_times") as ListPreference).value = "MINUTES_UNTIL_NEXT_TRAIN"

        // Setting the preference alone, without restarting the main screen, is enough to change
        // the row to minutes until each train.
        assertTrue(Regex("Next trains in: \\d+m, \\d+m, .*").matches(nextTrains(activity)))
    }

    @Test
    fun tellsWhenTheBoardWasLastUpdated() {
        // A reply with no trains, buses or message gives the no-services text and hides the
        // announcement icon.
        val activity = start(soapReply(trains = "", buses = "", message = null))
        assertEquals("Next trains at: No services from this station", nextTrains(activity).toString())
        assertEquals(View.GONE, row(activity).findViewById<View>(R.id.imageAnnouncement).visibility)

        val database = DatabaseHelper(context).writableDatabase
        val minute = 60_000L
        for ((age, status, text) in listOf(
            Triple(null, 1, "Last updated: never"),
            Triple(5 * minute, 1, "Last updated: 5 minutes ago"),
            Triple(90 * minute, 1, "Last updated: 1 hour ago"),
            Triple(180 * minute, 1, "Last updated: 3 hours ago"),
            Triple(780 * minute, 1, "Last updated: more than 12 hours ago"),
            Triple(5 * minute, 0, "Update failed, last updated: 5 minutes ago"),
            Triple(5 * minute, 2, "Updating, last updated: 5 minutes ago"))) {
            // The update has no WHERE clause, so it sets the one saved board. A last_updated of 0
            // reads as never. The status codes 0, 1 and 2 are FAILED, SUCCESS and PENDING. The
            // cases show that 90 minutes rounds down to 1 hour, and that 780 minutes, which is 13
            // hours, is past the 12 hour limit.
            database.execSQL("UPDATE boards SET last_updated = ?, success = ?",
                arrayOf<Any>(if (age == null) 0 else System.currentTimeMillis() - age, status))
            assertEquals(text, row(activity).findViewById<TextView>(R.id.textViewLastUpdated).text.trim())
        }
        database.close()
    }
}
