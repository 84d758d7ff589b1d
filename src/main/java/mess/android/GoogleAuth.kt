/*
 * Asks Credential Manager for a Sign in with Google ID token and wraps it in a GoogleCredential,
 * turning each failure into an exception.
 */
package mess.android

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import mess.shared.GoogleCredential

/** Throws [GoogleCancelled] when the user lets the Google sheet close. */
suspend fun googleCredential(context: Context, webClientId: String): GoogleCredential {
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(GetSignInWithGoogleOption.Builder(webClientId).build())
        .build()
    // Other exceptions from getCredential pass through unchanged; cancellation becomes
    // GoogleCancelled.
    val result = try {
        CredentialManager.create(context).getCredential(context, request)
    } catch (_: GetCredentialCancellationException) {
        throw GoogleCancelled()
    } catch (_: NoCredentialException) {
        // error throws IllegalStateException carrying a user-facing message.
        error("На телефоне нет аккаунта Google")
    }

    val credential = result.credential
    // check throws IllegalStateException unless the result is a Google ID token credential, which
    // createFrom below needs.
    check(credential is CustomCredential &&
        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) { "Google не вернул данные для входа" }

    return GoogleCredential(GoogleIdTokenCredential.createFrom(credential.data).idToken)
}
