package expo.modules.sangamcall

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SangamCallModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SangamCall")

    // Each context-bound function quietly does nothing while no React context is attached.
    Function("stopRinging") { callId: String ->
      appContext.reactContext?.let { IncomingCall.stop(it, callId) }
    }

    Function("startOngoingCall") { title: String ->
      appContext.reactContext?.let { OngoingCallService.start(it, title) }
    }

    Function("stopOngoingCall") {
      appContext.reactContext?.let { OngoingCallService.stop(it) }
    }

    Function("setRingSound") { mode: String, uri: String?, volume: Int ->
      appContext.reactContext?.let { RingSound.save(it, mode, uri, volume) }
    }

    // Returns whether IncomingCall accepted the link.
    Function("claimCallLink") { chatId: String, name: String, type: String ->
      IncomingCall.claimLink(chatId, name, type)
    }

    Function("stopAll") {
      appContext.reactContext?.let { IncomingCall.stopAll(it) }
    }

    // Fire a test incoming call after a 5-second delay.
    Function("testRing") { workspace: String ->
      appContext.reactContext?.let { ctx ->
        Handler(Looper.getMainLooper()).postDelayed({
          val call = IncomingCall.Call(
            "test",
            "test",
            "Sangam is calling you",
            workspace,
            "",
            null,
            null,
          )
          // Runs on the main thread, 5000 ms after testRing was called.
          IncomingCall.ring(ctx, call)
        }, 5000L)
      }
    }

    // Whether the app can show a full-screen call notification. On
    // Android 14+ this depends on `canUseFullScreenIntent`. Always true
    // below API 34.
    Function("canRingFullScreen") {
      // With no React context the check cannot run, so it reports true and callers see no missing
      // permission.
      val ctx = appContext.reactContext ?: return@Function true
      // canUseFullScreenIntent exists only from API 34, so older devices must return before it is
      // reached.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function true
      val nm = ctx.getSystemService(NotificationManager::class.java)
      nm?.canUseFullScreenIntent() ?: true
    }

    // Deep-link to this app's "Full screen notifications" settings toggle
    // on Android 14+ so the user can re-grant. No-op on older APIs.
    Function("openFullScreenSettings") {
      val ctx = appContext.reactContext ?: return@Function
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // The React context is not an Activity, so opening the settings screen needs
        // FLAG_ACTIVITY_NEW_TASK. The package URI opens the toggle for this app only.
        val intent = Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:${ctx.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
      }
    }
  }
}
