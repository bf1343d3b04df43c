/*
 * Lets the user change the origin and optional destination of the live board shown by the host
 * StationDetailsActivity. It reads station codes from the fragment arguments and turns them into
 * names through StationCodesResolver. Both autocomplete fields share one station-name adapter. A
 * checkbox decides whether the destination field is shown. On Save, the typed names are resolved
 * back to codes and passed to activity.boardUpdated, but only for the combinations the branch at
 * the end accepts.
 */
package com.privavia.whereismytrain.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.StationDetailsActivity
import com.privavia.whereismytrain.arrayadapters.StationNamesFilterAdapter
import com.privavia.whereismytrain.utils.StationCodesResolver

class EditDestinationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast runs when the dialog is built, so a host of any other type fails here, before
        // the user sees anything.
        val activity =  this.getActivity() as StationDetailsActivity
        val stationCodesResolver =  StationCodesResolver.getInstance(getActivity())

        val builder =  AlertDialog.Builder(getActivity())
        val dialogView =  getActivity().layoutInflater.inflate(R.layout.dialog_station, null)

        // Both codes come from arguments under these exact keys, so the caller must set them
        // before showing the dialog.
        val originStationCode = arguments.getString("originCode")
        val destinationStationCode = arguments.getString("destinationCode")

        val stationNamesAdapter = StationNamesFilterAdapter(dialogView.context, android.R.layout.simple_dropdown_item_1line, stationCodesResolver.allStationNames, stationCodesResolver.codesToNames)

        val originStationAutoCompleteView = dialogView.findViewById<AutoCompleteTextView>(R.id.originStationTextView)
        val filterCallingPointCheckBox = dialogView.findViewById<CheckBox>(R.id.checkBoxFilterCallingPoint)
        val destinationStationAutoCompleteView = dialogView.findViewById<AutoCompleteTextView>(R.id.destinationStationTextView)

        val currentOriginStation = stationCodesResolver.getStationNameFromCode(originStationCode)
        val currentDestinationStation = stationCodesResolver.getStationNameFromCode(destinationStationCode)

        originStationAutoCompleteView.setText(currentOriginStation)

        // A null or blank resolved name counts as "no destination", so the dialog opens with the
        // calling-at filter on.
        if (currentDestinationStation.isNullOrBlank()) {
            // No destination set, so start with the calling-at filter on
            filterCallingPointCheckBox.isChecked = true
            // The text is cleared because Save reads this field even while it is hidden, so stale
            // text would still be resolved as a destination.
            destinationStationAutoCompleteView.setText("")
            destinationStationAutoCompleteView.setVisibility(View.GONE)
        } else {
            // No calling-at
            filterCallingPointCheckBox.isChecked = false
            destinationStationAutoCompleteView.setText(currentDestinationStation)
            destinationStationAutoCompleteView.setVisibility(View.VISIBLE)
        }

        // Unchecking only shows the field again; text cleared on checking is not restored, so the
        // user must retype it.
        filterCallingPointCheckBox.setOnCheckedChangeListener {
            compoundButton, checked ->
                if (checked) {
                    destinationStationAutoCompleteView.setText("")
                    destinationStationAutoCompleteView.setVisibility(View.GONE)
                } else {
                    destinationStationAutoCompleteView.setVisibility(View.VISIBLE)
                }
        }

        // The same adapter instance serves both fields, so they offer identical suggestions.
        originStationAutoCompleteView.setAdapter(stationNamesAdapter)
        destinationStationAutoCompleteView.setAdapter(stationNamesAdapter)

        builder.setView(dialogView)
            .setTitle("Edit live board")
            .setPositiveButton("Save", DialogInterface.OnClickListener {
                dialog, id ->
                    val originStation = originStationAutoCompleteView.text.toString()
                    val destinationStation = destinationStationAutoCompleteView.text.toString()

                    // Both names are resolved here, even when the destination field is hidden.
                    val originCode = stationCodesResolver.getStationCodeFromName(originStation)
                    val destCode = stationCodesResolver.getStationCodeFromName(destinationStation)

                    // For example, origin resolves and destination is "" with a null code:
                    // boardUpdated(origin, null) runs. If the destination reads "Foo" and does not
                    // resolve, no branch calls the activity, and the board is unchanged when the
                    // dialog closes.
                    if (originCode == null) {
                        // TODO: How to find an invalid origin code?
                    } else if (destCode == null && destinationStation.isNotBlank()) {
                        // A destination that does not resolve leaves the board as it was
                    } else if (destCode == null) {
                        // No destination
                        activity.boardUpdated(originCode, null)
                    } else {
                        // User has selected both origin and destination stations
                        activity.boardUpdated(originCode, destCode)
                    }
            })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener {
                // Cancel closes the dialog without calling the activity.
                dialog, id ->
                    getDialog().cancel()
            })

        // Create the AlertDialog object and return it
        return builder.create()
    }
}
