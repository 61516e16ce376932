package unified.vpn.sdk

open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * A VpnException as it is; any other throwable wrapped in one.
         */
        @JvmStatic
        fun cast(e: Throwable): VpnException = e as? VpnException ?: VpnException(e.message, e)
    }
}

/**
 * An error answered by the partner backend; content is its error code, such as "NOT_AUTHORIZED".
 */
class PartnerApiException(val content: String) : VpnException(content)
