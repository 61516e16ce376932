/*
 * Does the caller's part: the SDK's use of CarrierBackend against the stand-in partner backend,
 * and the remote VPN service's answers to the callbacks. Robolectric is its Android host.
 * Run: mvn -q test -Dtest=CarrierBackendExample
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each step prints its answer, so a step that throws without runCatching stops the run and skips
 * every step after it.
 */
@RunWith(RobolectricTestRunner::class)
class CarrierBackendExample {
    @Test
    fun run(): Unit = runBlocking {
        // The backend and the printouts share these repositories, so steps 1, 7 and 8 can show the
        // stored token and cached credentials directly.
        val tokens = TokenRepository()
        val credentialsRepository = CredentialsRepository()
        // The listener runs in the posting thread, so each event line appears right after the step
        // that posted it.
        val eventBus = EventBus().apply { register { println("   event: $it") } }
        // Both connection types are in the map, so step 5 prints a country list for each; a type
        // missing from the map would give an empty list from the stub.
        val api = InMemoryPartnerApi(
            RemainingTraffic(bytesRemaining = 5_000_000),
            mapOf(
                ConnectionType.TCP to AvailableLocations(listOf("de", "us")),
                ConnectionType.UDP to AvailableLocations(listOf("nl"))
            )
        )
        val backend = CarrierBackend(tokens, credentialsRepository, api, ClientInfo("example-carrier"), eventBus)
        val extras = Bundle().apply { putString("source", "example") }

        println("1. login")
        // The stub ignores the auth method and issues a random UUID as the token; the same value
        // is expected back from tokens.accessToken.
        println("   user: ${backend.login(AuthMethod("anonymous", ""), Bundle(), extras)}, stored token: ${tokens.accessToken}")
        println("2. accessToken: ${backend.accessToken()}")
        println("3. currentUser: ${backend.currentUser(extras)}")
        println("4. remainingTraffic: ${backend.remainingTraffic(extras)}")
        for (type in ConnectionType.values()) {
            println("5. locations $type: ${backend.locations(type, extras)}")
        }
        // This is the first recorded purchase, so the stub stores it under id "1", which the next
        // line deletes.
        backend.purchase("{\"productId\":\"monthly\"}", "subs", extras)
        println("6. purchase recorded; the stand-in numbers purchases from 1")
        backend.deletePurchase(1, extras)
        println("   deletePurchase(1): done")
        // Id 99 was never recorded, so the stub answers PURCHASE_NOT_FOUND; runCatching prints
        // whatever the backend throws instead of ending the run.
        println("   deletePurchase(99): ${runCatching { backend.deletePurchase(99, extras) }.exceptionOrNull()}")
        val request = CredentialsRequest(ConnectionType.UDP)
        val credentialsExtras = Bundle()
        // Nothing is cached yet, so this call has credentials provided.
        val provided = backend.credentials(credentialsExtras, request)
        println("7. credentials, provided: $provided")
        // The same request finds the cached credentials and verifies them; the stub accepts
        // credentials it issued, so the cached instance itself comes back.
        val verified = backend.credentials(credentialsExtras, request)
        println("   credentials, cached and verified: $verified (same: ${verified === provided})")
        // The backend writes the protocol into the bundle passed to credentials, as the tests
        // check for TCP.
        println("   bundle protocol: ${credentialsExtras.getString("protocol")}")
        println("8. logout")
        backend.logout(extras)
        println("   token: '${tokens.accessToken}', cached credentials: ${credentialsRepository.credentials(request)}")
        // The token is now empty, which the stub knows no user for, so it answers NOT_AUTHORIZED.
        println("   currentUser: ${runCatching { backend.currentUser(extras) }.exceptionOrNull()?.message}")

        val failure = VpnException("remote service failed")
        // suspendCancellableCoroutine suspends until the callback resumes its continuation; each
        // callback here answers inside the block, so every call returns at once.
        println("9. StartVpnCallback complete: ${suspendCancellableCoroutine { StartVpnCallback(it).complete() }}")
        // error resumes the caller with the exception, so runCatching catches it and prints it.
        println("   StopCallback error: ${runCatching { suspendCancellableCoroutine<Unit> { StopCallback(it).error(failure) } }.exceptionOrNull()}")
        println("   StartVpnTimestampCallback: ${suspendCancellableCoroutine { StartVpnTimestampCallback(it).success(1_700_000_000_000L) }}")
        println("   TrafficStatsCallback: ${suspendCancellableCoroutine { TrafficStatsCallback(it).success(TrafficStats(1024, 2048)) }}")
        println("   VpnStateCallback: ${suspendCancellableCoroutine { VpnStateCallback(it).success(VpnState.CONNECTED) }}")
        println("   RemoteLogPathCallback success: ${suspendCancellableCoroutine { RemoteLogPathCallback(it).success("/data/log.txt") }}")
        // A failure gives an empty path; the quotes make it visible.
        println("   RemoteLogPathCallback failure: '${suspendCancellableCoroutine { RemoteLogPathCallback(it).failure(failure) }}'")
        val bundle = Bundle().apply { putString("transport", "udp") }
        println("   TransportBundleCallback success: ${suspendCancellableCoroutine { TransportBundleCallback(it).success(bundle) }.getString("transport")}")
        println("   TransportBundleCallback failure is Bundle.EMPTY: ${suspendCancellableCoroutine { TransportBundleCallback(it).failure(failure) } === Bundle.EMPTY}")
    }
}
