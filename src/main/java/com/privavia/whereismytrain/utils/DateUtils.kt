/*
 * Parses ISO local date-time strings and turns departure times into short display text, measured
 * against the current wall-clock time in the London zone. Both convertToFormattedMinutes and
 * shouldDisplay read the now property, so each call takes a fresh clock reading.
 */
package com.privavia.whereismytrain.utils

import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

object DateUtils {

    private val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    private val formatterHuman = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Parsed times carry no zone, so comparing them with now treats them as London local times.
     */
    private val zoneId = ZoneId.of("Europe/London")

    fun fromString(dateTimeAsString: String): LocalDateTime {
        return LocalDateTime.parse(dateTimeAsString, formatter)
    }

    private val now: LocalDateTime
        get() = LocalDateTime.now(zoneId)

    fun convertToFormattedTime(time: LocalDateTime): String? {
        return time.format(formatterHuman)
    }

    fun convertToFormattedMinutes(scheduledDeparture: LocalDateTime): String? {
        val currentTime = now
        // toMinutes truncates toward zero: 59 min 50 s left shows 59m, and 30 s left gives 0,
        // which shows as Due.
        val durationToNextTrain = Duration.between(currentTime, scheduledDeparture)
        val minutesToTrain = durationToNextTrain.toMinutes()
        val hoursToTrain = durationToNextTrain.toHours()
        return if (minutesToTrain <= 0) {
            "Due"
        } else if (minutesToTrain < 60) {
            "${minutesToTrain}m"
        } else if (minutesToTrain % 60L == 0L) {
            "${hoursToTrain}h"
        } else {
            // Removing the whole hours leaves the remainder: 135 minutes gives 2 hours and 15
            // minutes, shown as 2h 15m.
            val adjustedMinsToTrain = durationToNextTrain.minusHours(hoursToTrain).toMinutes()
            "${hoursToTrain}h ${adjustedMinsToTrain}m"
        }
    }

    fun shouldDisplay(
        scheduledDeparture: String,
        estimatedDeparture: String?,
        lastUpdated: Long
    ): Boolean {
        val departureDate = if (estimatedDeparture != null) {
            estimatedDeparture
        } else {
            scheduledDeparture
        }
        val now = this.now
        // The estimated time takes priority when present. A train that left 4 minutes ago gives -4
        // and stays shown, while -5 hides it.
        val until = now.until(fromString(departureDate), ChronoUnit.MINUTES)
        // Trains stay visible until five minutes after departure
        return until > -5
    }
}
