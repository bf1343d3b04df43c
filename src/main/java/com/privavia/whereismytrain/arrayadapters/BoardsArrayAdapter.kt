/*
 * Fills each row of a list of boards. The adapter holds only board ids, and each time a row is
 * drawn, getView loads that board through the persistence manager and resolves its station codes
 * to names. It then writes the origin, the destination, the announcement icon, the upcoming trains
 * and a last-updated line. Display preferences are read from default shared preferences on every
 * getView call, so a changed setting shows on the next redraw. getNextTrains builds an HTML string
 * of coloured departures that Html.fromHtml turns into spans, and setLastUpdatedText both makes
 * its view visible and returns the age text.
 */
package com.privavia.whereismytrain.arrayadapters

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.UpdateStatus
import com.privavia.whereismytrain.persistence.PersistenceManager
import com.privavia.whereismytrain.preferences.DisplayTimeEnum
import com.privavia.whereismytrain.utils.DateUtils
import com.privavia.whereismytrain.utils.StationCodesResolver

class BoardsArrayAdapter(
        context: Context,
        private val values: List<Long>,
        private val stationCodesResolver: StationCodesResolver,
        private val persistenceManager: PersistenceManager
) : ArrayAdapter<Long>(context, -1, values) {
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Hex colours used in the font tags of the next-trains HTML: primary for on-time trains, red
     * for delayed, late and cancelled trains and for the no-services text.
     */
    val colorPrimary = "#3f51b5"
    val colorRed = "#DD0000"

    companion object {
        /**
         * 120000 ms; boards refreshed more recently than this show no last-updated line.
         */
        private const val TWO_MINUTES_MILLIS: Long = 1000 * 60 * 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val displayTimePreference = preferences.getString("display_times", DisplayTimeEnum.DEPARTURE_TIME.name)
        val displayTime = DisplayTimeEnum.valueOf(displayTimePreference)
        val displayCancelledTrains = preferences.getBoolean("display_cancelled_trains", false)
        // A recycled row is reused as it stands, so every view whose visibility depends on the
        // board is set in both branches below; otherwise a row could keep the state of an earlier
        // board.
        val rowView = convertView ?: inflater.inflate(R.layout.list_item, parent, false)
        val textViewOriginStationName = rowView.findViewById<TextView>(R.id.textViewOriginStationName)
        val textViewDestinationStationName = rowView.findViewById<TextView>(R.id.textViewDestinationStationName)
        val textViewNextTrains = rowView.findViewById<TextView>(R.id.textViewNextTrains)
        val textViewLastUpdated = rowView.findViewById<TextView>(R.id.textViewLastUpdated)
        val imageAnnouncement = rowView.findViewById<ImageView>(R.id.imageAnnouncement)
        val boardId = values[position]
        // The board is fetched on each call, not cached. The destructuring relies on the component
        // order of the board type: last-updated time first, update status third, then origin,
        // destination, announcements and services.
        val (lastUpdated, _, status, originCode, destinationCode, announcements, services) = persistenceManager.getBoard(boardId)
        val originStationName = stationCodesResolver.getStationNameFromCode(originCode)
        val destinationStationName = stationCodesResolver.getStationNameFromCode(destinationCode)
        textViewOriginStationName.text = "From: $originStationName"
        if (announcements!!.size > 0) {
            imageAnnouncement.visibility = View.VISIBLE
        } else {
            imageAnnouncement.visibility = View.GONE
        }
        val viaWithPlaceHolder = String.format(context.resources.getString(R.string.via_with_placeholder), destinationStationName)
        // The destination line is hidden when the resolver gives no name for the destination code.
        if (destinationStationName != null) {
            textViewDestinationStationName.text = String.format(viaWithPlaceHolder, destinationStationName)
            textViewDestinationStationName.visibility = View.VISIBLE
        } else {
            textViewDestinationStationName.visibility = View.GONE
        }
        val now = System.currentTimeMillis()
        val ageInMillis = now - lastUpdated
        val nextTrains = getNextTrains(5, services!!, displayTime, displayCancelledTrains)
        textViewNextTrains.setText(Html.fromHtml(nextTrains), TextView.BufferType.SPANNABLE)
        // A last-updated value of 0 marks a board that was never refreshed; the format gets the
        // never string and an empty second argument.
        if (lastUpdated == 0L) {
            val lastUpdatedWithPlaceholders = context.resources.getString(R.string.last_updated_with_placeholders)
            val neverUpdatedText = String.format(lastUpdatedWithPlaceholders, context.resources.getString(R.string.never), "")
            textViewLastUpdated.text = neverUpdatedText
            textViewLastUpdated.visibility = View.VISIBLE
        } else if (ageInMillis < TWO_MINUTES_MILLIS) {
            textViewLastUpdated.visibility = View.GONE
        } else {
            val lastUpdatedText = setLastUpdatedText(textViewLastUpdated, ageInMillis, status)
            textViewLastUpdated.text = lastUpdatedText
        }
        return rowView
    }

    private fun getNextTrains(maxServices: Int, services: ArrayList<Service>, displayTime: DisplayTimeEnum, displayCancelledTrains: Boolean): String {
        val nextTrainsBuilder: StringBuilder = if (displayTime == DisplayTimeEnum.MINUTES_UNTIL_NEXT_TRAIN) {
            StringBuilder("Next trains in: ")
        } else {
            StringBuilder("Next trains at: ")
        }
        // Order follows scheduled departure; a late train keeps its scheduled place even though
        // its shown time comes from lateTime.
        val sortedServices = services.sortedBy { it.scheduledDeparture }
        var i = 0
        // i counts every service examined, including hidden cancelled ones, so those still use up
        // one of the maxServices slots: with 5 slots and the earliest train cancelled and hidden,
        // four times are shown.
        while (i < sortedServices.size && i < maxServices) {
            val service = sortedServices[i]
            val (_, _, _, _, _, time, lateTime, status) = service
            // Only LATE services take their time from lateTime; the other statuses use the
            // scheduled time field.
            val timeToNextTrainLocalDateTime = when (status) {
                ServiceStatus.ON_TIME -> DateUtils.fromString(time)
                ServiceStatus.DELAYED -> DateUtils.fromString(time)
                ServiceStatus.LATE -> DateUtils.fromString(lateTime!!)
                ServiceStatus.CANCELLED -> DateUtils.fromString(time)
            }
            val timeToNextTrain = when (displayTime) {
                DisplayTimeEnum.MINUTES_UNTIL_NEXT_TRAIN -> DateUtils.convertToFormattedMinutes(timeToNextTrainLocalDateTime)
                DisplayTimeEnum.DEPARTURE_TIME -> DateUtils.convertToFormattedTime(timeToNextTrainLocalDateTime)
            }
            /** show slightly different copy if the train is delayed or cancelled */
            var skipSeparator = false
            when (status) {
                ServiceStatus.ON_TIME -> nextTrainsBuilder.append("<font color='$colorPrimary'>").append(timeToNextTrain).append("</font>")
                ServiceStatus.DELAYED -> nextTrainsBuilder.append("<font color='$colorRed'>").append(timeToNextTrain).append(" (delayed)").append("</font>")
                ServiceStatus.CANCELLED -> if (displayCancelledTrains) nextTrainsBuilder.append("<font color='$colorRed'>").append(timeToNextTrain).append(" (cancelled)").append("</font>") else skipSeparator = true
                ServiceStatus.LATE -> nextTrainsBuilder.append("<font color='$colorRed'>").append(timeToNextTrain).append("</font>")
            }
            // A separator follows an entry unless it is the last service examined; three on-time
            // services give "a,  b,  c" inside their font tags.
            if (!skipSeparator && i < sortedServices.size - 1 && i < maxServices - 1) {
                nextTrainsBuilder.append(",  ")
            }
            i++
        }
        // i stays 0 only when the services list is empty; if every examined service is a hidden
        // cancellation, only the heading remains.
        if (i == 0) {
            nextTrainsBuilder.append("<font color='").append(colorRed).append("'>").append("No services from this station").append("</font>")
        }
        // A hidden cancelled train at the end leaves the separator of the entry before it.
        return nextTrainsBuilder.toString().removeSuffix(",  ")
    }

    private fun setLastUpdatedText(textViewLastUpdated: TextView, ageInMillis: Long, updateStatus: UpdateStatus): String {
        val lastUpdatedText: String
        textViewLastUpdated.visibility = View.VISIBLE
        // Integer division truncates: an age of 150 minutes gives hours 2, and 90 minutes gives
        // hours 1, which selects the singular "hour ago".
        val seconds = ageInMillis / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        // The format string depends on the update status; each receives a number or phrase as the
        // first argument and a unit phrase as the second.
        val stringToUse = when (updateStatus) {
            UpdateStatus.SUCCESS -> R.string.last_updated_with_placeholders
            UpdateStatus.PENDING -> R.string.update_pending
            UpdateStatus.FAILED -> R.string.last_updated_with_placeholders_failure
        }

        // getView only calls this for ages of two minutes or more, so this branch covers 2 to 59
        // minutes.
        if (minutes < 60) {
            lastUpdatedText = String.format(context.resources.getString(stringToUse), minutes, "minutes ago")
        } else if (hours == 1L) {
            lastUpdatedText = String.format(context.resources.getString(stringToUse), hours, "hour ago")
        } else if (hours < 12) {
            lastUpdatedText = String.format(context.resources.getString(stringToUse), hours, "hours ago")
        } else {
            // From 12 hours on, the first argument carries the whole phrase and the second is
            // empty.
            lastUpdatedText = String.format(context.resources.getString(stringToUse), "more than 12 hours ago", "")
        }
        return lastUpdatedText
    }
}
