/*
 * Shows the saved train boards in a list, refreshes stale ones from National Rail and drives a
 * pull-to-refresh spinner from their progress. Board ids come from PersistenceManager, and each
 * stale board gets an HttpRequestTask that is handed this activity as its listener. All four
 * callbacks redraw the list, and all but onPreUpdate also decrement a shared count of outstanding
 * updates, so the spinner stops only when the last board reports. Every path that starts fetches
 * raises that count first.
 */
package com.privavia.whereismytrain

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.privavia.whereismytrain.arrayadapters.BoardsArrayAdapter
import com.privavia.whereismytrain.dialogs.AddDestinationDialogFragment
import com.privavia.whereismytrain.monetization.AdDisplayTask
import com.privavia.whereismytrain.nationalrail.HttpRequestTask
import com.privavia.whereismytrain.persistence.PersistenceManager
import com.privavia.whereismytrain.preferences.SettingsActivity
import com.privavia.whereismytrain.utils.StationCodesResolver
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdView
import com.jakewharton.threetenabp.AndroidThreeTen

import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity(), BoardUpdatedListener {

    private var adapter: ArrayAdapter<Long>? = null
    private var listView: ListView? = null
    private var persistenceManager: PersistenceManager? = null
    private var stationCodesResolver: StationCodesResolver? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    /**
     * Number of board refreshes still awaiting a finishing callback; it is raised before fetches
     * begin and lowered once by each onNoUpdate, onUpdateSuccess or onUpdateError.
     */
    private val boardsBeingUpdated: AtomicInteger = AtomicInteger(0)

    /**
     * Lowers the outstanding count by one and hides the spinner when it reaches zero, e.g. with
     * three boards the count goes 3, 2, 1, 0 and only the third completion stops refreshing.
     */
    private fun stopSwipeContainerRefreshIfNeeded() {
        val outdatedBoards = boardsBeingUpdated.decrementAndGet()
        if (outdatedBoards == 0) {
            swipeContainer!!.isRefreshing = false
        }
    }

    /**
     * The three finishing callbacks behave alike: they count one board as done and redraw the list
     * so its row shows the board's current state.
     */
    override fun onNoUpdate() {
        stopSwipeContainerRefreshIfNeeded()
        adapter!!.notifyDataSetChanged()
    }

    override fun onUpdateSuccess() {
        stopSwipeContainerRefreshIfNeeded()
        adapter!!.notifyDataSetChanged()
    }

    override fun onUpdateError() {
        stopSwipeContainerRefreshIfNeeded()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Only redraws; it does not decrement, since the board's fetch has not finished yet.
     */
    override fun onPreUpdate() {
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is logged to Crashlytics and not rethrown.
        try {
            super.onCreate(savedInstanceState)

            AndroidThreeTen.init(this)
            persistenceManager = PersistenceManager.getInstance(this)
            stationCodesResolver = StationCodesResolver.getInstance(this)

            setContentView(R.layout.activity_main)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)

            listView = findViewById(R.id.list_view)
            swipeContainer = findViewById(R.id.swipeContainer)
            // A swipe runs refresh, which restarts the count for every saved board.
            swipeContainer!!.setOnRefreshListener { refresh() }
            swipeContainer!!.setColorSchemeResources(android.R.color.holo_blue_dark,
                    android.R.color.holo_red_light,
                    android.R.color.holo_orange_dark)

            val boardIds = persistenceManager!!.getBoardIds()

            adapter = BoardsArrayAdapter(this, boardIds, stationCodesResolver!!, persistenceManager!!)
            listView!!.adapter = adapter
            // Passes the clicked board's id under "boardId" and starts for a result, so
            // onActivityResult can learn whether it was deleted or edited.
            listView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                // Launch station details activity
                val intent = Intent(this, StationDetailsActivity::class.java)
                val args = Bundle()
                args.putLong("boardId", boardIds[position])
                intent.putExtras(args)
                startActivityForResult(intent, MAIN_ACTIVITY_REQUEST_CODE)
            }

            val mAdView = findViewById<AdView>(R.id.adView)
            val task = AdDisplayTask(mAdView, applicationContext)
            task.execute()
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
        }
    }

    override fun onResume() {
        try {
            super.onResume()

            adapter!!.notifyDataSetChanged()

            val boardIds = persistenceManager!!.getBoardIds()
            // With no boards the spinner is never shown, so no callback is needed to hide it.
            if (!boardIds.isEmpty()) {
                swipeContainer!!.isRefreshing = true
                // Added before the loop, because boards updated within the last minute call
                // onNoUpdate synchronously and decrement straight away. Added, not set, so a fetch
                // started before this resume (an edited board's) stays counted.
                boardsBeingUpdated.addAndGet(boardIds.size)
                updateOutdatedBoards(boardIds)
            }
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
        }
    }

    /**
     * Fetches each board whose last update is over a minute old and counts the rest as done, e.g.
     * a board updated 45 s ago has age 45000 ms, not over 60000, so it gets onNoUpdate, while one
     * at 61 s is fetched.
     */
    private fun updateOutdatedBoards(boardIds: List<Long>) {
        for (boardId in boardIds) {
            val board = persistenceManager!!.getBoard(boardId)
            val (updatedAt, _, _, originCode, destinationCode) = board
            val age = System.currentTimeMillis() - updatedAt
            if (age > ONE_MINUTE_MILLIS) {
                updateBoard(boardId, originCode!!, destinationCode)
            } else {
                onNoUpdate()
            }
        }
    }

    /**
     * Each call makes a fresh HttpRequestTask, handing it this activity twice, as context and as
     * listener.
     */
    private fun updateBoard(boardId: Long, originCode: String, destinationCode: String?) {
        val task = HttpRequestTask(this, boardId, originCode, destinationCode, this)
        task.getDataFromNationalRail()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results from the details screen are handled; other codes and cancellations
        // change nothing.
        if (requestCode == MAIN_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val res = data!!.extras
            val result = res.getString("param_result")
            // Removes the board from storage and from the adapter so the list and saved ids stay
            // matched.
            if ("deleted" == result) {
                Snackbar.make(listView!!, "Board deleted!", Snackbar.LENGTH_SHORT).show()
                val boardId = res.getLong("boardId")
                persistenceManager!!.deleteBoard(boardId)
                adapter!!.remove(boardId)
                adapter!!.notifyDataSetChanged()
            } else if ("updated" == result) {
                Snackbar.make(listView!!, "Board edited!", Snackbar.LENGTH_SHORT).show()
                val boardId = res.getLong("boardId")
                val originCode = res.getString("originCode")
                val destinationCode = res.getString("destinationCode")
                adapter!!.notifyDataSetChanged()
                boardsBeingUpdated.incrementAndGet()
                updateBoard(boardId, originCode, destinationCode)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.action_add -> {
                val boardIds = persistenceManager!!.getBoardIds()

                // With MAX_BOARDS, six, already saved, adding is refused with a message instead of
                // opening the dialog.
                if (boardIds.size >= MAX_BOARDS) {
                    Snackbar.make(listView!!, String.format("Limit of %s boards reached", MAX_BOARDS), Snackbar.LENGTH_SHORT).show()
                } else {
                    val dialog = AddDestinationDialogFragment()
                    // Back presses and touches outside do not dismiss the dialog.
                    dialog.isCancelable = false
                    dialog.show(fragmentManager, TAG)
                }
                true
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unlike onResume, this sets the count to the number of boards, discarding any count left from
     * earlier fetches.
     */
    private fun refresh() {
        val boardIds = persistenceManager!!.getBoardIds()
        // An empty list stops the spinner here, since no callback will arrive to do it.
        if (boardIds.isEmpty()) {
            swipeContainer!!.isRefreshing = false
        }
        boardsBeingUpdated.set(boardIds.size)
        for (boardId in boardIds) {
            val board = persistenceManager!!.getBoard(boardId)
            val (updatedAt, _, _, originCode, destinationCode) = board
            val age = System.currentTimeMillis() - updatedAt
            if (age > ONE_MINUTE_MILLIS) {
                updateBoard(boardId, originCode!!, destinationCode)
            } else {
                onNoUpdate()
            }
        }
    }

    /**
     * Saves the new board, appends its id to the list and fetches it; the count is reset to one
     * for that single fetch.
     */
    fun boardAdded(originCode: String, destinationCode: String?) {
        Snackbar.make(listView!!, "Board added!", Snackbar.LENGTH_SHORT).show()
        swipeContainer!!.isRefreshing = true
        boardsBeingUpdated.set(1)
        val boardId = persistenceManager!!.saveNewBoard(originCode, destinationCode)
        adapter!!.add(boardId)
        adapter!!.notifyDataSetChanged()
        updateBoard(boardId, originCode, destinationCode)
    }

    companion object {
        private const val TAG = "MainActivity"

        private const val MAIN_ACTIVITY_REQUEST_CODE = 100

        /**
         * Boards updated within this many milliseconds, 60000, are not fetched again.
         */
        private const val ONE_MINUTE_MILLIS: Long = 60 * 1000

        private const val MAX_BOARDS = 6
    }
}
