package expo.modules.sangamcall

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process

import androidx.core.app.NotificationCompat

/**
 * Rings, ends and answers incoming calls: the call notification, the ringtone, and the hand-over
 * to the app in accept or decline mode.
 */
object IncomingCall {
  private const val CHANNEL = "sangam_incoming_call"
  /**
   * The call notification's id. The two PendingIntents use ID and ID + 1 as request codes, since
   * intents that differ only in extras would otherwise share one.
   */
  private const val ID = 23110

  /** Only the ringing call's end stops the sound and the notification. */
  private var ringing: String? = null
  /** The call last accepted, until JS claims it once. */
  private var accepted: Call? = null

  class Call(
    val callId: String,
    val chatId: String,
    val caller: String,
    val workspace: String,
    val type: String,
    val workspaceId: String?,
    val url: String?,
  ) {
    val kindLabel get() = if (type == "video") "Video call" else "Voice call"

    companion object {
      fun from(extras: Bundle?): Call? = extras?.let { b -> read { b.getString(it) } }

      fun from(data: Map<String, String>): Call? = read { data[it] }

      // Without both ids the call can be neither ended nor answered, so it doesn't parse.
      private fun read(get: (String) -> String?): Call? {
        val callId = get("callId")
        val chatId = get("chatId")
        if (callId.isNullOrBlank() || chatId.isNullOrBlank()) return null
        return Call(callId, chatId, get("caller") ?: "", get("workspace") ?: "", get("type") ?: "", get("workspaceId"), get("url"))
      }
    }
  }

  /** Uses the keys that Call.from reads, so a screen or the app reads back the same call. */
  private fun extras(call: Call) = Bundle().apply {
    putString("callId", call.callId)
    putString("chatId", call.chatId)
    putString("caller", call.caller)
    putString("workspace", call.workspace)
    putString("type", call.type)
    putString("workspaceId", call.workspaceId)
    putString("url", call.url)
  }

  fun ring(ctx: Context, call: Call) {
    ringing = call.callId
    RingSound.start(ctx)

    val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
          description = "Rings for incoming Sangam calls, over the lock screen"
          // RingSound plays the ringtone, so the channel itself stays quiet.
          setSound(null, null)
        },
      )
    }

    val screen = Intent(ctx, IncomingCallActivity::class.java)
      .putExtras(extras(call))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val fullScreen = PendingIntent.getActivity(ctx, ID, screen, flags)
    val accept = PendingIntent.getActivity(ctx, ID + 1, Intent(screen).putExtra("action", "accept"), flags)

    val dedicated = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
    val notification = NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(if (dedicated != 0) dedicated else ctx.applicationInfo.icon)
      .setContentTitle(call.caller)
      .setContentText("${call.kindLabel} · ${call.workspace}")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setFullScreenIntent(fullScreen, true)
      .addAction(android.R.drawable.ic_menu_call, "Accept", accept)
      // Gives up with the screen and the sound.
      .setTimeoutAfter(40_000)
      .build()
    manager.notify(ID, notification)
  }

  fun stop(ctx: Context, callId: String?) {
    if (callId == null || callId == ringing) {
      RingSound.stop()
      ctx.getSystemService(NotificationManager::class.java)?.cancel(ID)
      ringing = null
    }
    // Limited to this package; a null callId closes whichever call screen is open.
    ctx.sendBroadcast(Intent("expo.modules.sangamcall.CALL_ENDED").setPackage(ctx.packageName).putExtra("callId", callId))
  }

  fun stopAll(ctx: Context) {
    stop(ctx, null)
    accepted = null
  }

  /** ctx may be the application context, hence FLAG_ACTIVITY_NEW_TASK. */
  fun openApp(ctx: Context, call: Call, action: String) {
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
    if (call.url != null) launch.data = Uri.parse(call.url)
    launch.putExtras(extras(call)).putExtra("action", action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (action == "accept") accepted = call
    ctx.startActivity(launch)
  }

  /** The app is opened in decline mode so that it tells the caller. */
  fun decline(ctx: Context, call: Call) {
    stop(ctx, call.callId)
    openApp(ctx, call, "decline")
  }

  /** True once for the accepted call, so JS joins it a single time. */
  fun claimLink(chatId: String, name: String, type: String): Boolean {
    val call = accepted ?: return false
    if (call.chatId != chatId || call.caller != name || call.type != type) return false
    accepted = null
    return true
  }

  fun appInForeground(ctx: Context): Boolean {
    val am = ctx.getSystemService(ActivityManager::class.java) ?: return false
    return am.runningAppProcesses.orEmpty().any {
      it.pid == Process.myPid() && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
  }
}
