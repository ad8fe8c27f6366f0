/*
 * Part of the stand-in for Firebase Authentication (see FirebaseAuth): what a sign-in is made with.
 */
package com.google.firebase.auth;

public abstract class AuthCredential {
}
