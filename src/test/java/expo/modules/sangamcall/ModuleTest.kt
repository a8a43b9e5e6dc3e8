/*
 * Calls SangamCallModule's functions by name, as the app's JS does, and checks what Android sees
 * afterwards. It covers the ongoing-call foreground service, stopping a ring, and the test ring
 * that comes five seconds later. It also covers the full-screen-intent permission and its settings
 * page. A module with no attached context must leave everything alone.
 */
package expo.modules.sangamcall

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/** The module's functions, called as the app's JS calls them. */
class ModuleTest : CallHarness() {
  @Test fun ongoingCallStartsInTheForegroundAndStops() {
    js.call("startOngoingCall", "Team sync")
    // startOngoingCall only asks for the service to start, so the test builds the service from
    // that intent and runs its start command.
    val started = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(OngoingCallService::class.java, started).create().startCommand(0, 1).get()
    val n = shadowOf(service).lastForegroundNotification
    assertEquals("Team sync", n.extras.getString(Notification.EXTRA_TITLE))
    // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    js.call("stopOngoingCall")
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test fun ongoingCallStopsItselfWhenRefusedTheForeground() {
    val service = Robolectric.buildService(OngoingCallService::class.java).create().get()
    // Makes startForeground throw, as Android does when a foreground start isn't allowed; the
    // service must stop itself instead of failing.
    shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
    service.onStartCommand(null, 0, 1)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun stopRingingStopsThatCall() {
    callPush()
    // "c1" matches the ringing callId, so the sound stops and the notification is cancelled.
    js.call("stopRinging", "c1")
    idle()
    assertNull(playing())
    assertTrue(notifications().isEmpty())
  }

  @Test fun stopAllEndsTheRingingCallAndForgetsTheAcceptedOne() {
    callPush("c1")
    // Accepting c1 stores it in accepted; c2 then rings on its own screen.
    tap(screen(), "Accept")
    callPush("c2")
    val screen = screen()
    // stopAll stops c2's ring, closes its screen through the CALL_ENDED broadcast with a null
    // callId, and drops c1, so the claim below fails.
    js.call("stopAll")
    idle()
    assertTrue(screen.isFinishing)
    assertNull(playing())
    assertTrue(notifications().isEmpty())
    assertFalse(js.call("claimCallLink", "chat-c1", "ada de souza", "voice") as Boolean)
  }

  @Test fun testRingRingsFiveSecondsLater() {
    js.call("testRing", "Acme")
    // At 4 999 ms nothing is posted yet; one more millisecond reaches the 5 s delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_999))
    assertTrue(notifications().isEmpty())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    val n = notifications().single()
    assertEquals("Sangam is calling you", n.extras.getString(Notification.EXTRA_TITLE))
    // kindLabel gives "Voice call" for a type other than "video", followed by the workspace.
    assertEquals("Voice call · Acme", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(classic, playing())
  }

  @Test fun canRingFullScreenFollowsThePermission() {
    // Robolectric's notification service can't grant or withdraw it: a stand-in answers for the system.
    val system = ReflectionHelpers.getStaticField<Any>(NotificationManager::class.java, "sService")
    val service = Class.forName("android.app.INotificationManager")
    try {
      val answers = listOf(true, false).map { granted ->
        val proxy = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, _, _ -> granted }
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", proxy)
        js.call("canRingFullScreen")
      }
      assertEquals(listOf(true, false), answers)
    } finally {
      // Restored in finally, so later tests get Robolectric's own notification service back.
      ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", system)
    }
  }

  @Test fun openFullScreenSettingsOpensThisAppsToggle() {
    js.call("openFullScreenSettings")
    val open = opened()!!
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, open.action)
    // The package: URI opens the toggle for this app alone.
    assertEquals("package:${app.packageName}", open.dataString)
  }

  @Test fun withoutAContextFunctionsDoNothing() {
    val bare = SangamCallModule()
    // The ring comes through the harness's own service, not through bare.
    callPush()
    bare.call("stopRinging", "c1")
    bare.call("stopAll")
    bare.call("startOngoingCall", "Team sync")
    bare.call("setRingSound", "silent", null, 0)
    bare.call("testRing", "Acme")
    bare.call("openFullScreenSettings")
    // Six seconds runs past testRing's 5 s delay, so a scheduled test ring would have been posted
    // by now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    // Without a context, canRingFullScreen answers true.
    assertTrue(bare.call("canRingFullScreen") as Boolean)
    // Still c1's notification: stopRinging, stopAll and testRing had no effect.
    assertEquals("ada de souza", notifications().single().extras.getString(Notification.EXTRA_TITLE))
    assertNull(shadowOf(app).nextStartedService)
    assertNull(opened())
    callPush("c2")
    // The "silent" setting never took effect, so c2 still plays.
    assertNotNull(playing())
  }
}
