/*
 * Login event with the carrier id and caller extras; @Parcelize generates its Parcelable code.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CarrierLoginEvent(
    @JvmField val carrierId: String,
    @JvmField val extras: Bundle
) : Parcelable
