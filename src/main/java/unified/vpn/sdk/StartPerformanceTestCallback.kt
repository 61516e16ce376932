/*
 * Lets a coroutine await the start of a performance test: completion resumes it, and error makes
 * the suspended call throw the given VpnException.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class StartPerformanceTestCallback(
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
