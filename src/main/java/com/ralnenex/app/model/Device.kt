package com.ralnenex.app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 学生及其绑定设备（设备列表 glassesList 的一项）
 * Every parameter has a default, so Gson builds it through the no-arg constructor and keeps the
 * defaults for keys the body leaves out.
 */
data class Device(
        var studentId: String? = null,   //学生ID
        var bleDress: String? = null,    //设备蓝牙地址，为空表示未绑定设备
        var glassName: String = "",      //孩子昵称
        var deviceType: Int = 0,         //设备类型 0 EV镜 1 坐姿矫正带
        var sex: Int = 0                 //性别 0 男 1 女
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readInt())

    /**
     * Keep this order identical to the Parcel constructor's reads. Swapping two strings or two
     * ints raises no error; the fields just come back exchanged.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(studentId)
        parcel.writeString(bleDress)
        parcel.writeString(glassName)
        parcel.writeInt(deviceType)
        parcel.writeInt(sex)
    }

    /**
     * No file descriptors are written, so there are no special contents to flag.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }
}
