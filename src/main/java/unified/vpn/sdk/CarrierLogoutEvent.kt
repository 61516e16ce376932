/*
 * Immutable value holding one carrier string, passable through Android Parcels.
 */
package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel read and write code from the constructor property.
 */
@Parcelize
data class CarrierLogoutEvent(
    @JvmField val carrier: String
) : Parcelable
