/*
 * Suspending partner calls that report failure in a Result rather than by throwing; each takes a
 * retry policy and analytics extras, and all but login and verify identify the user by access
 * token.
 */
package unified.vpn.sdk

import android.os.Bundle

/**
 * The carrier's partner backend. Each call is tried again after a failure while retry says so.
 */
interface PartnerApi {
    suspend fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry): Result<User>

    suspend fun logout(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry): Result<Unit>

    suspend fun current(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry): Result<User>

    suspend fun remainingTraffic(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry): Result<RemainingTraffic>

    suspend fun locations(
        accessToken: String,
        connectionType: ConnectionType,
        analyticsExtras: Map<String, Any?>,
        retry: RetryService.IRetry
    ): Result<AvailableLocations>

    suspend fun purchase(
        accessToken: String,
        rawJson: String,
        skuDetailsType: String,
        analyticsExtras: Map<String, Any?>,
        retry: RetryService.IRetry
    ): Result<Unit>

    /**
     * The purchase id is a string here; the stub keys purchases by decimal numbers counting from
     * 1.
     */
    suspend fun deletePurchase(accessToken: String, purchaseId: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry): Result<Unit>

    /**
     * Checks provided credentials on their own, with no access token; the tests expect INVALID or
     * SERVER_UNAVAILABLE answers to lead to new credentials being provided.
     */
    suspend fun verify(credentials: PartnerApiCredentials, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry): Result<Unit>

    suspend fun provide(
        accessToken: String,
        request: CredentialsRequest,
        analyticsExtras: Map<String, Any?>,
        retry: RetryService.IRetry
    ): Result<PartnerApiCredentials>
}
