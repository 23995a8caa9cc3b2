/*
 * Mail message that can be placed in a Bundle or Intent as a Parcelable. writeToParcel writes the
 * fields in a fixed order and the Parcel constructor reads them back in that same order, so the
 * two must change together. CREATOR builds instances through that constructor.
 */
package com.lanredor.starbull.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * mailDate is "yyyy-MM-dd HH:mm:ss.SSS"; mailBody is HTML and may arrive only when the mail is
 * opened.
 */
class Mail() : Parcelable {
    var mailId: Int = 0
    var mailDate: String = ""
    var senderUsername: String = ""
    var mailSubject: String = ""
    var mailBody: String = ""
    var isRead: Boolean = false

    /**
     * Null strings come back as empty text, and isRead is restored from the 1 or 0 written for it.
     */
    constructor(parcel: Parcel) : this() {
        mailId = parcel.readInt()
        mailDate = parcel.readString() ?: ""
        senderUsername = parcel.readString() ?: ""
        mailSubject = parcel.readString() ?: ""
        mailBody = parcel.readString() ?: ""
        isRead = parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mailId)
        parcel.writeString(mailDate)
        parcel.writeString(senderUsername)
        parcel.writeString(mailSubject)
        parcel.writeString(mailBody)
        parcel.writeInt(if (isRead) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Mail> {
        override fun createFromParcel(parcel: Parcel): Mail = Mail(parcel)

        /**
         * Returns empty slots of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<Mail?> = arrayOfNulls(size)
    }
}
