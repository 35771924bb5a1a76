// Stands in for Firebase Authentication's FirebaseAuth (com.google.firebase.auth), phone sign-in only: keeps the
// code "sent" for each verification id, and signs in only with the code sent for that id.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseAuth private constructor() {

    /** The code sent by the latest verifyPhoneNumber, for a test (or the log) to read. */
    var lastSentCode: String? = null
        private set

    private val sentCodes = HashMap<String, String>()

    internal fun codeSent(verificationId: String, code: String) {
        sentCodes[verificationId] = code
        lastSentCode = code
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        if (sentCodes[credential.verificationId] == credential.smsCode) {
            source.setResult(object : AuthResult {})
        } else {
            source.setException(
                FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid."
                )
            )
        }
        return source.task
    }

    companion object {
        private val auth = FirebaseAuth()

        @JvmStatic
        fun getInstance() = auth
    }
}
