/*
 * Stand-in for the carrier's partner backend, a sign-in and VPN credentials server that can't be
 * had here. It keeps everything in memory: the traffic and locations it is given, the tokens it
 * issues at login, the purchases it records and the credentials it provides.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.util.UUID

class InMemoryPartnerApi(
    private val traffic: RemainingTraffic,
    private val locations: Map<ConnectionType, AvailableLocations>,
) : PartnerApi {
    private val users = mutableMapOf<String, User>()
    private val purchases = mutableMapOf<String, Pair<String, String>>()
    private val issued = mutableMapOf<PartnerApiCredentials, String>()
    private var lastPurchaseId = 0

    /**
     * Runs the call, again after each failure while retry says so.
     */
    private fun <T> call(retry: RetryService.IRetry, block: () -> T): Result<T> {
        var step = 0
        while (true) {
            val result = synchronized(this) { runCatching(block) }
            val error = result.exceptionOrNull() ?: return result
            if (!retry.shouldRetry(step++, error)) return result
        }
    }

    private fun user(accessToken: String) = users[accessToken] ?: throw PartnerApiException("NOT_AUTHORIZED")

    override suspend fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
        call(retry) { User(UUID.randomUUID().toString()).also { users[it.accessToken] = it } }

    override suspend fun logout(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) = call(retry) {
        user(accessToken)
        users.remove(accessToken)
        issued.values.removeAll { it == accessToken }
        Unit
    }

    override suspend fun current(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
        call(retry) { user(accessToken) }

    override suspend fun remainingTraffic(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
        call(retry) { user(accessToken).let { traffic } }

    override suspend fun locations(
        accessToken: String,
        connectionType: ConnectionType,
        analyticsExtras: Map<String, Any?>,
        retry: RetryService.IRetry
    ) = call(retry) { user(accessToken).let { locations[connectionType] ?: AvailableLocations(emptyList()) } }

    override suspend fun purchase(
        accessToken: String,
        rawJson: String,
        skuDetailsType: String,
        analyticsExtras: Map<String, Any?>,
        retry: RetryService.IRetry
    ) = call(retry) {
        user(accessToken)
        purchases[(++lastPurchaseId).toString()] = rawJson to skuDetailsType
    }

    override suspend fun deletePurchase(accessToken: String, purchaseId: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
        call(retry) {
            user(accessToken)
            purchases.remove(purchaseId) ?: throw PartnerApiException("PURCHASE_NOT_FOUND")
            Unit
        }

    override suspend fun verify(credentials: PartnerApiCredentials, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
        call(retry) { if (credentials !in issued) throw PartnerApiException("INVALID") }

    override suspend fun provide(
        accessToken: String,
        request: CredentialsRequest,
        analyticsExtras: Map<String, Any?>,
        retry: RetryService.IRetry
    ) = call(retry) {
        user(accessToken)
        PartnerApiCredentials(request.connectionType, UUID.randomUUID().toString()).also { issued[it] = accessToken }
    }
}
