/*
 * Delivers a Long timestamp to a waiting coroutine; in this class only success resumes it.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class StartVpnTimestampCallback(
    private val cont: CancellableContinuation<Long>
) : SingleCallback<Long> {

    override fun success(data: Long) {
        if (cont.isActive) {
            cont.resume(data)
        }
    }

}
