// Stands in for Firebase Authentication's com.google.firebase.auth.PhoneAuthCredential: a verification id and the
// SMS code typed for it.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)
