package unified.vpn.sdk

/**
 * Caches the VPN credentials of the last request they were loaded for.
 */
internal class CredentialsRepository {
    private var request: CredentialsRequest? = null
    private var credentials: PartnerApiCredentials? = null

    /**
     * Drops credentials cached for any other request.
     */
    @Synchronized
    fun willLoadFor(request: CredentialsRequest) {
        if (request != this.request) {
            reset()
        }
    }

    @Synchronized
    fun credentials(request: CredentialsRequest): PartnerApiCredentials? =
        credentials.takeIf { request == this.request }

    @Synchronized
    fun store(request: CredentialsRequest, credentials: PartnerApiCredentials) {
        this.request = request
        this.credentials = credentials
    }

    @Synchronized
    fun reset() {
        request = null
        credentials = null
    }
}
