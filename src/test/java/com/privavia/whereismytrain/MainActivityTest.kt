package com.privavia.whereismytrain

import android.support.v7.widget.Toolbar
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = resetSingletons()

    @Test
    fun startsWithAnEmptyListAndItsMenu() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(0, activity.findViewById<ListView>(R.id.list_view).adapter.count)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertNotNull(menu.findItem(R.id.action_add))
        assertNotNull(menu.findItem(R.id.action_settings))
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
    }
}
