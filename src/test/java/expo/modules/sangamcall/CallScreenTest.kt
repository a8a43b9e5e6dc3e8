/*
 * Tests IncomingCallActivity as Android opens it from the call notification: what it shows, its
 * timeout, how it rejects bad extras, and what each button does. Every test rings through callPush
 * first, so screen() has a notification to open, and then reads the effects through playing,
 * opened and isFinishing.
 */
package expo.modules.sangamcall

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CallScreenTest : CallHarness() {
  @Test fun screenShowsTheCallAndGivesUpAfter40Seconds() {
    callPush()
    val screen = screen()
    assertEquals(
      listOf("Sangam voice call", "AD", "ada de souza", "Acme", "Decline", "Accept"),
      texts(screen.window.decorView),
    )
    // Forty seconds matches the notification's setTimeoutAfter(40_000), so the screen and the
    // notification give up together.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
    assertTrue(screen.isFinishing)
  }

  @Test fun screenRules() {
    // A blank caller shows "?"; a video call says so.
    callPush(caller = " ", type = "video")
    val texts = texts(screen().window.decorView)
    // Only the title and the placeholder are checked, since a blank caller changes nothing after
    // them.
    assertEquals(listOf("Sangam video call", "?"), texts.take(2))
    // Extras without a call (here a blank callId) finish the screen at once.
    val bare = Robolectric.buildActivity(IncomingCallActivity::class.java, Intent().putExtra("callId", " ").putExtra("chatId", "chat")).setup().get()
    assertTrue(bare.isFinishing)
  }

  /** Taps a button on the ringing call's screen: the sound stops, the screen closes, the app opens. */
  private fun answer(label: String): Intent {
    callPush()
    val screen = screen()
    tap(screen, label)
    assertNull(playing())
    assertTrue(screen.isFinishing)
    // The !! fails the test when no activity was started.
    return opened()!!
  }

  @Test fun acceptOnTheScreenOpensTheAppAndJsClaimsTheCallOnce() {
    val open = answer("Accept")
    assertEquals("accept", open.getStringExtra("action"))
    assertEquals("c1", open.getStringExtra("callId"))
    // A wrong chatId returns false before accepted is cleared, so the correct claim that follows
    // still succeeds.
    assertFalse(js.call("claimCallLink", "chat-other", "ada de souza", "voice") as Boolean)
    assertTrue(js.call("claimCallLink", "chat-c1", "ada de souza", "voice") as Boolean)
    assertFalse(js.call("claimCallLink", "chat-c1", "ada de souza", "voice") as Boolean)
  }

  @Test fun notificationAcceptOnALockedPhoneOpensTheAppOnlyAfterUnlock() {
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    keyguard.setKeyguardLocked(true)
    callPush()
    // On a locked phone the sound stops, but the app waits and the screen stays open until the
    // keyguard is dismissed.
    val screen = screen(accept = true)
    assertNull(playing())
    assertNull(opened())
    assertFalse(screen.isFinishing)
    // In Robolectric's keyguard shadow, unlocking reports a pending dismiss request as succeeded,
    // and locking again reports it as cancelled.
    keyguard.setKeyguardLocked(false)
    assertEquals("accept", opened()?.getStringExtra("action"))
    assertTrue(screen.isFinishing)

    // A cancelled unlock just closes the screen.
    keyguard.setKeyguardLocked(true)
    // A new callId, so this push rings again as its own call.
    callPush("c2")
    val cancelled = screen(accept = true)
    // Locking again while the dismiss request is pending reports the unlock as cancelled.
    keyguard.setKeyguardLocked(true)
    assertTrue(cancelled.isFinishing)
    assertNull(opened())
  }

  @Test fun declineStopsRingingClosesTheScreenAndOpensTheAppToTellTheCaller() {
    val open = answer("Decline")
    assertEquals("decline", open.getStringExtra("action"))
    // The chatId travels with the decline, so the app knows which chat to tell.
    assertEquals("chat-c1", open.getStringExtra("chatId"))
  }
}
