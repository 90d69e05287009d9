package com.evvator.vap.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One clip of an album: uri is the file name inside the album folder (or a full uri), duration is
 * in milliseconds.
 */
data class AudioSource(var uri: String, var duration: Int) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioSource> = object : Parcelable.Creator<AudioSource> {
            // Read in the order writeToParcel writes: string, then int. The string is never null,
            // since uri is non-null.
            override fun createFromParcel(source: Parcel) = AudioSource(source.readString()!!, source.readInt())

            override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri)
        dest.writeInt(duration)
    }
}
