/*
 * Carries one request record that Gson maps from JSON and that Android can pass between components
 * as a Parcelable. writeToParcel writes the eight properties in declaration order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so both must change
 * together.
 */
package com.lanredor.starbull.data.model

import android.os.Parcel
import android.os.Parcelable
import com.lanredor.starbull.data.global.RequestType
import com.google.gson.annotations.SerializedName

data class CashRequest(
    @SerializedName("requestId")
    var requestId: Long = 0,

    @SerializedName("requestDate")
    var requestDate: String = "",

    @SerializedName("comment")
    var comment: String = "",

    @SerializedName("status")
    val status: Int = 0,

    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("userId")
    var userId: Int = 0,

    var itemType: RequestType = RequestType.TYPE_ITEM,

    var isChecked: Boolean = false

) : Parcelable {
    /**
     * The !! assertions throw if a string was written as null, and valueOf throws on an unknown
     * enum name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        RequestType.valueOf(parcel.readString()!!),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(requestId)
        parcel.writeString(requestDate)
        parcel.writeString(comment)
        parcel.writeInt(status)
        parcel.writeDouble(amount)
        parcel.writeInt(userId)
        // Stored by enum name, so the value survives reordering of RequestType constants but not
        // renaming them.
        parcel.writeString(itemType.name)
        parcel.writeInt(if (isChecked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CashRequest> {
        override fun createFromParcel(parcel: Parcel): CashRequest {
            return CashRequest(parcel)
        }

        override fun newArray(size: Int): Array<CashRequest?> {
            return arrayOfNulls(size)
        }
    }
}
