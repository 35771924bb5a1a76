// Stands in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthInvalidCredentialsException: the
// failure of a sign-in with a wrong verification code.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
