/*
 * Drives the station details screen through Robolectric against a local SoapServer whose reply
 * comes from soapReply. Most tests save one EUS board, start the main screen, tap that board, and
 * build the details activity from the intent the tap started. They then check the screen's rows,
 * dialogs and menu actions. Edit and delete hand the finished result back to the main screen and
 * wait for what it then shows and fetches. setUp drops the app's singletons so that no test reuses
 * another's instances.
 */
package com.privavia.whereismytrain

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ListView
import com.privavia.whereismytrain.persistence.PersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StationDetailsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value: the property would be set when the test object is
     * built, before setUp clears the singleton, and would keep the old instance.
     */
    private val persistenceManager get() = PersistenceManager.getInstance(context)
    /**
     * Set only by openDetails, so returnToMain works only after it.
     */
    private lateinit var main: MainActivity
    private lateinit var request: Intent

    @Before
    fun setUp() = resetSingletons()

    /** Taps the board of the main screen, which a running SoapServer has fetched. */
    private fun openDetails(): StationDetailsActivity {
        // The null destination is the board that editsTheBoardsRoute expects to find with its
        // any-destination box ticked.
        persistenceManager.saveNewBoard("EUS", null)
        main = startMain()
        val boards = main.findViewById<ListView>(R.id.list_view)
        boards.performItemClick(boards.adapter.getView(0, null, boards), 0, 0)
        // The main screen starts the details screen for a result; the request is kept so that
        // returnToMain can answer the same request.
        request = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(StationDetailsActivity::class.java, request).setup().get()
    }

    private fun menu(activity: Activity) =
        activity.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu

    private fun latestDialog(): AlertDialog {
        // Pending main-looper tasks run first, so a dialog opened by a posted task is already the
        // latest one.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** A dialog button's click reaches its listener through the main looper. */
    private fun click(button: View) {
        button.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Hands the result the details screen finished with to the main screen. */
    private fun returnToMain(details: StationDetailsActivity) {
        assertTrue(details.isFinishing)
        // Passing the original request lets the main screen's result handling see the request it
        // started with.
        shadowOf(main).receiveResult(request, shadowOf(details).resultCode, shadowOf(details).resultIntent)
    }

    @Test
    fun aStartWithoutItsBoardIsLoggedInsteadOfCrashing() {
        // Built without an intent, so no board is handed over; the Crashlytics stub writes the
        // error to the log under that tag.
        Robolectric.buildActivity(StationDetailsActivity::class.java).setup()

        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
    }

    @Test
    fun listsTheServicesOfTheTappedBoard() = SoapServer().use {
        val details = openDetails()

        assertEquals("From: London Euston", details.title)
        val rows = rows(details.findViewById(R.id.list_view))
        // The countdowns are matched with \d+ because they depend on how long the test has run;
        // the parentheses are escaped for Regex.
        val expected = listOf(
            "To Manchester Piccadilly; via Crewe; Platform 1; ${hhmm(10)}; In: \\d+m",
            "To Birmingham New Street; Platform 2; ${hhmm(20)}; Expected ${hhmm(25)} \\(In \\d+m\\)",
            "To Liverpool Lime Street; ${hhmm(30)}; Delayed",
            "To Preston; ${hhmm(40)}; Cancelled",
            "To Watford Junction; Bus; ${hhmm(15)}; In: \\d+m")
        assertEquals(expected.size, rows.size)
        // texts skips views that are not visible, so a field the reply lacks drops out of the
        // joined row, as the platform does for Liverpool.
        expected.zip(rows).forEach { (pattern, row) -> assertTrue(Regex(pattern).matches(texts(row).joinToString("; "))) }
        // The icon shows only for the two services whose reply has a delayReason or cancelReason:
        // Birmingham and Preston.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
            rows.map { it.findViewById<View>(R.id.imageViewWarning).visibility })
    }

    @Test
    fun showsATappedServicesCallingPoints() = SoapServer().use {
        val services = openDetails().findViewById<ListView>(R.id.list_view)

        // Position 0 is Manchester Piccadilly, because rows follow the reply's order.
        services.performItemClick(null, 0, 0)
        var dialog = latestDialog()
        var callingPoints = dialog.findViewById<ListView>(R.id.list_viewCallingPoints)
        assertEquals(listOf("Manchester Piccadilly", "via Crewe"), texts(dialog.findViewById<View>(R.id.textViewDestination).parent as View).take(2))
        assertEquals(listOf(listOf("Crewe", hhmm(60)), listOf("Manchester Piccadilly", "Expected ${hhmm(95)}")), rows(callingPoints).map { texts(it) })
        dialog.dismiss()

        // Position 3 is the cancelled Preston train; its cancel reason stands where the via text
        // stood for Manchester.
        services.performItemClick(null, 3, 0)
        dialog = latestDialog()
        callingPoints = dialog.findViewById(R.id.list_viewCallingPoints)
        assertEquals(listOf("Preston", "A shortage of staff"), texts(dialog.findViewById<View>(R.id.textViewDestination).parent as View).take(2))
        assertEquals(listOf(listOf("Crewe", "Cancelled (${hhmm(100)})")), rows(callingPoints).map { texts(it) })
    }

    @Test
    fun showsTheAnnouncementsAndOpensTheirLink() = SoapServer().use {
        val details = openDetails()

        menu(details).performIdentifierAction(R.id.action_view_announcements, 0)
        val dialog = latestDialog()
        // The escaped HTML link in the message is shown as its text, Details.
        assertEquals("Lifts are out of use. Details", dialog.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        val openLink = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Open Link", openLink.text)
        click(openLink)
        val view = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://localhost/lifts", view.dataString)
    }

    @Test
    fun offersNoAnnouncementsWhenThereAreNone() = SoapServer(reply = soapReply(message = null)).use {
        assertNull(menu(openDetails()).findItem(R.id.action_view_announcements))
    }

    @Test
    fun editsTheBoardsRoute() = SoapServer().use { server ->
        val details = openDetails()
        val boardId = persistenceManager.getBoardIds().single()

        menu(details).performIdentifierAction(R.id.action_edit, 0)
        val dialog = latestDialog()
        val origin = dialog.findViewById<AutoCompleteTextView>(R.id.originStationTextView)
        val anyDestination = dialog.findViewById<CheckBox>(R.id.checkBoxFilterCallingPoint)
        assertEquals("London Euston", origin.text.toString())
        assertTrue(anyDestination.isChecked)
        origin.setText("London Paddington")
        anyDestination.isChecked = false
        dialog.findViewById<AutoCompleteTextView>(R.id.destinationStationTextView).setText("Reading")
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))

        val board = persistenceManager.getBoard(boardId)
        assertEquals(listOf("PAD", "RDG"), listOf(board.originCode, board.destinationCode))
        returnToMain(details)
        // Three requests are needed because the third is the main screen's fetch of the edited
        // board; the check on the last request depends on it.
        idleUntil { shown(main).contains("Board edited!") && server.requests.size == 3 }
        // The edited board is fetched with PAD as crs and RDG as filterCrs.
        assertTrue(server.requests.last().contains("<ldb:crs>PAD</ldb:crs><ldb:filterCrs>RDG</ldb:filterCrs>"))
        val boards = main.findViewById<ListView>(R.id.list_view)
        assertEquals(listOf("From: London Paddington", "via Reading"), texts(rows(boards).single()).take(2))
    }

    @Test
    fun deletesTheBoardOnlyOnceConfirmed() = SoapServer().use {
        val details = openDetails()

        menu(details).performIdentifierAction(R.id.action_delete, 0)
        click(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE))
        // Cancelling leaves the screen open, so the board is still there.
        assertFalse(details.isFinishing)

        menu(details).performIdentifierAction(R.id.action_delete, 0)
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        returnToMain(details)
        idleUntil { shown(main).contains("Board deleted!") }
        assertEquals(0, main.findViewById<ListView>(R.id.list_view).adapter.count)
        assertTrue(persistenceManager.getBoardIds().isEmpty())
    }
}
