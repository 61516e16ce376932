package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes with the remote log path, or with an empty string if the remote service failed.
 */
internal class RemoteLogPathCallback(
    private val cont: CancellableContinuation<String>
) : Callback<String> {

    override fun success(data: String) {
        if (cont.isActive) {
            cont.resume(data)
        }
    }

    override fun failure(e: VpnException) {
        if (cont.isActive) {
            // The error is dropped, so callers cannot tell a remote failure from an empty path.
            cont.resume("")
        }
    }
}
