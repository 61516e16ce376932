package unified.vpn.sdk

/**
 * Answers of the remote VPN service.
 */
interface Callback<T> {
    fun success(data: T)
    fun failure(e: VpnException)
}

interface CompletableCallback {
    fun complete()
    fun error(e: VpnException)
}

interface SingleCallback<T> {
    fun success(data: T)
}
