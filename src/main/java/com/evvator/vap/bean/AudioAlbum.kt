/*
 * Holds an album's id, name, optional icon and track count, and flattens them into a Parcel so
 * they can be passed between Android components.
 */
package com.evvator.vap.bean

import android.os.Parcel
import android.os.Parcelable

data class AudioAlbum(val id: Long, var name: String, var icon: String?, var count: Int) : Parcelable{

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioAlbum> = object : Parcelable.Creator<AudioAlbum> {
            // Fields are read back in the exact order writeToParcel wrote them (long, name, icon,
            // int), so changing one side without the other breaks decoding.
            override fun createFromParcel(source: Parcel) = AudioAlbum(
                    source.readLong(),
                    source.readString()!!,
                    source.readString(),
                    source.readInt()
            )

            override fun newArray(size: Int): Array<AudioAlbum?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(name)
            writeString(icon)
            writeInt(count)
        }
    }

}
