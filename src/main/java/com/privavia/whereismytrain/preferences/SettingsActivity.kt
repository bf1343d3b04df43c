package com.privavia.whereismytrain.preferences

import android.os.Bundle
import android.preference.PreferenceActivity
import com.privavia.whereismytrain.R

/**
 * Edits the default shared preferences that BoardsArrayAdapter reads: display_times and
 * display_cancelled_trains.
 */
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
