/*
 * Turns the start callback into a suspending call that resumes with Unit on completion or throws
 * the VpnException on error.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Callback from Remote VPN Service when it starts VPN
 */
internal class StartVpnCallback(
    private val cont: CancellableContinuation<Unit>
) : CompletableCallback {

    override fun complete() {
        if (cont.isActive) {
            cont.resume(Unit)
        }
    }

    override fun error(e: VpnException) {
        // Skipped once the coroutine is cancelled or already resumed, because a continuation
        // resumes only once.
        if (cont.isActive) {
            cont.resumeWithException(e)
        }
    }
}
