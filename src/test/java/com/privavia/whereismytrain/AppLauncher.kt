package com.privavia.whereismytrain

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ListView
import com.privavia.whereismytrain.persistence.PersistenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in Robolectric, its host here, as the launcher would, against the National Rail
 * service at the national.rail.url property. The boards property holds the boards the user has
 * saved, each an origin CRS code or ORIGIN-DESTINATION. Prints each row of the main screen and
 * saves a picture of it as target/main-screen.png. Run by ./start-app, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putString("national_rail_url", System.getProperty("national.rail.url")).commit()
        for (board in System.getProperty("boards", "").split(" ").filter { it.isNotEmpty() }) {
            PersistenceManager.getInstance(application).saveNewBoard(board.substringBefore("-"), board.substringAfter("-", "").ifEmpty { null })
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        idleUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val list = activity.findViewById<ListView>(R.id.list_view)
        println("Main screen: ${list.adapter.count} boards")
        for (row in rows(list)) {
            println(texts(row).joinToString(" | "))
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
