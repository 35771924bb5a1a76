// Stands in for Firebase Authentication's com.google.firebase.auth.AuthResult: the result of a successful sign-in
// (the app reads none of its members).
package com.google.firebase.auth

interface AuthResult
