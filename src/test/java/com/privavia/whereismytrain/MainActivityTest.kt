/*
 * Robolectric tests of MainActivity's toolbar actions. The tests add boards through the add
 * dialog, run into the limit on saved boards and use pull to refresh. Each test drives the real
 * activity through startMain and the menu. It then waits with idleUntil for the asynchronous
 * dialog, fetch or refresh to settle, and checks the rows, the shown texts, the stored boards and
 * the requests the SoapServer received.
 */
package com.privavia.whereismytrain

import android.app.AlertDialog
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.widget.AutoCompleteTextView
import android.widget.ListView
import com.privavia.whereismytrain.persistence.DatabaseHelper
import com.privavia.whereismytrain.persistence.PersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSingletons()

    /**
     * The menu is taken from the toolbar, so performIdentifierAction runs the same handler a tap
     * on the item would.
     */
    private fun menu(activity: MainActivity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

    /**
     * Each row becomes its first text, the line naming its origin.
     */
    private fun rows(activity: MainActivity) = rows(activity.findViewById<ListView>(R.id.list_view)).map { texts(it).first() }

    @Test
    fun startsWithAnEmptyListAndItsMenu() {
        val activity = startMain()

        assertEquals(0, activity.findViewById<ListView>(R.id.list_view).adapter.count)
        assertNotNull(menu(activity).findItem(R.id.action_add))
        assertNotNull(menu(activity).findItem(R.id.action_settings))
        // The activity must start without writing anything under this log tag.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
    }

    private fun addBoard(activity: MainActivity, origin: String) {
        // Opening the add dialog, typing the origin name and confirming adds a board the way a
        // user would; the wait then holds until the dialog closes.
        menu(activity).performIdentifierAction(R.id.action_add, 0)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<AutoCompleteTextView>(R.id.originStationTextView).setText(origin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
    }

    @Test
    fun addsABoardAndFetchesIt() = SoapServer().use { server ->
        val activity = startMain()

        addBoard(activity, "London Euston")
        // The station name London Euston resolves to the code EUS, and the new board is fetched at
        // once.
        idleUntil { server.requests.size == 1 && rows(activity).isNotEmpty() }
        assertTrue(shown(activity).contains("Board added!"))
        assertEquals(listOf("From: London Euston"), rows(activity))
        assertTrue(server.requests.single().contains("<ldb:crs>EUS</ldb:crs><"))

        // The text debug adds no board; instead it turns on the debug_mode preference.
        addBoard(activity, "debug")
        assertEquals(1, PersistenceManager.getInstance(context).getBoardIds().size)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug_mode", false))
    }

    @Test
    fun addsNoMoreThanSixBoards() {
        // Six saved boards is the limit, so asking to add another must show the limit message and
        // open no dialog.
        repeat(6) { PersistenceManager.getInstance(context).saveNewBoard("EUS", null) }
        SoapServer().use { startMain() }.let { activity ->
            ShadowDialog.reset()
            menu(activity).performIdentifierAction(R.id.action_add, 0)
            idleUntil { shown(activity).contains("Limit of 6 boards reached") }
            assertEquals(null, ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun pullToRefreshFetchesTheBoardsOlderThanAMinute() = SoapServer().use { server ->
        val persistenceManager = PersistenceManager.getInstance(context)
        val old = persistenceManager.saveNewBoard("EUS", null)
        persistenceManager.saveNewBoard("PAD", null)
        val activity = startMain()
        // Starting the screen fetches each saved board once.
        assertEquals(2, server.requests.size)
        DatabaseHelper(context).writableDatabase.use {
            // The EUS board is aged to two minutes, while the PAD board stays just fetched.
            it.execSQL("UPDATE boards SET last_updated = ? WHERE board_id = ?", arrayOf<Any>(System.currentTimeMillis() - 120_000, old))
        }

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipe.isRefreshing = true
        // The refresh listener is read from the layout's private field, then called directly in
        // place of a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { !swipe.isRefreshing }
        // Only the board older than a minute is fetched again, so one request is added, and it is
        // for EUS.
        assertEquals(3, server.requests.size)
        assertTrue(server.requests.last().contains("<ldb:crs>EUS</ldb:crs>"))
    }
}
