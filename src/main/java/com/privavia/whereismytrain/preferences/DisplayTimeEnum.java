/*
 * Enumerates the two choices for how a train's time is displayed.
 */
package com.privavia.whereismytrain.preferences;

public enum DisplayTimeEnum {
	DEPARTURE_TIME,
	MINUTES_UNTIL_NEXT_TRAIN,
}
