/*
 * Hands the received TrafficStats to the waiting coroutine, unless it was already cancelled or
 * resumed.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class TrafficStatsCallback(
    private val cont: CancellableContinuation<TrafficStats>
) : SingleCallback<TrafficStats> {

    override fun success(data: TrafficStats) {
        if (cont.isActive) {
            cont.resume(data)
        }
    }
}
