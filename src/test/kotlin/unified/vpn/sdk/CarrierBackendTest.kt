/*
 * Checks CarrierBackend against the in-memory stub or a FakeApi whose answers a test sets. JUnit
 * makes a new instance for each test, so every test starts with an empty token, cache and event
 * list. A listener copies posted events into that list. The last tests check the retry policies
 * directly, and the callback classes that resume a suspended caller with the remote service's
 * answer.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class CarrierBackendTest {
    private val tokens = TokenRepository()
    private val cache = CredentialsRepository()
    /**
     * One list for every backend a test builds, so events from several backend() calls end up
     * together.
     */
    private val events = mutableListOf<Any>()
    private val extras = Bundle()
    private val request = CredentialsRequest(ConnectionType.TCP)
    private val cached = PartnerApiCredentials(ConnectionType.TCP, "cached")
    private val traffic = RemainingTraffic(42)
    private val udp = AvailableLocations(listOf("nl"))

    /**
     * Each call builds a new backend and bus but shares tokens and cache, so a second backend sees
     * what the first stored.
     */
    private fun backend(api: PartnerApi = InMemoryPartnerApi(traffic, mapOf(ConnectionType.UDP to udp))) =
        CarrierBackend(tokens, cache, api, ClientInfo("carrier"), EventBus().apply { register { events += it } })

    /** Answers logout, current, verify and provide as a test sets them, recording each call. */
    private class FakeApi : PartnerApi by InMemoryPartnerApi(RemainingTraffic(0), emptyMap()) {
        val calls = mutableListOf<String>()
        // A function, not a value, so a test can change state while the call is running, as the
        // NOT_AUTHORIZED test does.
        var current: () -> Result<User> = { Result.success(User("")) }
        var verify = Result.success(Unit)
        var provide = Result.success(PartnerApiCredentials(ConnectionType.TCP, "new"))

        override suspend fun logout(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
            Result.success(Unit).also { calls += "logout" }

        override suspend fun current(accessToken: String, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) = current()

        override suspend fun verify(credentials: PartnerApiCredentials, analyticsExtras: Map<String, Any?>, retry: RetryService.IRetry) =
            verify.also { calls += "verify" }

        override suspend fun provide(
            accessToken: String,
            request: CredentialsRequest,
            analyticsExtras: Map<String, Any?>,
            retry: RetryService.IRetry
        ) = provide.also { calls += "provide" }
    }

    /**
     * Result<Nothing> fits any of FakeApi's Result fields, since Result is covariant.
     */
    private fun partnerError(code: String) = Result.failure<Nothing>(PartnerApiException(code))

    /**
     * Gives the partner error code; a block that succeeds or throws anything else fails the cast,
     * and with it the test.
     */
    private suspend fun code(block: suspend () -> Any) = (runCatching { block() }.exceptionOrNull() as PartnerApiException).content

    @Test
    fun loginStoresTokenPostsEventAndClearsCredentials(): Unit = runBlocking {
        // Pre-filled so the test can check that login clears the cache.
        cache.store(request, cached)
        val user = backend().login(AuthMethod("anonymous", ""), Bundle(), extras)
        // The second backend shares the token repository, so it reads the token the first one
        // stored.
        assertEquals(user.accessToken, backend().accessToken())
        // single also checks that login posted exactly one event.
        assertEquals(CarrierLoginEvent("carrier", extras), events.single())
        assertNull(cache.credentials(request))
    }

    @Test
    fun currentUserTrafficAndLocationsAnswerForTheStoredToken(): Unit = runBlocking {
        val backend = backend()
        val user = backend.login(AuthMethod("anonymous", ""), Bundle(), extras)
        assertEquals(user, backend.currentUser(extras))
        assertEquals(traffic, backend.remainingTraffic(extras))
        assertEquals(udp, backend.locations(ConnectionType.UDP, extras))
    }

    @Test
    fun purchaseKeepsFailureButDeletePurchaseThrows(): Unit = runBlocking {
        val backend = backend()
        // Without a token the stub answers NOT_AUTHORIZED; purchase must not throw.
        backend.purchase("{}", "subs", extras)
        // The stub checks the user first, so this fails with NOT_AUTHORIZED, not
        // PURCHASE_NOT_FOUND.
        assertEquals("NOT_AUTHORIZED", code { backend.deletePurchase(1, extras) })
        backend.login(AuthMethod("anonymous", ""), Bundle(), extras)
        // The failed purchase never reached the counter, so this one gets id 1, which the next
        // line deletes.
        backend.purchase("{}", "subs", extras)
        backend.deletePurchase(1, extras)
    }

    @Test
    fun credentialsAreProvidedThenVerifiedFromCache(): Unit = runBlocking {
        val backend = backend()
        backend.login(AuthMethod("anonymous", ""), Bundle(), extras)
        val first = backend.credentials(extras, request)
        // The second call is expected to verify the cached credentials and return the same
        // instance.
        assertSame(first, backend.credentials(extras, request))
        assertEquals("TCP", extras.getString("protocol"))
    }

    @Test
    fun logoutPostsEventAndClearsBoth(): Unit = runBlocking {
        val backend = backend()
        backend.login(AuthMethod("anonymous", ""), Bundle(), extras)
        backend.credentials(extras, request)
        backend.logout(extras)
        assertEquals(CarrierLogoutEvent("carrier"), events.last())
        assertEquals("", tokens.accessToken)
        assertNull(cache.credentials(request))
    }

    @Test
    fun logoutWithoutTokenSkipsServerButClearsLocalState(): Unit = runBlocking {
        val api = FakeApi()
        cache.store(request, cached)
        backend(api).logout(extras)
        // No token was stored, so no logout call may reach the server; local state is still
        // cleared.
        assertEquals(emptyList<String>(), api.calls)
        assertEquals(CarrierLogoutEvent("carrier"), events.single())
        assertNull(cache.credentials(request))
    }

    @Test
    fun notAuthorizedDropsOnlyTheStillStoredToken(): Unit = runBlocking {
        val api = FakeApi()
        val backend = backend(api)
        tokens.store("a")
        cache.store(request, cached)
        // A code other than NOT_AUTHORIZED must leave the token alone.
        api.current = { partnerError("TRAFFIC_EXCEED") }
        code { backend.currentUser(extras) }
        assertEquals("a", tokens.accessToken)
        // The request is made with "a", but "b" is stored before the answer arrives; the token and
        // cache of the newer login must survive.
        api.current = { tokens.store("b"); partnerError("NOT_AUTHORIZED") }
        code { backend.currentUser(extras) }
        assertEquals("b", tokens.accessToken)
        assertSame(cached, cache.credentials(request))
        // Now the token used is still the stored one, so both token and cache are dropped.
        api.current = { partnerError("NOT_AUTHORIZED") }
        code { backend.currentUser(extras) }
        assertEquals("", tokens.accessToken)
        assertNull(cache.credentials(request))
    }

    @Test
    fun credentialsVerifyFailuresDecideWhetherToLoad(): Unit = runBlocking {
        val api = FakeApi()
        val backend = backend(api)
        // Both codes count as stale credentials: the backend must provide new ones and cache them.
        for (reload in listOf("INVALID", "SERVER_UNAVAILABLE")) {
            cache.store(request, cached)
            api.verify = partnerError(reload)
            assertEquals(api.provide.getOrThrow(), backend.credentials(extras, request))
            assertEquals(api.provide.getOrThrow(), cache.credentials(request))
        }
        // Cleared so the next check sees only the calls of one credentials request.
        api.calls.clear()
        cache.store(request, cached)
        api.verify = partnerError("USER_SUSPENDED")
        assertEquals("USER_SUSPENDED", code { backend.credentials(extras, request) })
        // USER_SUSPENDED is thrown after verify alone; no new credentials are provided.
        assertEquals(listOf("verify"), api.calls)
        api.verify = partnerError("INVALID")
        api.provide = partnerError("DEVICES_EXCEED")
        // Verify fails, then provide fails too; its error reaches the caller and nothing stays
        // cached.
        assertEquals("DEVICES_EXCEED", code { backend.credentials(extras, request) })
        assertNull(cache.credentials(request))
    }

    @Test
    fun terminalPartnerErrorsAreNotRetried() {
        val skip = CarrierBackend.SKIP_PARTNER_TERMINAL_ERRORS
        // TRAFFIC_EXCEED counts as terminal; other codes, an empty code and non-partner errors may
        // be retried.
        assertFalse(skip.shouldRetry(0, PartnerApiException("TRAFFIC_EXCEED")))
        assertTrue(skip.shouldRetry(0, PartnerApiException("OTHER")))
        assertTrue(skip.shouldRetry(0, PartnerApiException("")))
        assertTrue(skip.shouldRetry(0, IOException()))
        // An empty code never matches, even against an empty expected code.
        assertFalse(CarrierBackend.checkPartnerException(PartnerApiException(""), ""))
        // Matching is exact and case-sensitive.
        assertFalse(CarrierBackend.checkPartnerException(PartnerApiException("not_authorized"), "NOT_AUTHORIZED"))
        assertTrue(CarrierBackend.checkPartnerException(PartnerApiException("NOT_AUTHORIZED"), "NOT_AUTHORIZED"))
    }

    @Test
    fun networkFailuresAreRetriedWithinBounds() {
        val network = NetworkRetry()
        // step counts earlier retries from 0, so step 2 is the third retry, the last allowed; step
        // 3 is refused.
        assertTrue(network.shouldRetry(2, IOException()))
        assertFalse(network.shouldRetry(3, IOException()))
        assertTrue(network.shouldRetry(0, UnknownHostException()))
        assertFalse(network.shouldRetry(CarrierBackend.UNKNOWN_HOST_MAX_RETRY, UnknownHostException()))
        // Partner errors are not network errors, so NetworkRetry refuses them.
        assertFalse(network.shouldRetry(0, PartnerApiException("OTHER")))
        val combined = RetryService.CombinedIRetry(listOf(network, CarrierBackend.SKIP_PARTNER_TERMINAL_ERRORS))
        assertTrue(combined.shouldRetry(0, IOException()))
        // Every policy must agree: the skip policy would retry OTHER, but NetworkRetry refuses it.
        assertFalse(combined.shouldRetry(0, PartnerApiException("OTHER")))
    }

    /**
     * Hands the callback the continuation; the callback resumes it inside the block.
     */
    private suspend fun <T> answer(callback: (CancellableContinuation<T>) -> Unit) = suspendCancellableCoroutine(callback)

    @Test
    fun callbacksResumeTheirCallerWithTheAnswer(): Unit = runBlocking {
        val error = VpnException("failed")
        assertSame(error, runCatching { answer<Unit> { StartVpnCallback(it).error(error) } }.exceptionOrNull())
        answer<Unit> { UpdateConfigCallback(it).complete() }
        assertEquals(7L, answer { StartVpnTimestampCallback(it).success(7L) })
        assertEquals(VpnState.CONNECTED, answer { VpnStateCallback(it).success(VpnState.CONNECTED) })
        // Failures are expected to give fallback answers, not exceptions: an empty path and
        // Bundle.EMPTY.
        assertEquals("", answer { RemoteLogPathCallback(it).failure(error) })
        assertSame(Bundle.EMPTY, answer { TransportBundleCallback(it).failure(error) })
    }

    @Test
    fun callbackResumesItsCallerOnce(): Unit = runBlocking {
        // Resuming a continuation twice throws IllegalStateException in kotlinx.coroutines, so
        // these pass only if the late answer is ignored.
        assertEquals("path", answer { RemoteLogPathCallback(it).apply { success("path"); failure(VpnException("late")) } })
        answer<Unit> { RestartVpnCallback(it).apply { complete(); error(VpnException("late")) } }
    }
}
