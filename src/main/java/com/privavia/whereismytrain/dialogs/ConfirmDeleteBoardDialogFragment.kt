/*
 * Asks the user to confirm deleting a board, and calls confirmDeletionOfStation on the host
 * activity only when Delete is pressed.
 */
package com.privavia.whereismytrain.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.StationDetailsActivity

class ConfirmDeleteBoardDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The host must be a StationDetailsActivity, or this cast throws when the dialog is
        // created.
        val listener = activity as StationDetailsActivity
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.confirmDeleteBoard)
                .setPositiveButton(R.string.delete) { _, _ ->
                    listener.confirmDeletionOfStation()
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    // Don't do anything, don't delete the board
                }
        return builder.create()
    }
}
