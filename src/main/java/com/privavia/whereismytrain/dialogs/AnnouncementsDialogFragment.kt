/*
 * Shows the announcements passed in the fragment arguments as one HTML message, with a Dismiss
 * button. An Open Link button is added only when a link was found in the text.
 */
package com.privavia.whereismytrain.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import com.privavia.whereismytrain.R
import com.privavia.whereismytrain.domain.Announcement

class AnnouncementsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments must exist and are read under the "announcements" key. A missing list
        // gives an empty message and no link button.
        val announcements: ArrayList<Announcement>? = arguments!!.getParcelableArrayList("announcements")

        val urls = ArrayList<String>()
        val builder = StringBuilder()
        for (i in 0 until (announcements?.size ?: 0)) {
            val text = announcements!![i].component1()
            builder.append(text)

            // The greedy pattern is matched against all the text built so far, so it captures the
            // last href up to this point. Newlines stop the dot from matching, so text containing
            // them yields no link.
            val matchEntire = """.*href="([^"]*)".*""".toRegex().matchEntire(builder.toString())
            val url = matchEntire?.groups?.get(1)?.value
            url?.let { urls.add(url) }
            // Announcements are joined with a single space, and none is added after the last one.
            if (i < announcements.size - 1) {
                builder.append(" ")
            }
        }

        val myIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_announcement_black_24dp)

        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        alertDialogBuilder.setMessage(Html.fromHtml(builder.toString()))
                .setCancelable(false)
                .setTitle("Announcements")
                .setIcon(myIcon)
                .setNegativeButton("Dismiss") { dialog, _ ->
                    dialog.cancel()
                }

        if (urls.isNotEmpty()) {
            alertDialogBuilder.setPositiveButton("Open Link") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                // Only the first collected link is opened, which is the last href in the first
                // announcement that contains one.
                intent.data = Uri.parse(urls[0])
                startActivity(intent)
            }
        }
        return alertDialogBuilder.create()
    }
}
