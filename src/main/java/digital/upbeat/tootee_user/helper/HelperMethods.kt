/*
 * Bundles the app's repeated UI and utility work around one Context. Each instance keeps a single
 * progress dialog that requests show and hide around their calls. Failed requests go through
 * errorResponse into a GeneralResponse, and checkTokenValidation can then end the session by
 * clearing preferences and the shared cart in GlobalData. File picking sets GlobalData.launchType
 * before launching, so the caller's result handler knows which source answered; getFilePath and
 * getImageUriFromBitmap then turn the result into files in the cache folder. The remaining calls
 * validate input, load images with Picasso, format numbers and times, and post notifications that
 * open SplashScreen.
 */
package digital.upbeat.tootee_user.helper

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Patterns
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationCompat

import com.androidnetworking.error.ANError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.picasso.Picasso

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.SignIn
import digital.upbeat.tootee_user.activity.SplashScreen
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data
import digital.upbeat.tootee_user.model_classes.LogIn.User
import digital.upbeat.tootee_user.utils.alertActionClickListner

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Shared UI and utility calls. Dialogs need an Activity context; a Service only sends notifications.
 */
class HelperMethods(private val context: Context) {
    /**
     * This is created on the first show and reused after that, so each activity with its own
     * HelperMethods gets its own dialog.
     */
    private var progressDialog: ProgressDialog? = null

