/*
 * Shows the call parsed from the launching intent's extras over the lock screen, or closes at once
 * if the extras yield no call. After parsing, it listens for a CALL_ENDED broadcast and then
 * either goes straight to accept() when the intent asks for it, or builds the views and arms a
 * 40-second finish. Accepting stops the ringing through IncomingCall.stop, asks the keyguard to
 * dismiss on API 26 and up, and opens the app in accept mode only after the unlock. Declining
 * hands the call to IncomingCall.decline. onDestroy clears the pending timeout and, if a call was
 * set, the receiver.
 */
package expo.modules.sangamcall

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * The full-screen incoming-call UI. It shows on the lock screen (turning the
 * screen on) and offers accept/decline buttons.
 *
 * Both the layout and the buttons are built in code.
 */
class IncomingCallActivity : Activity() {
  /**
   * Null until onCreate parses the extras. accept() and decline() return early while it is null,
   * and onDestroy uses it to tell whether the receiver was registered.
   */
  private var call: IncomingCall.Call? = null
  private val handler = Handler(Looper.getMainLooper())

  private val ended = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Finish when this call ends, or when the broadcast names no call.
      val ending = intent.getStringExtra("callId")
      if (ending == null || ending == call?.callId) finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    showOverLockScreen()
    val parsed = IncomingCall.Call.from(intent.extras)
    if (parsed == null) { finish(); return }
    call = parsed

    // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app and the system, so
    // other apps cannot close the screen with the same action.
    ContextCompat.registerReceiver(
      this,
      ended,
      IntentFilter("expo.modules.sangamcall.CALL_ENDED"),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )

    // An "accept" action skips this screen: it unlocks the phone first, then
    // opens the app in accept mode.
    if (intent.getStringExtra("action") == "accept") {
      // No layout or timeout is set on this path. The receiver registered above stays in place
      // until accept() removes it.
      accept()
      return
    }

    setContentView(layout(parsed))

    // Give up if nobody answers.
    handler.postDelayed({ finish() }, 40_000)
  }

  override fun onDestroy() {
    // Passing null removes every pending callback, so the 40-second finish cannot fire after the
    // activity is gone.
    handler.removeCallbacksAndMessages(null)
    if (call != null) {
      // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws when
      // accept() has already removed the receiver.
      runCatching { unregisterReceiver(ended) }
    }
    super.onDestroy()
  }

  private fun showOverLockScreen() {
    // API 27 added these per-activity setters. Older releases get the same effect from the
    // deprecated window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // Applies on every API level, so the screen does not time out while the call is shown.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  private fun accept() {
    val c = call ?: return
    // The CALL_ENDED that stop sends would otherwise close this screen under the unlock prompt.
    runCatching { unregisterReceiver(ended) }
    IncomingCall.stop(this, c.callId)

    // Runs either at once or from the keyguard callback. In both cases it finishes this screen
    // after launching the app.
    val open = {
      IncomingCall.openApp(this, c, "accept")
      finish()
    }

    val keyguard = getSystemService(KeyguardManager::class.java)
    // requestDismissKeyguard exists from API 26. On older devices, or when the phone is not
    // locked, the app opens directly. A cancelled or failed unlock only finishes the screen. The
    // ringing has already been stopped, so the call is then neither accepted nor declined here.
    if (keyguard != null && keyguard.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissSucceeded() = open()
        override fun onDismissCancelled() { finish() }
        override fun onDismissError() { finish() }
      })
    } else {
      open()
    }
  }

  private fun decline() {
    val c = call ?: return
    // Passes the application context, which outlives this activity; the activity finishes on the
    // next line.
    IncomingCall.decline(applicationContext, c)
    finish()
  }

  /**
   * Converts dp to pixels, truncating the result: at density 2.75, dp(24) gives 66.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  private fun layout(c: IncomingCall.Call): View {
    val root = FrameLayout(this)
    // Gradient background behind white text.
    root.background = GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      intArrayOf(0xFF3A2178.toInt(), 0xFF542F9C.toInt(), 0xFF714BD0.toInt()),
    )
    // Lets the layout extend under the status bar. The content's 96dp top padding leaves room
    // below it.
    @Suppress("DEPRECATION")
    root.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(24), dp(96), dp(24), 0)
    }

    content.addView(text("Sangam ${c.kindLabel.lowercase(Locale.ROOT)}", 15f, 0xCCFFFFFF.toInt()))
    // Takes the first letter of up to two space-separated words. "ana maria lopez" gives "AM", and
    // a blank caller gives "?".
    val initials = c.caller.split(" ")
      .filter { it.isNotBlank() }
      .take(2)
      .joinToString("") { it.first().uppercase() }
      .ifBlank { "?" }
    content.addView(
      TextView(this).apply {
        text = initials
        textSize = 34f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(0xFF3A2178.toInt())
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(0xFFEFEAFB.toInt())
        }
      },
      LinearLayout.LayoutParams(dp(112), dp(112)).apply {
        topMargin = dp(32)
        bottomMargin = dp(24)
      },
    )
    content.addView(text(c.caller, 30f, 0xFFFFFFFF.toInt(), bold = true))
    content.addView(text(c.workspace, 16f, 0xCCFFFFFF.toInt()).apply { setPadding(0, dp(8), 0, 0) })
    root.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))

    val buttons = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(dp(24), 0, dp(24), dp(72))
    }
    // Each button has width 0 and weight 1, so the two buttons split the row evenly.
    buttons.addView(
      button("Decline", 0xFFD93A2B.toInt(), android.R.drawable.ic_menu_close_clear_cancel) { decline() },
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
    )
    buttons.addView(
      button("Accept", 0xFF12A06A.toInt(), android.R.drawable.ic_menu_call) { accept() },
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
    )
    root.addView(buttons, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

    return root
  }

  private fun text(content: String, size: Float, color: Int, bold: Boolean = false) =
    TextView(this).apply {
      text = content
      textSize = size
      setTextColor(color)
      gravity = Gravity.CENTER
      if (bold) typeface = Typeface.DEFAULT_BOLD
    }

  /**
   * Builds a column with a round, tinted icon above a label. Only the icon circle is clickable,
   * and its content description is the label.
   */
  private fun button(label: String, color: Int, icon: Int, onTap: () -> Unit): View {
    val view = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }
    view.addView(
      ImageView(this).apply {
        setImageResource(icon)
        setColorFilter(0xFFFFFFFF.toInt())
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(color)
        }
        contentDescription = label
        isClickable = true
        setOnClickListener { onTap() }
      },
      LinearLayout.LayoutParams(dp(76), dp(76)),
    )
    view.addView(text(label, 15f, 0xFFFFFFFF.toInt()).apply { setPadding(0, dp(10), 0, 0) })
    return view
  }
}
