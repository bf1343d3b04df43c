/*
 * Shows a dialog where the user picks an origin station and, if they want, a destination, both
 * with station-name autocomplete. On Save, the names are turned into station codes and the host
 * MainActivity is told about the new board. Typing "debug" or "nodebug" as the origin switches a
 * shared preference flag instead.
 */
package com.privavia.whereismytrain.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import com.privavia.whereismytrain.MainActivity
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.arrayadapters.StationNamesFilterAdapter
import com.privavia.whereismytrain.utils.StationCodesResolver

class AddDestinationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The hosting activity must be a MainActivity, or this cast throws when the dialog is
        // created.
        val listener = activity as MainActivity
        val stationCodesResolver = StationCodesResolver.getInstance(activity)
        val builder = AlertDialog.Builder(activity)

        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_station, null)
        val context = dialogView.context

        val stationNames = stationCodesResolver.allStationNames
        val codesToNames = stationCodesResolver.codesToNames

        // One adapter, built from every station name and the code-to-name map, feeds suggestions
        // to both the origin and the destination fields.
        val adapter = StationNamesFilterAdapter(context, android.R.layout.simple_dropdown_item_1line, stationNames, codesToNames)

        val textViewOrigin = dialogView.findViewById<AutoCompleteTextView>(R.id.originStationTextView)
        val checkBoxFilterCallingPoint = dialogView.findViewById<CheckBox>(R.id.checkBoxFilterCallingPoint)
        val textViewDestination = dialogView.findViewById<AutoCompleteTextView>(R.id.destinationStationTextView)

        textViewOrigin.setAdapter(adapter)
        textViewDestination.setAdapter(adapter)

        // Ticking the box clears and hides the destination. That leaves it blank on Save, which
        // resolves to a null callingAt, and a null callingAt is still allowed through to
        // boardAdded.
        checkBoxFilterCallingPoint.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                textViewDestination.setText("")
                textViewDestination.visibility = View.GONE
            } else {
                textViewDestination.visibility = View.VISIBLE
            }
        }
        builder.setView(dialogView)
                .setTitle("Add new live board")
                .setPositiveButton("Save") { _, _ ->
                    val originStation = textViewOrigin.text.toString()
                    val destinationStation = textViewDestination.text.toString()

                    // Both lookups may return null. A null callingAt from a blank destination is
                    // passed through to boardAdded unchanged.
                    val origin = stationCodesResolver.getStationCodeFromName(originStation)
                    val callingAt = stationCodesResolver.getStationCodeFromName(destinationStation)
                    // The origin text is compared exactly, including case, to switch debug_mode.
                    // This check runs before the board check, so the preference is written
                    // whatever the lookups returned.
                    if ("debug" == originStation) {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(listener)
                        val editor = preferences.edit()
                        editor.putBoolean("debug_mode", true)
                        editor.apply()
                    } else if ("nodebug" == originStation) {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(listener)
                        val editor = preferences.edit()
                        editor.putBoolean("debug_mode", false)
                        editor.apply()
                    }

                    // If the origin name, or a destination name that was typed, does not resolve,
                    // Save closes the dialog and nothing is added.
                    if (origin != null && (callingAt != null || destinationStation.isBlank())) {
                        listener.boardAdded(origin, callingAt)
                    }
                }
                .setNegativeButton("Cancel") { _, _ -> dialog!!.cancel() }
        // Both buttons close the dialog once their handler has run.
        return builder.create()
    }
}
