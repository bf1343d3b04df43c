/*
 * Shows the saved services of one departure board as a list and lets the user open a train's
 * details, edit the board's origin and destination, read announcements or delete the board.
 * onCreate loads the board through PersistenceManager using the "boardId" extra and binds its
 * services list to an adapter. The BoardUpdatedListener callbacks and onResume only ask that
 * adapter to redraw. confirmDeletionOfStation and boardUpdated both end in finishWithResult, which
 * returns the board id and an action string to the caller with RESULT_OK.
 */
package com.privavia.whereismytrain

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.privavia.whereismytrain.arrayadapters.StationDetailsArrayAdapter
import com.privavia.whereismytrain.dialogs.AnnouncementsDialogFragment
import com.privavia.whereismytrain.dialogs.ConfirmDeleteBoardDialogFragment
import com.privavia.whereismytrain.dialogs.EditDestinationDialogFragment
import com.privavia.whereismytrain.dialogs.TrainDetailsDialogFragment
import com.privavia.whereismytrain.domain.Board
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.monetization.AdDisplayTask
import com.privavia.whereismytrain.nationalrail.HttpRequestTask
import com.privavia.whereismytrain.persistence.PersistenceManager
import com.privavia.whereismytrain.preferences.SettingsActivity
import com.privavia.whereismytrain.utils.StationCodesResolver
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdView
import com.jakewharton.threetenabp.AndroidThreeTen

class StationDetailsActivity : AppCompatActivity(), BoardUpdatedListener {

    /**
     * Read from the launching intent in onCreate and echoed back in every result, so the caller
     * can tell which board was deleted or changed.
     */
    private var boardId: Long = 0
    private var board: Board? = null
    /**
     * Built over board.services, the same list instance the item click listener indexes, so list
     * positions and adapter rows match.
     */
    private var adapter: ArrayAdapter<Service>? = null
    private var listView: ListView? = null
    private var stationCodesResolver: StationCodesResolver? = null
    private var persistenceManager: PersistenceManager? = null

    /**
     * All four callbacks just redraw the list, and each assumes onCreate has already created the
     * adapter.
     */
    override fun onNoUpdate() {
        adapter!!.notifyDataSetChanged()
    }

    override fun onUpdateSuccess() {
        adapter!!.notifyDataSetChanged()
    }

    override fun onUpdateError() {
        adapter!!.notifyDataSetChanged()
    }

    override fun onPreUpdate() {
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any failure during setup, such as a missing "boardId" extra or an unknown board, is
        // logged to Crashlytics instead of crashing. The activity then keeps whatever was set up
        // before the failure.
        try {
            super.onCreate(savedInstanceState)
            // The ThreeTen backport must be initialised before any of its date and time classes
            // are used.
            AndroidThreeTen.init(this)
            setContentView(R.layout.activity_station_details)
            stationCodesResolver = StationCodesResolver.getInstance(this)
            persistenceManager = PersistenceManager.getInstance(this)

            boardId = intent.extras!!.getLong("boardId")
            board = persistenceManager!!.getBoard(boardId)

            val originStationName = stationCodesResolver!!.getStationNameFromCode(board!!.originCode)
            title = "From: $originStationName"
            listView = findViewById(R.id.list_view)

            val values = board!!.services!!
            adapter = StationDetailsArrayAdapter(this, values)
            listView!!.adapter = adapter

            listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // The position is used directly as an index into values, because the adapter
                    // shows that list in its own order.
                    val service = values[position]
                    // Positional destructuring takes the first, fourth, fifth and ninth components
                    // of Service, so reordering Service's properties would silently change these
                    // values.
                    val (serviceId, _, _, delayReason, cancelReason, _, _, _, destination) = service

                    val dialogFragment = TrainDetailsDialogFragment()
                    val args = Bundle()
                    args.putParcelable("destination", destination)
                    args.putString("delayReason", delayReason)
                    args.putString("cancelReason", cancelReason)
                    // Calling points are looked up in persistence by service id each time a row is
                    // clicked, rather than read from the Service.
                    val callingPoints = persistenceManager!!.getCallingPoints(serviceId)
                    args.putParcelableArrayList("callingPoints", callingPoints)

                    // The same arguments are also copied into the activity's own intent extras.
                    this@StationDetailsActivity.intent.putExtras(args)
                    dialogFragment.arguments = args
                    // Uses the platform fragmentManager, not the support one, and the shared TAG.
                    dialogFragment.show(fragmentManager, TAG)
                }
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
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
        }

    }

    /**
     * The menu is chosen by whether the board has messages; for example, two messages load the
     * variant with the announcements item. The method returns true even if inflation threw, so the
     * menu is still displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            val messages = board!!.messages!!
            if (messages.size > 0) {
                menuInflater.inflate(R.menu.menu_station_details_with_announcements, menu)
            } else {
                menuInflater.inflate(R.menu.menu_station_details, menu)
            }
        } catch (exception: Exception) {
            Crashlytics.logException(exception)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            R.id.action_delete -> {
                val confirmDeleteDialog = ConfirmDeleteBoardDialogFragment()
                // Not cancelable, so the dialog can only be closed through its own buttons.
                confirmDeleteDialog.isCancelable = false

                confirmDeleteDialog.show(fragmentManager, TAG)
                return true
            }
            R.id.action_edit -> {

                val editDialog = EditDestinationDialogFragment()
                val args = Bundle()
                val board = this.board!!
                args.putString("originCode", board.originCode)
                args.putString("destinationCode", board.destinationCode)
                editDialog.arguments = args
                editDialog.isCancelable = false
                editDialog.show(fragmentManager, TAG)

                return true
            }
            R.id.action_settings -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                startActivity(settingsIntent)
                return true
            }
            R.id.action_view_announcements -> {
                val announcementsDialog = AnnouncementsDialogFragment()
                val announcementArgs = Bundle()
                announcementArgs.putParcelableArrayList("announcements", board!!.messages)
                announcementsDialog.isCancelable = false
                announcementsDialog.arguments = announcementArgs
                announcementsDialog.show(fragmentManager, TAG)
                return true
            }
        }

        // Item ids not handled above fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Deletes nothing here; it only finishes with the "deleted" action and null codes, so the
     * caller acts on the returned boardId.
     */
    fun confirmDeletionOfStation() {
        finishWithResult("deleted")
    }

    /**
     * Result keys are param_result, boardId, originCode and destinationCode. setResult must come
     * before finish so the caller receives the result.
     */
    private fun finishWithResult(action: String, originCode: String? = null, destinationCode: String? = null) {
        val conData = Bundle()
        conData.putString("param_result", action)
        conData.putLong("boardId", boardId)
        conData.putString("originCode", originCode)
        conData.putString("destinationCode", destinationCode)

        val intent = Intent()
        intent.putExtras(conData)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Saves the new codes first, then starts a National Rail fetch with this activity as listener.
     * It finishes with "updated" without waiting for that fetch, and a null destinationCode is
     * passed on unchanged.
     */
    fun boardUpdated(originCode: String, destinationCode: String?) {
        persistenceManager!!.updateOriginAndDestinationBoard(boardId, originCode, destinationCode)
        val task = HttpRequestTask(this, boardId, originCode, destinationCode, this)
        task.getDataFromNationalRail()
        finishWithResult("updated", originCode, destinationCode)
    }

    companion object {
        /**
         * Every dialog this activity shows uses this same tag.
         */
        private val TAG = "StationDetailsActivity"
    }
}
