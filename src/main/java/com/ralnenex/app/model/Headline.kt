package com.ralnenex.app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 头条新闻
 * Every parameter has a default, so Gson builds it through the no-arg constructor.
 */
data class Headline(
        var title: String = "",       //标题
        var subContent: String = "",  //摘要
        var content: String = "",     //正文（HTML）
        var picUrl: String = ""       //图片地址
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "")

    /**
     * All four fields are strings, so a change of order here or in the Parcel constructor swaps
     * values without any error. Keep both orders identical.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(subContent)
        parcel.writeString(content)
        parcel.writeString(picUrl)
    }

    /**
     * Nothing but strings is written, so there are no special contents to flag.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Headline> {
        override fun createFromParcel(parcel: Parcel): Headline {
            return Headline(parcel)
        }

        override fun newArray(size: Int): Array<Headline?> {
            return arrayOfNulls(size)
        }
    }
}
