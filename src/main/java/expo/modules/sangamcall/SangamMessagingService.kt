package expo.modules.sangamcall

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Routes FCM call pushes to the incoming-call UI. Other messages go through
 * Expo's own handling, so normal notification payloads still reach
 * `expo-notifications` listeners.
 */
class SangamMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data

    // Call-end pushes are handled here only and never reach Expo.
    when (data["kind"]) {
      "call-end" -> {
        IncomingCall.stop(this, data["callId"])
        return
      }

      "call" -> {
        // An unparseable call, or one arriving while the app is in the foreground, falls through
        // to Expo's handling.
        val call = IncomingCall.Call.from(data)
        // Only ring here when the app isn't in the foreground.
        if (call != null && !IncomingCall.appInForeground(this)) {
          IncomingCall.ring(this, call)
          return
        }
      }
    }

    // Everything else is handled by Expo as usual.
    super.onMessageReceived(remoteMessage)
  }
}
