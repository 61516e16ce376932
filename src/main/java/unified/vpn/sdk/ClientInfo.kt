/*
 * Carries the carrier id that the tests expect in login and logout events.
 */
package unified.vpn.sdk

data class ClientInfo(val carrierId: String)
