/*
 * Supplies station suggestions filtered by the typed prefix. A prefix matches a station name as a
 * whole or any word of it, ignoring case, and it also matches station codes, which add their
 * mapped names. The adapter holds a copy of stationNames, so clear and addAll in publishResults
 * never change the caller's list. The original list stays the source for every filter pass.
 */
package com.privavia.whereismytrain.arrayadapters

import android.content.Context
import android.support.annotation.LayoutRes
import android.widget.ArrayAdapter
import android.widget.Filter

import java.util.HashSet
import java.util.Locale

class StationNamesFilterAdapter(
    context: Context,
    @LayoutRes resource: Int,
    private val stationNames: List<String>,
    private val codesToNames: Map<String, String>
) : ArrayAdapter<String>(context, resource, ArrayList(stationNames)) {

    private inner class CustomFilter : Filter() {
        override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
            val results = FilterResults()

            // A null prefix returns every station name. An empty prefix also matches every name
            // and code, because startsWith("") is always true.
            if (prefix == null) {
                results.count = stationNames.size
                results.values = stationNames
            } else {
                // Names and prefix are both lowercased for matching, while codes are matched
                // against the uppercased prefix. For example, "cro" matches "East Croydon" through
                // its second word.
                val caseInsensitivePrefix = prefix.toString().lowercase(Locale.getDefault())
                val caseSensitivePrefix = prefix.toString().uppercase(Locale.getDefault())
                // A set means a name matched both by text and by code appears once. The results
                // follow the set's order, not the list's order.
                val foundItems = HashSet<String>()
                for (stationName in stationNames) {
                    val stationNameLowerCase = stationName.lowercase(Locale.getDefault())
                    // By matching the full name
                    if (stationNameLowerCase.startsWith(caseInsensitivePrefix)) {
                        foundItems.add(stationName)
                        continue
                    }
                    // By matching each word
                    val wordsList =
                        stationNameLowerCase.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (word in wordsList) {
                        if (word.startsWith(caseInsensitivePrefix)) {
                            foundItems.add(stationName)
                            break
                        }
                    }
                }
                for ((key, value) in codesToNames) {
                    if (key.startsWith(caseSensitivePrefix)) {
                        // The value mapped to a matching code is added even when that name is not
                        // in stationNames.
                        foundItems.add(value)
                    }
                }

                results.count = foundItems.size
                results.values = foundItems
            }
            return results
        }

        override fun publishResults(prefix: CharSequence?, results: FilterResults) {
            // The adapter's contents are replaced. A non-empty result notifies a change, while an
            // empty one invalidates the data set.
            clear()
            addAll(results.values as Collection<String?>)
            if (results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    override fun getFilter(): Filter {
        // Each call returns a new filter instance; it reads only the constructor's lists, never
        // the adapter's current contents.
        return CustomFilter()
    }
}
