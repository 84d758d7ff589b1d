/*
 * Signals that the user closed the Google sign-in sheet.
 */
package mess.android

class GoogleCancelled : Exception("Google sign-in cancelled")
