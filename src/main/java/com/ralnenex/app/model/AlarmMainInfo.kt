/*
 * Holds a set of measurements, mostly Int counts plus one time string and one Float, and makes
 * them Parcelable so Android can pass an instance between components. Writing and reading use one
 * fixed field order, which writeToParcel and the Parcel constructor must keep in step.
 */
package com.ralnenex.app.model

import android.os.Parcel
import android.os.Parcelable

data class AlarmMainInfo(
        var sleepMinute: Int,
        var nearAccuracy: Int,
        var electric: Int,
        var nearScore: Int,
        var skewScore: Int,
        var timeStr: String,
        var sleepHours: Float,
        var skewAccuracyUseMinutes: Int,
        var useMinutes: Int,
        var nearSeconds: Int,
        var nearAccuracyUseMinutes: Int,
        var skewSeconds: Int,
        var skewNoPassSeconds: Int,
        var near: Int,
        var studyHours: Int,
        var skewAccuracy: Int,
        var stepCount: Int,
        var nearNoPassSeconds: Int,
        var skew: Int
) : Parcelable {
    /**
     * Reads fields back in the same order writeToParcel wrote them: five Ints, the String, the
     * Float, then twelve Ints. Reordering either side shifts every later value. A null string
     * comes back as the text "null" through toString().
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readFloat(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(sleepMinute)
        parcel.writeInt(nearAccuracy)
        parcel.writeInt(electric)
        parcel.writeInt(nearScore)
        parcel.writeInt(skewScore)
        parcel.writeString(timeStr)
        parcel.writeFloat(sleepHours)
        parcel.writeInt(skewAccuracyUseMinutes)
        parcel.writeInt(useMinutes)
        parcel.writeInt(nearSeconds)
        parcel.writeInt(nearAccuracyUseMinutes)
        parcel.writeInt(skewSeconds)
        parcel.writeInt(skewNoPassSeconds)
        parcel.writeInt(near)
        parcel.writeInt(studyHours)
        parcel.writeInt(skewAccuracy)
        parcel.writeInt(stepCount)
        parcel.writeInt(nearNoPassSeconds)
        parcel.writeInt(skew)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin expose the static CREATOR field that Android looks
     * up when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<AlarmMainInfo> {
        override fun createFromParcel(parcel: Parcel): AlarmMainInfo {
            return AlarmMainInfo(parcel)
        }

        override fun newArray(size: Int): Array<AlarmMainInfo?> {
            return arrayOfNulls(size)
        }
    }
}
