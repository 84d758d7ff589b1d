// Stand-in for Google's sign-in sheet on the device (the credential provider Google Play services
// brings): not Google's. androidx.credentials falls back to a provider named in a service's meta-data
// when the platform's credential service is absent, as under Robolectric; install() registers this one
// that way for the app under test (not in the app's manifest). It answers for the Google account set in
// [StubGoogleProvider.account] with an ID token that GoogleTokens makes for the client id the app asks
// for; with no account set, the sheet is closed (a cancellation).
package mess.stubs.google

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class StubGoogleProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    data class Account(val subject: String, val email: String, val name: String)

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        val chosen = account
        val option = request.credentialOptions.firstNotNullOfOrNull { it as? GetSignInWithGoogleOption }
        if (chosen == null || option == null) {
            callback.onError(GetCredentialCancellationException("The Google sheet was closed"))
        } else {
            val token = GoogleTokens.mint(option.serverClientId, chosen.subject, chosen.email, chosen.name)
            val data = GoogleIdTokenCredential.Builder().setId(chosen.email).setIdToken(token).setDisplayName(chosen.name).build().data
            callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The account the sheet picks; null closes the sheet. */
        @Volatile var account: Account? = null

        /** Hides the platform's credential service and names this provider in a service's meta-data. */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability("credential", false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = "mess.stubs.google.StubGoogleService"
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StubGoogleProvider::class.java.name) }
            })
        }
    }
}
