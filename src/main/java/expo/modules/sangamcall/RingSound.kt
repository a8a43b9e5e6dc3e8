package expo.modules.sangamcall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

import java.io.File

/**
 * Plays the incoming-call ringtone. A custom sound is kept as a file in
 * filesDir and played with a MediaPlayer on the ringtone stream.
 */
object RingSound {
  private const val PREFS = "sangam_call_sound"
  private const val FILE = "call-ringtone"

  /**
   * Read and written only on the main looper, through handler.
   */
  private var player: MediaPlayer? = null
  private val handler = Handler(Looper.getMainLooper())
  private val timeout = Runnable { stopNow() }

  /** Persist the mode + volume (a local file path is passed when custom). */
  fun save(ctx: Context, mode: String, path: String?, volume: Int) {
    // A copy that fails throws to the caller, and the saved mode and volume stay as they were.
    if (path != null) {
      val src = File(path.removePrefix("file://"))
      src.copyTo(File(ctx.filesDir, FILE), overwrite = true)
    }
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("mode", mode)
      .putInt("volume", volume.coerceIn(0, 100))
      .apply()
  }

  fun start(ctx: Context) {
    // All playback work runs on the main looper, so start and stop run in the order they were
    // posted.
    handler.post {
      // Releases any current player, so a second start replaces the ringing instead of layering
      // it.
      stopNow()

      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val mode = prefs.getString("mode", "classic") ?: "classic"
      // Stored as 0..100. For example, the default 80 becomes 0.8f.
      val volume = prefs.getInt("volume", 80) / 100f

      if (mode == "silent" || volume <= 0f) return@post

      val am = ctx.getSystemService(AudioManager::class.java)
      // Silent and vibrate skip playback. A missing AudioManager counts as normal.
      if (am != null && am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return@post

      val file = File(ctx.filesDir, FILE)
      val source: Uri = if (mode == "custom" && file.exists()) Uri.fromFile(file) else classic(ctx)

      val mp = MediaPlayer()
      try {
        mp.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
        mp.setDataSource(ctx, source)
        mp.isLooping = true
        mp.setVolume(volume, volume)
        mp.prepare()
        mp.start()
        player = mp
      } catch (e: Exception) {
        mp.release()
        // A bad custom file falls back to the bundled ringtone.
        if (source != classic(ctx)) playClassic(ctx, volume)
      }

      // Don't ring forever if never answered.
      handler.postDelayed(timeout, 40_000)
    }
  }

  fun stop() { handler.post { stopNow() } }

  private fun stopNow() {
    // Clears only the timeout: a start or stop still queued runs after this, in the order posted.
    handler.removeCallbacks(timeout)
    player?.let {
      // stop() throws in some player states; release still has to run.
      runCatching { it.stop() }
      it.release()
    }
    player = null
  }

  private fun classic(ctx: Context): Uri =
    Uri.parse("android.resource://${ctx.packageName}/${ctx.resources.getIdentifier("sangam_ring", "raw", ctx.packageName)}")

  private fun playClassic(ctx: Context, volume: Float) {
    val mp = MediaPlayer()
    try {
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      mp.setDataSource(ctx, classic(ctx))
      mp.isLooping = true
      mp.setVolume(volume, volume)
      mp.prepare()
      mp.start()
      player = mp
    } catch (e: Exception) {
      mp.release()
    }
  }
}
