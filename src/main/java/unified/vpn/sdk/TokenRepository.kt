package unified.vpn.sdk

/**
 * Holds the carrier's access token; an empty string means there is none.
 */
internal class TokenRepository {
    @Volatile
    var accessToken: String = ""
        private set

    fun store(token: String) {
        accessToken = token
    }

    fun reset() {
        accessToken = ""
    }
}
