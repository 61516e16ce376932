package unified.vpn.sdk

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each posted event to every listener registered with it, in the poster's thread.
 */
class EventBus {
    private val listeners = CopyOnWriteArrayList<(Any) -> Unit>()

    fun register(listener: (Any) -> Unit) {
        listeners.add(listener)
    }

    fun post(event: Any) {
        listeners.forEach { it(event) }
    }
}
