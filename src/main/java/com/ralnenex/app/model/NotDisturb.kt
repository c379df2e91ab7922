/*
 * Describes one do-not-disturb period for a band and moves it between Android components as a
 * Parcelable. Two entries count as equal when start and end match, whatever their id, type or
 * switch state. The parcel constructor must read fields in the same order writeToParcel writes
 * them.
 */
package com.ralnenex.app.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * 免打扰数据模型
 */
data class NotDisturb(
        var id:Long,             //免打扰ID
        var createTime:String?,  //创建时间
        var start:String?,       //开始时间
        var end:String?,         //结束时间
        var type:Int,            //重复的类型
        var bleAddress:String?,  //手环地址
        var name:String?,        //手环名称
        var switchOn:Boolean     //是否为开启状态
):Parcelable {

    //全局使用为了区别开始时间和结束时间作为唯一值的状态
    constructor(start:String, end:String) : this(0, "", start, end, 0, "", "", false)

    /**
     * Reads in exactly the write order; the switch flag comes back true for any nonzero byte.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte()) {
    }

    /**
     * start
     * end
     * 是否相等
     */
    override fun equals(other: Any?): Boolean {
        if (other !is NotDisturb) return false;
        return start == other.start && end == other.end;
    }

    /** From the same fields as equals, so equal entries also match in hash sets and maps. */
    override fun hashCode(): Int = Objects.hash(start, end)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(createTime)
        parcel.writeString(start)
        parcel.writeString(end)
        parcel.writeInt(type)
        parcel.writeString(bleAddress)
        parcel.writeString(name)
        // The boolean is stored as one byte, 1 for on and 0 for off.
        parcel.writeByte(if (switchOn) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it when rebuilding entries from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<NotDisturb> {
        override fun createFromParcel(parcel: Parcel): NotDisturb {
            return NotDisturb(parcel)
        }

        override fun newArray(size: Int): Array<NotDisturb?> {
            return arrayOfNulls(size)
        }
    }

}
