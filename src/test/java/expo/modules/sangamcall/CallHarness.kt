/*
 * Base for the Robolectric tests, which share state through the IncomingCall object and its static
 * fields. Before each test, host clears that state, registers a launcher activity, records every
 * MediaPlayer created, registers the bundled ringtone as playable and marks the process as cached.
 * Tests then drive a call as Android would: push hands an FCM data message to a new
 * SangamMessagingService and runs the main looper; screen builds IncomingCallActivity from the
 * intent held by the latest notification. playing, notifications and opened then read back what
 * the code under test started.
 */
package expo.modules.sangamcall

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Android and the app around the module: a launcher activity, the app's importance, known media. */
@RunWith(RobolectricTestRunner::class)
abstract class CallHarness {
  val app = RuntimeEnvironment.getApplication()
  /**
   * Filled in creation order by the create listener in host, so playing can pick the latest
   * started player.
   */
  val players = mutableListOf<ShadowMediaPlayer>()
  /** The app's JS, calling the module through Expo with the application context attached. */
  val js = SangamCallModule().apply { appContext.reactContext = app }
  /**
   * The android.resource URI of the raw resource sangam_ring; tests compare playing() against it
   * to tell that the bundled ringtone is sounding.
   */
  val classic: Uri get() = Uri.parse("android.resource://${app.packageName}/${app.resources.getIdentifier("sangam_ring", "raw", app.packageName)}")

  @Before fun host() {
    // ringing and accepted live in a singleton and outlive a test; stopAll clears both, so one
    // test's accepted call can't be claimed in the next.
    IncomingCall.stopAll(app)
    // getLaunchIntentForPackage finds only an activity with a MAIN/LAUNCHER filter; without one,
    // openApp returns early and opened() stays null.
    val launcher = ComponentName(app.packageName, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    media(classic)
    // Any importance but IMPORTANCE_FOREGROUND makes appInForeground false, so a call push rings
    // by default.
    importance(RunningAppProcessInfo.IMPORTANCE_CACHED)
  }

  /**
   * Duration 100 000 ms and no preparation delay, so a player on this source prepares and starts
   * at once.
   */
  fun media(uri: Uri) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(100_000, 0))

  /**
   * Replaces the process list with one entry whose pid is Process.myPid(), the only entry
   * appInForeground matches.
   */
  fun importance(value: Int) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
    listOf(RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = value }),
  )

  /**
   * Runs only the main-looper tasks that are due now; delayed ones such as testRing's need
   * idleFor.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** What is ringing now: the source of the started player, or null. */
  fun playing() = players.lastOrNull { it.state == ShadowMediaPlayer.State.STARTED }?.sourceUri

  /**
   * Lists only notifications still posted; cancel(ID) removes the call notification, so it reads
   * empty after a stop.
   */
  fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

  /** Android delivering an FCM data push. */
  fun push(vararg data: Pair<String, String>): SangamMessagingService {
    // A new service for each push, so each one's received list holds only that push's forwarded
    // message.
    val service = Robolectric.buildService(SangamMessagingService::class.java).create().get()
    service.onMessageReceived(message(*data))
    idle()
    return service
  }

  /**
   * The chatId comes from the callId, so "c1" gives "chat-c1", the value claimCallLink must match
   * later.
   */
  fun callPush(callId: String = "c1", caller: String = "ada de souza", type: String = "voice") =
    push("kind" to "call", "callId" to callId, "chatId" to "chat-$callId", "caller" to caller, "workspace" to "Acme", "type" to type)

  /** The screen Android opens from the call notification: its full-screen intent, or its Accept action. */
  fun screen(accept: Boolean = false): IncomingCallActivity {
    val n = notifications().last()
    // The Accept action wraps the full-screen intent plus action=accept, under request code ID +
    // 1; savedIntent is the intent inside the PendingIntent.
    val pending = if (accept) n.actions.single { it.title == "Accept" }.actionIntent else n.fullScreenIntent
    return Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(pending).savedIntent).setup().get()
  }

  /**
   * Walks depth-first in child order, so the list follows the layout order on screen.
   */
  fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

  fun tap(screen: IncomingCallActivity, label: String) {
    val found = ArrayList<View>()
    // Only the content-description flag is passed, so buttons are matched by their description;
    // single() fails unless exactly one view matches.
    screen.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    found.single().performClick()
    idle()
  }

  /**
   * Pops Robolectric's queue of started activities: each call consumes one, and it returns null
   * when none is left.
   */
  fun opened(): Intent? = shadowOf(app).nextStartedActivity
}