    fun showProgressDialog(message: String) {
        // A second show while one is visible only changes the message and never stacks a second
        // dialog; not being cancelable keeps back from closing it mid-request.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setCancelable(false)
        }
        progressDialog!!.setMessage(message)
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
        }
    }

    /** A destroyed activity (e.g. after a rotation) has taken its dialog's window with it. */
    fun dismissProgressDialog() {
        // When no dialog was ever shown, this does nothing. With a non-Activity context the safe
        // cast gives null, and null != true holds, so the dialog is still dismissed.
        if (progressDialog?.isShowing == true && (context as? Activity)?.isDestroyed != true) {
            progressDialog!!.dismiss()
        }
    }

    fun showToastMessage(message: String?) {
        // A null message becomes empty text in the toast.
        Toast.makeText(context, message ?: "", Toast.LENGTH_SHORT).show()
    }

    fun AlertPopup(title: String, message: String?) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * This builds on the context passed in, not the helper's own. If cancelable is true and the
     * user backs out, neither listener method is called.
     */
    fun showAlertDialog(context: Context, alertActionClickListner: alertActionClickListner, title: String, message: String?, cancelable: Boolean, okText: String, cancelText: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(okText) { _, _ -> alertActionClickListner.onActionOk() }
            .setNegativeButton(cancelText) { _, _ -> alertActionClickListner.onActionCancel() }
            .show()
    }

    /**
     * A 401 while a token is stored means the session has expired: the user is signed out and sent
     * to SignIn in a new task, and true is returned so the caller only has to finish.
     */
    fun checkTokenValidation(status_code: String?, message: String?): Boolean {
        val preferencesHelper = PreferencesHelper(context)
        // Any other status, such as "422", returns false. A 401 with no token stored, such as a
        // refused sign-in, is also left to the caller's alert.
        if (status_code != "401" || preferencesHelper.getToken() == "") {
            return false
        }
        preferencesHelper.setToken("")
        preferencesHelper.setLogInUser(User())
        preferencesHelper.setUserLogIn(false)
        // The cart is replaced by an empty one, so HostPage, which shows items.size, reads 0 for
        // the next user.
        GlobalData.cartDetailsResponse = CartDetailsResponse(Data("", "", "", "", ArrayList(), "", "", ""), "", false, "")
        val intent = Intent(context, SignIn::class.java)
        // NEW_TASK lets a non-Activity context start the screen; CLEAR_TASK removes every
        // signed-in screen, so back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        return true
    }

    /**
     * The server's error reply. A failure with no JSON reply (no connection, a timeout, an HTML
     * error page) reads as a connection failure, so callers show that alert.
     */
    fun errorResponse(anError: ANError): GeneralResponse {
        // Gson returns null for a null body and throws JsonParseException for non-JSON such as an
        // HTML page. Both cases fall through to the fallback below.
        val response = try {
            Gson().fromJson(anError.errorBody, GeneralResponse::class.java)
        } catch (e: JsonParseException) {
            null
        }
        return response ?: GeneralResponse(context.getString(R.string.please_check_your_internet_connection_and_try_again), "", false)
    }

    fun isConnectingToInternet(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the result is false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun isvalidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isValidMobile(phone: String): Boolean {
        return Regex("^\\+?[0-9]{7,15}$").matches(phone)
    }

    /** At least 8 characters with a lower case letter, an upper case letter, a digit and a special character. */
    fun isValidPassword(password: String): Boolean {
        // Each lookahead needs one character of its class somewhere in the text. "weakpass" lacks
        // an upper case letter, a digit and a special character, so it fails; "Strong@123" passes.
        return Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9]).{8,}$").matches(password)
    }

    fun loadImage(url: String, imageView: ImageView) {
        // Cancelling first stops an earlier load into a reused ImageView from landing after the
        // placeholder.
        if (url.isBlank()) {
            Picasso.get().cancelRequest(imageView)
            imageView.setImageResource(R.drawable.ic_placeholder)
            return
        }
        Picasso.get().load(url).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(imageView)
    }

    fun launchUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun ratingContent(rating: String): String {
        // Text that is not a number counts as 0.0 and yields "". The bands are inclusive at their
        // lower edge: "4.5" is excellent, "4.49" very good, "0.2" poor and "0" gives "".
        val value = rating.toDoubleOrNull() ?: 0.0
        return when {
            value >= 4.5 -> context.getString(R.string.helper_rating_excellent)
            value >= 3.5 -> context.getString(R.string.helper_rating_very_good)
            value >= 2.5 -> context.getString(R.string.helper_rating_good)
            value >= 1.5 -> context.getString(R.string.helper_rating_fair)
            value > 0 -> context.getString(R.string.helper_rating_poor)
            else -> ""
        }
    }

    fun ActionLocationRedirectIntent(latitude: String, longitude: String) {
        // The query repeats the coordinates so map apps drop a pin there instead of only centring
        // the map.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")))
    }

    /**
     * Offers the camera or the picker. The result arrives at the caller's launcher, which tells
     * them apart by GlobalData.launchType: the picker returns data/clipData Uris, the camera a
     * Bitmap in the "data" extra.
     */
    fun showGetImageFilePopup(activity: Activity, launcher: ActivityResultLauncher<Intent>, allowMultiple: Boolean, allowPdf: Boolean) {
        // The dialog's order matters: item 0 is the camera and item 1 the picker, whose label
        // changes with allowPdf.
        val pickText = activity.getString(if (allowPdf) R.string.helper_files else R.string.helper_gallery)
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.helper_choose_image))
            .setItems(arrayOf(activity.getString(R.string.helper_camera), pickText)) { _, which ->
                if (which == 0) {
                    GlobalData.launchType = GlobalData.PICK_IMAGE_CAMERA
                    launcher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
                } else {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    if (allowPdf) {
                        intent.type = "*/*"
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                    } else {
                        intent.type = "image/*"
                    }
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                    GlobalData.launchType = GlobalData.PICK_IMAGE_GALLERY
                    launcher.launch(intent)
                }
            }
            .show()
    }

    /** Copies the content into the cache folder, keeping its extension, and returns the copy's path. */
    fun getFilePath(uri: Uri): String? {
        return try {
            var extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            if (extension.isNullOrEmpty()) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "jpg"
            }
            // createTempFile adds a unique part between prefix and suffix, so repeated copies
            // never overwrite each other. Nothing here deletes them.
            val file = File.createTempFile("upload", ".$extension", context.cacheDir)
            // A null stream throws on !! and, like any other failure, ends in the catch and
            // returns null, so callers must handle null.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getImageUriFromBitmap(bitmap: Bitmap): Uri {
        // Every call writes a new JPEG at quality 100 into the cache folder.
        val file = File.createTempFile("camera", ".jpg", context.cacheDir)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return Uri.fromFile(file)
    }

    fun convetDecimalFormat(value: Double): String {
        // Locale.ENGLISH keeps a dot and Western digits even when the app runs in Arabic, so
        // 12.3456 gives "12.35" and 5.0 gives "5.00".
        return String.format(Locale.ENGLISH, "%.2f", value)
    }

    fun MillisUntilToTime(millis: Long): String {
        // Minutes are not wrapped at an hour and leftover milliseconds are dropped. 125000 gives
        // "02:05", 3725000 gives "62:05" and 59999 gives "00:59".
        return String.format(Locale.ENGLISH, "%02d:%02d", millis / 60000, millis / 1000 % 60)
    }

    fun sendPushNotification(title: String, body: String) {
        val channelId = "tootee_user"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8. Creating one again with the same id only updates its
        // name, so calling this every time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, context.getString(R.string.helper_notification_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(context, SplashScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // All notifications share request code 0 and so one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes. Android 12 and later require the mutability flag.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // An id taken from the clock gives each notification its own slot instead of replacing the
        // last one. Two posted in the same millisecond would share a slot.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
