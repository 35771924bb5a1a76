/*
 * Receives Firebase Cloud Messaging events. Each incoming message that carries a notification part
 * becomes a local push through HelperMethods. Each refreshed token is logged and kept in memory in
 * GlobalData. The helpers are built at the start of each onMessageReceived call.
 */
package digital.upbeat.tootee_user.utils

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper

class FCMService: FirebaseMessagingService() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Both lateinit fields are assigned before any use in this class, so they are not read
        // while uninitialized.
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)

        // A missing title shows the app's name. A null body throws at the !! below; the catch
        // prints it and no notification is shown.
        try {
        val notification = remoteMessage.notification
            // A message without a notification part, such as a data-only message, shows nothing.
            if(notification!=null){
                helperMethods.sendPushNotification(notification.title ?: getString(R.string.app_name),notification.body!!)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Log.d("NewToken",newToken)
        // The token is only held in memory here and is not saved to preferences.
        GlobalData.fcmToken = newToken

    }
}
