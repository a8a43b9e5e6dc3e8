// Stand-in for expo-notifications' FCM service, which ships as Kotlin source that needs React Native
// and Gradle. Its own handling is kept plain: each message that reaches it is kept, in order.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  val received = mutableListOf<RemoteMessage>()

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    received.add(remoteMessage)
  }
}
