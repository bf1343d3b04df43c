/*
 * Callbacks reporting each stage of one board's refresh attempt.
 */
package com.privavia.whereismytrain

interface BoardUpdatedListener {
    fun onNoUpdate()
    fun onUpdateSuccess()
    fun onUpdateError()
    fun onPreUpdate()
}
