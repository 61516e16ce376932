/*
 * Copies every key of a Bundle, with its value, into a Map.
 */
package unified.vpn.sdk

import android.os.Bundle

@Suppress("DEPRECATION")
internal fun Bundle.toMap(): Map<String, Any?> = keySet().associateWith { get(it) }
