/*
 * Value types passed between backend and partner API; data classes compare by value, so two
 * requests for one connection type match the same cache entry.
 */
package unified.vpn.sdk

data class AuthMethod(val type: String, val token: String)

data class User(val accessToken: String)

data class RemainingTraffic(val bytesRemaining: Long)

data class AvailableLocations(val countries: List<String>)

enum class ConnectionType { TCP, UDP }

data class CredentialsRequest(val connectionType: ConnectionType)

data class PartnerApiCredentials(val connectionType: ConnectionType, val password: String)

data class TrafficStats(val bytesTx: Long, val bytesRx: Long)

enum class VpnState { IDLE, CONNECTING, CONNECTED }
