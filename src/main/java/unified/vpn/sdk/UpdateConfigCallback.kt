/*
 * Awaits a config update: completion resumes the coroutine with Unit, error rethrows the
 * VpnException, and calls that arrive after cancellation are ignored.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UpdateConfigCallback(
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
