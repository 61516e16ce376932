/*
 * Completes a suspended state query with the received VpnState; the isActive check drops results
 * that arrive after cancellation.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes with the current VPN state.
 */
internal class VpnStateCallback(
    private val cont: CancellableContinuation<VpnState>
) : SingleCallback<VpnState> {

    override fun success(data: VpnState) {
        if (cont.isActive) {
            cont.resume(data)
        }
    }
}
