/*
 * Tests how SangamMessagingService routes FCM data pushes. A parsable call push, while the app
 * isn't in the foreground, rings with a full-screen notification and the bundled ringtone. Every
 * other push goes to Expo's service, where received records it. A call-end push ends only the call
 * with its callId and is not passed on.
 */
package expo.modules.sangamcall

import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingTest : CallHarness() {
  @Test fun callPushRingsWithAFullScreenNotification() {
    callPush()
    val n = notifications().single()
    assertEquals("ada de souza", n.extras.getString(Notification.EXTRA_TITLE))
    // The full-screen intent must open IncomingCallActivity.
    assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component?.className)
    assertEquals("Accept", n.actions.single().title)
    assertEquals(classic, playing())
  }

  @Test fun otherPushesForegroundCallsAndUnparsedCallsGoToExpo() {
    val other = push("kind" to "chat", "callId" to "c1", "chatId" to "chat")
    // With no callId, Call.from returns null, so this push is forwarded instead of ringing.
    val unparsed = push("kind" to "call", "chatId" to "chat")
    importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    val foreground = callPush()
    // Each of the three services forwarded its one push to Expo.
    assertEquals(listOf(1, 1, 1), listOf(other, unparsed, foreground).map { it.received.size })
    assertTrue(notifications().isEmpty())
    assertNull(playing())
  }

  @Test fun callEndClosesOnlyThatCall() {
    callPush()
    val screen = screen()
    // An end for "c2" doesn't match the ringing "c1", so nothing stops.
    val otherEnd = push("kind" to "call-end", "callId" to "c2")
    assertFalse(screen.isFinishing)
    assertEquals(1, notifications().size)
    assertTrue(playing() != null)

    val end = push("kind" to "call-end", "callId" to "c1")
    assertTrue(screen.isFinishing)
    assertTrue(notifications().isEmpty())
    assertNull(playing())
    assertTrue(otherEnd.received.isEmpty() && end.received.isEmpty())

    // A call that ends before its ringtone got to start does not ring. One service takes both
    // pushes, as building another (push) would run the looper between them.
    val service = Robolectric.buildService(SangamMessagingService::class.java).create().get()
    // Both messages reach the service before idle runs, so the end arrives before the ringtone
    // starts.
    listOf("call", "call-end").forEach { service.onMessageReceived(message("kind" to it, "callId" to "c3", "chatId" to "chat-c3")) }
    idle()
    assertNull(playing())
  }
}
