/*
 * Suspends a stop request until completion resumes it with Unit, or until error rethrows the
 * VpnException in the waiting coroutine.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class StopCallback(
    private val cont: CancellableContinuation<Unit>
) : CompletableCallback {

    override fun complete() {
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
