package unified.vpn.sdk

import java.io.IOException
import java.net.UnknownHostException

object RetryService {
    interface IRetry {
        /**
         * Called after a failed attempt; step counts the retries made before it, from 0.
         */
        fun shouldRetry(step: Int, e: Throwable): Boolean
    }

    /**
     * Retries only while every policy in the list says so.
     */
    class CombinedIRetry(private val list: List<IRetry>) : IRetry {
        override fun shouldRetry(step: Int, e: Throwable): Boolean = list.all { it.shouldRetry(step, e) }
    }
}

/**
 * Retries network failures up to three times, an unknown host at most
 * CarrierBackend.UNKNOWN_HOST_MAX_RETRY times; anything else is not retried.
 */
internal open class NetworkRetry : RetryService.IRetry {
    override fun shouldRetry(step: Int, e: Throwable): Boolean = when (e) {
        is UnknownHostException -> step < CarrierBackend.UNKNOWN_HOST_MAX_RETRY
        is IOException -> step < 3
        else -> false
    }
}

/**
 * Login retries network failures within the same bounds.
 */
internal class LoginRetry : NetworkRetry()
