/*
 * Builds one list row per calling point, showing the station name and a time label whose text and
 * color depend on the service status. Rows come from the list_train_details layout, and an old row
 * handed back by the list is reused when there is one. The departure time is worked out first and
 * then used by the status-specific branch that formats the label.
 */
package com.privavia.whereismytrain.arrayadapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.domain.CallingPoint
import com.privavia.whereismytrain.domain.ServiceStatus.*
import com.privavia.whereismytrain.utils.DateUtils.convertToFormattedTime
import com.privavia.whereismytrain.utils.DateUtils.fromString

/**
 * The -1 layout resource is never used for inflation, because getView is overridden and inflates
 * its own row layout.
 */
class TrainDetailsArrayAdapter(context: Context, private val values: List<CallingPoint>) : ArrayAdapter<CallingPoint>(context, -1, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // When the list passes back a recycled row it is reused, so every field set below must be
        // set again on each call or stale text and colors would show.
        val rowView = convertView ?: inflater.inflate(R.layout.list_train_details, parent, false)
        val textViewCallingPoint = rowView.findViewById<TextView>(R.id.callingPoint)
        val textViewTime = rowView.findViewById<TextView>(R.id.time)

        val callingPoint = values[position]

        val colorRed = context.resources.getColor(R.color.colorRed)
        val colorPrimary = context.resources.getColor(R.color.colorPrimary)

        textViewCallingPoint.text = callingPoint.locationName

        // LATE rows use the estimated departure, while every other status uses the scheduled one.
        // For example, a train scheduled for 10:15 and estimated at 10:22 is shown with 10:22.
        val timeToNextTrainLocalDateTime = when (callingPoint.status) {
            ON_TIME -> fromString(callingPoint.scheduledDeparture)
            DELAYED -> fromString(callingPoint.scheduledDeparture)
            // A LATE calling point must carry an estimatedDeparture, or the non-null assertion
            // throws while the row is being built.
            LATE -> fromString(callingPoint.estimatedDeparture!!)
            CANCELLED -> fromString(callingPoint.scheduledDeparture)
        }

        when (callingPoint.status) {
            ON_TIME -> {
                textViewTime.text = convertToFormattedTime(timeToNextTrainLocalDateTime)
                textViewTime.setTextColor(colorPrimary)
            }

            DELAYED -> {
                // A delayed row shows only the fixed word, with no time.
                textViewTime.text = "Delayed"
                textViewTime.setTextColor(colorRed)
            }

            LATE -> {
                // The expected_with_placeholder string is filled with the estimated time formatted
                // for display.
                textViewTime.text = String.format(context.resources.getString(R.string.expected_with_placeholder), convertToFormattedTime(timeToNextTrainLocalDateTime))
                textViewTime.setTextColor(colorRed)
            }

            CANCELLED -> {
                // Cancelled rows still show the scheduled time, inserted into the
                // cancelled_with_placeholder string.
                textViewTime.text = String.format(context.resources.getString(R.string.cancelled_with_placeholder), convertToFormattedTime(timeToNextTrainLocalDateTime))
                textViewTime.setTextColor(colorRed)
            }
        }

        return rowView
    }
}
