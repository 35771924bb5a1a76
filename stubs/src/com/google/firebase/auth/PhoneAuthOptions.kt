// Stands in for Firebase Authentication's com.google.firebase.auth.PhoneAuthOptions: what verifyPhoneNumber
// needs (the auth instance, number, timeout, activity and callbacks).
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

/**
 * Builder-collected options for verifyPhoneNumber; build() checks nothing but the callbacks'
 * non-null assertion, and this stub's verifyPhoneNumber ignores the timeout and activity.
 */
class PhoneAuthOptions private constructor(builder: Builder) {
    internal val auth = builder.auth
    internal val phoneNumber = builder.phoneNumber
    internal val timeoutMillis = builder.timeoutMillis
    internal val activity = builder.activity
    internal val callbacks = builder.callbacks!!

    class Builder internal constructor(internal val auth: FirebaseAuth) {
        internal var phoneNumber: String? = null
        internal var timeoutMillis = 0L
        internal var activity: Activity? = null
        internal var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutMillis = unit.toMillis(timeout) }

        fun setActivity(activity: Activity) = apply { this.activity = activity }

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}
