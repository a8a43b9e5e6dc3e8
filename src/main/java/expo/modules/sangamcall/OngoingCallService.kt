/*
 * Runs a foreground service whose silent, ongoing notification shows a chronometer and opens the
 * app's launch activity when tapped. The companion's start passes a title extra, and stop stops
 * the service. Each onStartCommand first makes sure the channel exists, then builds the
 * notification and posts it under the same fixed ID, so a repeated start replaces it. The service
 * is typed as microphone on API 30 and up, and it stops itself if startForeground throws.
 */
package expo.modules.sangamcall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * A foreground service showing a persistent ("Ongoing") notification for the
 * whole of a call; tapping it returns to the app.
 */
class OngoingCallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    ensureChannel()

    val title = intent?.getStringExtra("title") ?: "Sangam call"
    // This is null when the package has no launcher activity, and the notification then has no tap
    // action. SINGLE_TOP with REORDER_TO_FRONT brings an existing activity forward instead of
    // stacking a new one.
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
    val content = launch?.let {
      // FLAG_IMMUTABLE is required from API 31. UPDATE_CURRENT refreshes the extras of an existing
      // PendingIntent that has the same request code, ID.
      PendingIntent.getActivity(
        this,
        ID,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(smallIcon())
      .setColor(0xFF714BD0.toInt())
      .setContentTitle(title)
      .setContentText("Call in progress. Tap to return.")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setUsesChronometer(true)
      .setSilent(true)
      .setContentIntent(content)
      .build()

    try {
      // If the system refuses to start the foreground service, stop rather
      // than crash.
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
      ServiceCompat.startForeground(this, ID, notification, type)
    } catch (e: Exception) {
      stopSelf()
    }

    // Don't restart by itself if killed.
    return START_NOT_STICKY
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // An existing channel is left as it is, so a later change to the name or importance here does
    // not reach installs that already created the channel.
    if (manager.getNotificationChannel(CHANNEL) != null) return

    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Shows while you're in a Sangam call, so it keeps going with the phone locked"
        setShowBadge(false)
      },
    )
  }

  private fun smallIcon(): Int {
    // getIdentifier returns 0 when no drawable named notification_icon exists. The app's launcher
    // icon is then used.
    val dedicated = resources.getIdentifier("notification_icon", "drawable", packageName)
    return if (dedicated != 0) dedicated else applicationInfo.icon
  }

  companion object {
    private const val CHANNEL = "sangam_ongoing_call"
    private const val ID = 23111

    fun start(ctx: Context, title: String) {
      val intent = Intent(ctx, OngoingCallService::class.java).putExtra("title", title)
      // startForegroundService can throw when the app is not allowed to start a foreground
      // service, for example from the background. runCatching drops that failure without reporting
      // it.
      runCatching { ContextCompat.startForegroundService(ctx, intent) }
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, OngoingCallService::class.java))
    }
  }
}
