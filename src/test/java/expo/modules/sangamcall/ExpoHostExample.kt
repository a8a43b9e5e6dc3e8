package expo.modules.sangamcall

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The start: Expo's part, as the app's JS would call it. Run it with
 * `mvn -B test -Dtest=ExpoHostExample [-Dworkspace=Name]`.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoHostExample {
  @Test fun testRing() {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric plays no audio: it is told that the bundled ringtone exists.
    val ring = app.resources.getIdentifier("sangam_ring", "raw", app.packageName)
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$ring")),
      ShadowMediaPlayer.MediaInfo(60_000, 0),
    )
    var player: MediaPlayer? = null
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

    // What Expo does: creates the module, attaches the app's context, then JS calls a function.
    val module = SangamCallModule().apply { appContext.reactContext = app }
    val workspace = System.getProperty("workspace") ?: "Sangam HQ"
    module.call("testRing", workspace)
    println("${module.name}.testRing(\"$workspace\"): a test call rings in 5 s")

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
    println("Incoming-call notification: " + (ringing?.let {
      "${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}"
    } ?: "none"))
    println("Ringtone playing: ${player?.isPlaying == true}")
  }
}
