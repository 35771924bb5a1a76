// Stands in for Firebase Authentication's com.google.firebase.auth.PhoneAuthProvider: verifyPhoneNumber "sends" a
// fresh random 6-digit code (logged under the tag FirebaseAuthStub and kept in FirebaseAuth.lastSentCode) and
// reports the new verification id through onCodeSent on the main thread; getCredential pairs an id with a code.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

object PhoneAuthProvider {

    private val random = SecureRandom()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val verificationId = UUID.randomUUID().toString()
        val code = random.nextInt(1000000).toString().padStart(6, '0')
        options.auth.codeSent(verificationId, code)
        Log.d("FirebaseAuthStub", "Code $code sent to ${options.phoneNumber} (verification id $verificationId)")
        Handler(Looper.getMainLooper()).post {
            options.callbacks.onCodeSent(verificationId, ForceResendingToken())
        }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }
}
