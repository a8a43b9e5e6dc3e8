/*
 * Checks setRingSound: a custom file is copied into filesDir as call-ringtone and played at the
 * chosen volume, and silent, zero volume or vibrate mode give no sound. An unplayable custom file
 * falls back to the bundled ringtone.
 */
package expo.modules.sangamcall

import android.media.AudioManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class RingSoundTest : CallHarness() {
  @Test fun customSoundIsCopiedInAndRingsAtItsVolume() {
    val picked = File(app.cacheDir, "picked.mp3").apply { writeText("tone") }
    js.call("setRingSound", "custom", "file://${picked.path}", 60)
    val copy = File(app.filesDir, "call-ringtone")
    assertEquals("tone", copy.readText())
    media(Uri.fromFile(copy))
    callPush()
    assertEquals(Uri.fromFile(copy), playing())
    // A volume of 60 out of 100 becomes 0.6 on the player.
    assertEquals(0.6f, players.last().leftVolume, 0.001f)
  }

  @Test fun ringSoundRules() {
    // Silent, volume 0 and a phone on vibrate ring without sound.
    js.call("setRingSound", "silent", null, 80)
    callPush("c1")
    assertNull(playing())
    js.call("setRingSound", "classic", null, 0)
    callPush("c2")
    assertNull(playing())
    js.call("setRingSound", "classic", null, 80)
    // Vibrate mode mutes the ring even with classic at 80.
    app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    callPush("c3")
    assertNull(playing())

    // A custom file that can't play falls back to the bundled classic ringtone.
    app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_NORMAL
    val broken = File(app.cacheDir, "broken.mp3").apply { writeText("not audio") }
    // The file is never registered with media(), so the player can't play it.
    js.call("setRingSound", "custom", broken.path, 80)
    callPush("c4")
    assertEquals(classic, playing())
  }
}
