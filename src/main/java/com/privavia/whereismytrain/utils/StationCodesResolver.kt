/*
 * Loads station names and codes once from two string-array resources into a lazily created
 * singleton, then answers lookups in both directions from the resulting maps. The arrays are
 * paired by index, so the names array must be at least as long as the codes array.
 */
package com.privavia.whereismytrain.utils

import android.content.Context
import com.privavia.whereismytrain.R

class StationCodesResolver private constructor(context: Context) {

  private val namesToCodes = HashMap<String, String>()
  val codesToNames = HashMap<String, String>()
  val allStationNames: List<String>

  init {
    val stationNames = context.resources.getStringArray(R.array.station_names)
    val stationCodes = context.resources.getStringArray(R.array.station_codes)

    allStationNames = listOf(*stationNames)

    // If a code or name appears more than once, the last pairing seen wins.
    for(i in stationCodes.indices) {
      val stationCode = stationCodes[i]
      val stationName = stationNames[i]
      codesToNames[stationCode] = stationName
      namesToCodes[stationName] = stationCode
    }
  }

  fun getStationNameFromCode(stationCode: String?): String? {
    return codesToNames[stationCode]
  }

  fun getStationCodeFromName(stationName: String?): String? {
    return namesToCodes[stationName]
  }

  companion object {

    private var instance: StationCodesResolver? = null

    @Synchronized
    fun getInstance(context: Context): StationCodesResolver {
      if (instance == null) {
        instance = StationCodesResolver(context)
      }
      return instance!!
    }
  }
}
