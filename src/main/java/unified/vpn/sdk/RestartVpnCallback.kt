/*
 * Resumes a suspended restart with Unit on completion, or rethrows the VpnException on error.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class RestartVpnCallback(
    private val cont: CancellableContinuation<Unit>
) : CompletableCallback {
    override fun complete() {
        // Ignores calls that arrive after cancellation or an earlier resume.
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun error(e: VpnException) {
        if (cont.isActive) {
            cont.resumeWithException(e)
        }
    }
}
