package com.privavia.whereismytrain.monetization

import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

/**
 * Builds a banner ad request off the main thread, then loads it into the AdView on the main
 * thread.
 */
class AdDisplayTask(private val adView: AdView, private val context: Context) : AsyncTask<Void, Void, AdRequest>() {

    override fun doInBackground(vararg params: Void?): AdRequest {
        MobileAds.initialize(context)
        return AdRequest.Builder().build()
    }

    override fun onPostExecute(adRequest: AdRequest) {
        adView.loadAd(adRequest)
    }
}
