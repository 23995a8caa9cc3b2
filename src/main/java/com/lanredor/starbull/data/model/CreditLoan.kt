/*
 * Carries a request record with the same fields and parcel layout as CashRequest. Gson fills the
 * six annotated properties from JSON, and the Parcelable methods move all eight between Android
 * components. writeToParcel and the Parcel constructor share one fixed field order, so any added
 * or reordered property must change in both.
 */
package com.lanredor.starbull.data.model

import android.os.Parcel
import android.os.Parcelable
import com.lanredor.starbull.data.global.RequestType
import com.google.gson.annotations.SerializedName

data class CreditLoan(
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
     * Rebuilds an instance through the primary constructor. A null string in the parcel makes !!
     * throw, and an unknown name makes valueOf throw IllegalArgumentException.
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
        parcel.writeString(itemType.name)
        // Written as 1 or 0, and the constructor reads any nonzero value as true.
        parcel.writeInt(if (isChecked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CreditLoan> {
        override fun createFromParcel(parcel: Parcel): CreditLoan {
            return CreditLoan(parcel)
        }

        override fun newArray(size: Int): Array<CreditLoan?> {
            return arrayOfNulls(size)
        }
    }
}
