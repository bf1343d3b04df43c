/*
 * Builds each row of a station's departure list from the Service at that position. getView reuses
 * the recycled row or inflates a new one, then fills the destination, the optional via line, the
 * platform and service-type label, the scheduled time, and an expected-time cell whose text and
 * colour depend on the service status. Rows are recycled, so each branch below sets visibility,
 * and the status branches set the text colour. This means a reused row never keeps anything from
 * the service it showed before.
 */
package com.privavia.whereismytrain.arrayadapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.domain.Service
import com.privavia.whereismytrain.domain.ServiceStatus
import com.privavia.whereismytrain.domain.ServiceTypeEnum
import com.privavia.whereismytrain.utils.DateUtils

class StationDetailsArrayAdapter(context: Context, private val values: List<Service>) :
    ArrayAdapter<Service>(context, -1, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A recycled convertView is reused instead of inflating a new one. Every child view must
        // therefore be reset below.
        val rowView = convertView ?: inflater.inflate(R.layout.list_item_station_details, parent, false)

        val imageViewWarning = rowView.findViewById<ImageView>(R.id.imageViewWarning)

        val textViewDestinationStationName = rowView.findViewById<TextView>(R.id.destinationStationName)
        val textViewPlatform = rowView.findViewById<TextView>(R.id.textViewPlatform)
        val textViewVia = rowView.findViewById<TextView>(R.id.textViewVia)
        val textViewServiceType = rowView.findViewById<TextView>(R.id.textViewServiceType)
        val textViewExpectedDepartureTime = rowView.findViewById<TextView>(R.id.textViewExpectedDepartureTime)
        val textViewScheduledDepartureTime = rowView.findViewById<TextView>(R.id.textViewScheduledDepartureTime)

        val service = values[position]

        // The destination must not be null: the !! throws a NullPointerException for any service
        // without one.
        val destinationStationName = service.destination!!.location
        textViewDestinationStationName.text = "To $destinationStationName"

        // Shows the warning icon when a delay or cancel reason exists and hides it otherwise, so a
        // recycled row's icon state is always reset.
        hideWarningIconWithEmptyCancelAndDelayReason(service, imageViewWarning)

        val colorRed = context.resources.getColor(R.color.colorRed)
        val colorPrimary = context.resources.getColor(R.color.colorPrimary)

        // GONE rather than INVISIBLE, so a row without a via line takes up no space for it.
        if (service.destination!!.via != null) {
            textViewVia.text = service.destination!!.via
            textViewVia.visibility = View.VISIBLE
        } else {
            textViewVia.visibility = View.GONE
        }

        when (service.type) {
            ServiceTypeEnum.BUS -> {
                textViewServiceType.visibility = View.VISIBLE
                textViewServiceType.text = context.resources.getString(R.string.service_bus)
                // Calling equals on the literal is null-safe, so a null platform falls through to
                // the next checks. A platform of "bus", in any letter case, is hidden the same way
                // as a null one.
                if ("bus".equals(service.platform, ignoreCase = true)) {
                    textViewPlatform.visibility = View.GONE
                } else if (service.platform != null) {
                    textViewPlatform.text = context.resources.getString(R.string.platform_with_placeholder).format(service.platform)
                    textViewPlatform.visibility = View.VISIBLE
                } else {
                    textViewPlatform.visibility = View.GONE
                }
            }

            // Trains and ferries show no type label; only the platform is shown, and only when one
            // is present.
            ServiceTypeEnum.TRAIN, ServiceTypeEnum.FERRY -> {
                textViewServiceType.visibility = View.GONE
                if (service.platform != null) {
                    textViewPlatform.text = context.resources.getString(R.string.platform_with_placeholder).format(service.platform)
                    textViewPlatform.visibility = View.VISIBLE
                } else {
                    textViewPlatform.visibility = View.GONE
                }
            }
        }

        // The scheduled time is shown for every status, including cancelled services.
        val timeToNextTrain = DateUtils.fromString(service.scheduledDeparture)
        textViewScheduledDepartureTime.text = DateUtils.convertToFormattedTime(timeToNextTrain)
        textViewScheduledDepartureTime.visibility = View.VISIBLE
        textViewExpectedDepartureTime.visibility = View.VISIBLE

        // Each status branch sets both the text and the colour, so a recycled row cannot keep the
        // red of a previous late service.
        when (service.status) {
            ServiceStatus.CANCELLED -> {
                textViewExpectedDepartureTime.text = "Cancelled"
                textViewExpectedDepartureTime.setTextColor(colorRed)
            }
            ServiceStatus.LATE -> {
                // A LATE service must have an estimatedDeparture; the !! throws if it is null.
                val timeToNextTrain = DateUtils.fromString(service.estimatedDeparture!!)
                val formattedTime = DateUtils.convertToFormattedTime(timeToNextTrain)
                val formattedMinutes = DateUtils.convertToFormattedMinutes(timeToNextTrain)
                // A minutes text of "Due" is shown on its own. Any other text gets an "In " prefix
                // before both values are put into the expected-time format string.
                if (formattedMinutes == "Due") {
                    textViewExpectedDepartureTime.text = context.resources.getString(R.string.expected_with_placeholders).format(formattedTime, "" + formattedMinutes)
                } else {
                    textViewExpectedDepartureTime.text = context.resources.getString(R.string.expected_with_placeholders).format(formattedTime, "In " + formattedMinutes)
                }
                textViewExpectedDepartureTime.setTextColor(colorRed)
            }
            ServiceStatus.DELAYED -> {
                textViewExpectedDepartureTime.text = "Delayed"
                textViewExpectedDepartureTime.setTextColor(colorRed)
            }
            ServiceStatus.ON_TIME -> {
                // For an on-time service, the minutes until departure are worked out from the
                // scheduled time, since no estimate is needed.
                val timeToNextTrain = DateUtils.fromString(service.scheduledDeparture)
                textViewExpectedDepartureTime.text = "In: ${DateUtils.convertToFormattedMinutes(timeToNextTrain)}"
                textViewExpectedDepartureTime.setTextColor(colorPrimary)
            }
        }

        return rowView
    }

    /**
     * The icon is visible when either a delay reason or a cancel reason is non-null, and hidden
     * only when both are null.
     */
    private fun hideWarningIconWithEmptyCancelAndDelayReason(
        service: Service,
        imageViewWarning: ImageView
    ) {
        if (service.delayReason == null && service.cancelReason == null) {
            imageViewWarning.visibility = View.GONE
        } else {
            imageViewWarning.visibility = View.VISIBLE
        }
    }
}
