package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Receives the bundle produced by a transport bundle operation. Completes with an empty bundle if
 * the remote service could not provide data.
 */
internal class TransportBundleCallback(
    private val cont: CancellableContinuation<Bundle>
) : Callback<Bundle> {

    override fun success(data: Bundle) {
        if (cont.isActive) {
            cont.resume(data)
        }
    }

    override fun failure(e: VpnException) {
        if (cont.isActive) {
            // Failure resumes with the shared unmodifiable Bundle.EMPTY, so the error is dropped
            // and callers must not write to the result.
            cont.resume(Bundle.EMPTY)
        }
    }
}
