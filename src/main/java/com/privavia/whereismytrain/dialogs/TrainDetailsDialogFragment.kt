/*
 * Shows the details of one train, all read from the fragment arguments: delay and cancel reasons,
 * destination with an optional via line, and a list of calling points. Each optional text view is
 * hidden or shown to match its value, so the layout collapses around missing data. The caller must
 * put a non-null Destination under "destination", because it is dereferenced with !!.
 */
package com.privavia.whereismytrain.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.arrayadapters.TrainDetailsArrayAdapter
import com.privavia.whereismytrain.domain.CallingPoint
import com.privavia.whereismytrain.domain.Destination

class TrainDetailsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity =  this.getActivity()
        val builder =  AlertDialog.Builder(activity)

        val dialogView =  activity.layoutInflater.inflate(R.layout.dialog_train, null)

        // These keys must match the ones the caller writes into the arguments Bundle.
        val delayReason = this.arguments.getString("delayReason")
        val cancelReason = this.arguments.getString("cancelReason")
        val destination = this.arguments.getParcelable<Destination>("destination")
        val callingPoints = this.arguments.getParcelableArrayList<CallingPoint>("callingPoints")

        val callingPointsListView = dialogView.findViewById<ListView>(R.id.list_viewCallingPoints)
        val destinationTextView = dialogView.findViewById<TextView>(R.id.textViewDestination)
        val viaTextView = dialogView.findViewById<TextView>(R.id.textViewVia)
        val cancelReasonTextView = dialogView.findViewById<TextView>(R.id.textViewCancelReason)
        val delayReasonTextView = dialogView.findViewById<TextView>(R.id.textViewDelayReason)

        // Null, empty and whitespace-only reasons are treated alike; a reason of "  " hides the
        // view.
        if (delayReason == null || delayReason.isBlank()) {
            delayReasonTextView.setVisibility(View.GONE)
        } else {
            delayReasonTextView.setText(delayReason)
            delayReasonTextView.setVisibility(View.VISIBLE)
        }

        if (cancelReason == null || cancelReason.isBlank()) {
            cancelReasonTextView.setVisibility(View.GONE)
        } else {
            cancelReasonTextView.setText(cancelReason)
            cancelReasonTextView.setVisibility(View.VISIBLE)
        }

        // The calling-point list is passed on as read, with no null or empty check in this method.
        val adapter = TrainDetailsArrayAdapter(activity, callingPoints)

        callingPointsListView.setAdapter(adapter)

        // If "destination" is absent, !! throws a NullPointerException while the dialog is being
        // built.
        val destinationText = destination!!.location
        destinationTextView.text = destinationText

        val viaText = destination.via
        // Only null hides the via line; an empty string leaves it visible but blank, unlike the
        // reason checks above.
        if (viaText != null) {
            viaTextView.text = viaText
            viaTextView.setVisibility(View.VISIBLE)
        } else {
            viaTextView.setVisibility(View.GONE)
        }

        builder.setView(dialogView)
            .setPositiveButton("Dismiss", DialogInterface.OnClickListener {
                dialog, id ->
                    getDialog().cancel()
            })

        // Create the AlertDialog object and return it
        return builder.create()
    }
}
