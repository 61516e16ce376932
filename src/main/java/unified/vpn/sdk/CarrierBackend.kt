/*
 * Wraps one carrier's partner API client and keeps two repositories in step with the server's
 * answers: one holds the access token and one holds cached VPN credentials. Login stores the
 * returned token and clears the credentials. Logout calls the server only when a token exists,
 * then clears both repositories. Every other call reads the current token and sends it with the
 * analytics extras and a retry policy. On a NOT_AUTHORIZED partner error it drops the token and
 * credentials, but only if that token is still the stored one. Cached credentials are checked with
 * the server first, and new ones are fetched only when that check fails with INVALID or
 * SERVER_UNAVAILABLE.
 */
package unified.vpn.sdk

import android.os.Bundle

internal class CarrierBackend(
    private val accessTokenRepository: TokenRepository,
    private val credentialsRepository: CredentialsRepository,
    private val apiClient: PartnerApi,
    private val clientInfo: ClientInfo,
    private val eventBus: EventBus,
) {
    /**
     * Retry policy passed only to the login call.
     */
    private val loginRetry = LoginRetry()

    /**
     * Shared by every combined policy built below, so each of them holds this same instance.
     */
    private val networkRetry = NetworkRetry()

    /**
     * Builds a new policy on each call that joins the network retry with the filter that stops
     * retrying on terminal partner error codes.
     */
    private fun skipTerminalErrorsRetry(): RetryService.IRetry = RetryService.CombinedIRetry(
        listOf(
            networkRetry,
            SKIP_PARTNER_TERMINAL_ERRORS
        )
    )

    suspend fun login(
        auth: AuthMethod,
        extras: Bundle,
        analyticsExtras: Bundle
    ): User {
        LOGGER.info("Called login for carrier: %s", clientInfo.carrierId)
        val result = apiClient.login(
            auth = auth,
            extras = extras,
            analyticsExtras = analyticsExtras.toMap(),
            retry = loginRetry
        )
        // On success the login event is posted before the token is stored. The credentials are
        // then cleared, because they belong to the earlier session. A failed login stores nothing
        // and is thrown by the return below.
        result.onSuccess { response ->
            eventBus.post(
                CarrierLoginEvent(
                    carrierId = clientInfo.carrierId,
                    extras = analyticsExtras
                )
            )
            accessTokenRepository.store(response.accessToken)
            credentialsRepository.reset()
        }
        return result.getOrThrow()
    }

    suspend fun logout(analyticsExtras: Bundle) {
        LOGGER.info("Called logout for carrier: %s", clientInfo.carrierId)
        val accessToken = accessToken()
        // With an empty token the server call is skipped, but the event and both resets below
        // still run, so logout always clears local state.
        if (accessToken.isNotEmpty()) {
            apiClient.logout(
                accessToken = accessToken,
                analyticsExtras = analyticsExtras.toMap(),
                retry = skipTerminalErrorsRetry()
            )
        }
        try {
            eventBus.post(
                CarrierLogoutEvent(
                    carrier = clientInfo.carrierId
                )
            )
            accessTokenRepository.reset()
            credentialsRepository.reset()
        } catch (e: Exception) {
            // Any exception from posting or resetting leaves as the SDK's own exception type via
            // cast.
            throw VpnException.cast(e)
        }
    }

    fun accessToken(): String {
        return accessTokenRepository.accessToken
    }

    suspend fun currentUser(analyticsExtras: Bundle): User {
        LOGGER.info("Called currentUser for carrier: %s", clientInfo.carrierId)
        // The token is read once and reused in the check below, so a token stored by a concurrent
        // login is not wiped by this call's rejection.
        val accessToken = accessToken()
        val result = apiClient.current(
            accessToken = accessToken,
            analyticsExtras = analyticsExtras.toMap(),
            retry = skipTerminalErrorsRetry()
        )
        result.exceptionOrNull()?.let { resetTokenIfRejected(accessToken, it) }
        return result.getOrThrow()
    }

    suspend fun remainingTraffic(analyticsExtras: Bundle): RemainingTraffic {
        LOGGER.info("Called remainingTraffic for carrier: %s", clientInfo.carrierId)
        val accessToken = accessToken()
        val result = apiClient.remainingTraffic(
            accessToken = accessToken,
            analyticsExtras = analyticsExtras.toMap(),
            retry = skipTerminalErrorsRetry()
        )
        // Same rejection handling as currentUser: a NOT_AUTHORIZED answer clears the token if it
        // is unchanged, and the error is still thrown.
        result.exceptionOrNull()?.let { resetTokenIfRejected(accessToken, it) }
        return result.getOrThrow()
    }

    suspend fun locations(
        connectionType: ConnectionType,
        analyticsExtras: Bundle
    ): AvailableLocations {
        LOGGER.info("Called locations for carrier: %s connection: %s", clientInfo.carrierId, connectionType)
        val accessToken = accessToken()
        val result = apiClient.locations(
            accessToken = accessToken,
            connectionType = connectionType,
            analyticsExtras = analyticsExtras.toMap(),
            retry = skipTerminalErrorsRetry()
        )
        result.exceptionOrNull()?.let { resetTokenIfRejected(accessToken, it) }
        return result.getOrThrow()
    }

    suspend fun purchase(
        rawJson: String,
        type: String,
        analyticsExtras: Bundle
    ) {
        LOGGER.info("Purchase type: %s", type)
        val accessToken = accessToken()
        val result = apiClient.purchase(
            accessToken = accessToken,
            rawJson = rawJson,
            skuDetailsType = type,
            analyticsExtras = analyticsExtras.toMap(),
            retry = skipTerminalErrorsRetry()
        )
        // A rejected token is dropped here the same way, but this method does not rethrow the
        // failure.
        result.exceptionOrNull()?.let { resetTokenIfRejected(accessToken, it) }
    }

    suspend fun deletePurchase(purchaseId: Int, analyticsExtras: Bundle) {
        val accessToken = accessToken()
        val result = apiClient.deletePurchase(
            accessToken = accessToken,
            purchaseId = purchaseId.toString(),
            analyticsExtras = analyticsExtras.toMap(),
            retry = skipTerminalErrorsRetry()
        )
        result.exceptionOrNull()?.let { resetTokenIfRejected(accessToken, it) }
        // Unlike purchase, any failure is thrown to the caller after the token check.
        result.getOrThrow()
    }

    /**
     * Example: the call used token "a" and was rejected, but a login meanwhile stored "b". The
     * comparison fails, so "b" and the credentials are kept. Any error code other than
     * NOT_AUTHORIZED never resets anything.
     */
    private fun resetTokenIfRejected(usedToken: String, error: Throwable) {
        val vpnException = VpnException.cast(error)
        if (vpnException is PartnerApiException && checkPartnerException(vpnException, "NOT_AUTHORIZED")) {
            // Only reset if the rejected token is still the active one.
            if (usedToken.isNotEmpty() && usedToken == accessTokenRepository.accessToken) {
                LOGGER.error("Access token was rejected, dropping it so the app can log in again")
                accessTokenRepository.reset()
                credentialsRepository.reset()
            }
        }
    }

    private fun shouldLoadNewCredentials(error: Throwable): Boolean {
        // Errors that are not partner errors, such as transport failures, return false, so the
        // caller rethrows them instead of fetching new credentials.
        if (error !is PartnerApiException) {
            return false
        }
        val resultCode = error.content
        return ("INVALID" == resultCode) || ("SERVER_UNAVAILABLE" == resultCode)
    }

    suspend fun credentials(
        analyticsExtras: Bundle,
        request: CredentialsRequest
    ): PartnerApiCredentials {
        LOGGER.info("Called credentials for carrier: %s request: %s", clientInfo.carrierId, request)
        // This writes into the caller's bundle, so the protocol name travels with the verify and
        // provide requests below and stays in the bundle afterwards.
        analyticsExtras.putString("protocol", request.connectionType.name)

        val accessToken = accessToken()

        credentialsRepository.willLoadFor(request)

        val existingCredentials = credentialsRepository.credentials(request)
        val result = if (existingCredentials != null) {
            val verificationResult = apiClient.verify(
                credentials = existingCredentials,
                analyticsExtras = analyticsExtras.toMap(),
                retry = skipTerminalErrorsRetry()
            )
            if (verificationResult.isSuccess) {
                // Current credentials are valid - no need to request new ones.
                Result.success(existingCredentials)
            } else {
                // This is the failure branch of the result, so the exception is present here.
                val error = verificationResult.exceptionOrNull()!!
                // Both the rethrow and any exception from loading are caught into a failed result.
                // Every path therefore reaches the token check below instead of skipping it.
                try {
                    // Should it load new credentials or re-throw the error back.
                    if (shouldLoadNewCredentials(error)) {
                        credentialsRealLoad(
                            accessToken = accessToken,
                            request = request,
                            analyticsExtras = analyticsExtras
                        )
                    } else {
                        throw error
                    }
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        } else {
            // With nothing cached, the verify step is skipped and credentials are requested
            // directly.
            credentialsRealLoad(accessToken, request, analyticsExtras)
        }

        // A credentials request returning NOT_AUTHORIZED means the access token itself is invalid,
        // so drop it and force the app through the login flow again.
        result.exceptionOrNull()?.let { error -> resetTokenIfRejected(accessToken, error) }

        // The caller gets either the verified cached credentials, freshly stored ones, or the
        // original error.
        return result.getOrThrow()
    }

    /**
     * Success stores the credentials under the request and failure clears the whole credentials
     * cache. The result is returned unchanged, so the caller decides whether to throw.
     */
    private suspend fun credentialsRealLoad(
        accessToken: String,
        request: CredentialsRequest,
        analyticsExtras: Bundle
    ): Result<PartnerApiCredentials> {
        val credentialsResult = apiClient.provide(
            accessToken = accessToken,
            request = request,
            analyticsExtras = analyticsExtras.toMap(),
            retry = skipTerminalErrorsRetry()
        )
        if (credentialsResult.isSuccess) {
            credentialsRepository.store(request, credentialsResult.getOrThrow())
        }
        if (credentialsResult.exceptionOrNull() != null) {
            credentialsRepository.reset()
        }
        return credentialsResult
    }

    companion object {
        const val UNKNOWN_HOST_MAX_RETRY = 1

        /**
         * Partner API error codes that must not be retried. Any other error, including every
         * transport failure, is retried.
         */
        val SKIP_PARTNER_TERMINAL_ERRORS: RetryService.IRetry = object : RetryService.IRetry {
            // Returns false only for a partner error whose code is in the list below. Examples:
            // "TRAFFIC_EXCEED" returns false and is not retried; an unlisted partner code or an
            // empty code returns true; a non-partner failure returns true.
            override fun shouldRetry(step: Int, e: Throwable): Boolean {
                val vpnException = VpnException.cast(e)
                if (vpnException is PartnerApiException) {
                    val content = vpnException.content
                    // SERVER_UNAVAILABLE is not retried here, yet the credentials method treats it
                    // as a reason to fetch new credentials.
                    val skipErrors = listOf(
                        "USER_SUSPENDED",
                        "SERVER_UNAVAILABLE",
                        "NOT_AUTHORIZED",
                        "DEVICES_EXCEED",
                        "TRAFFIC_EXCEED",
                        "SESSIONS_EXCEED"
                    )
                    return content.isEmpty() || !skipErrors.contains(content)
                } else {
                    return true
                }
            }
        }

        private val LOGGER = Logger.create("CarrierBackend")

        /**
         * An empty error code never matches, even when the expected code is itself empty.
         * Otherwise the match is exact and case-sensitive.
         */
        internal fun checkPartnerException(
            partnerApiException: PartnerApiException,
            expectedCode: String
        ): Boolean {
            val content = partnerApiException.content
            if (content.isEmpty()) {
                return false
            }
            return content == expectedCode
        }
    }
}
