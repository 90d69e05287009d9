/*
 * Holds a playlist's details and an optional list of audio sources, and flattens them into a
 * Parcel. The list is written as a presence flag, then a count, then each AudioSource through its
 * own writeToParcel. createFromParcel reads back that same sequence.
 */
package com.evvator.vap.bean

import android.os.Parcel
import android.os.Parcelable

data class Playlist(
        var id: Long,
        var name: String,
        var desc: String? = null,
        var author: String? = null,
        var icon: String? = null,
        var list: List<AudioSource>? = null) : Parcelable{

    /**
     * Builds a playlist known only by its id, with an empty name and every other field null.
     */
    constructor(id: Long) : this(id, "")

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Playlist> = object : Parcelable.Creator<Playlist> {
            override fun createFromParcel(source: Parcel) = Playlist(
                    source.readLong(),
                    source.readString()!!,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) {
                        null
                    } else {
                        val n = source.readInt()
                        // With n = 0 this yields an empty list rather than null, so null and empty
                        // stay distinct after a round trip.
                        ArrayList<AudioSource>(n).apply {
                            for (i in 0 until n) {
                                add(AudioSource.CREATOR.createFromParcel(source))
                            }
                        }
                    }
            )

            override fun newArray(size: Int): Array<Playlist?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(name)
            writeString(desc)
            writeString(author)
            writeString(icon)
            if (list == null) {
                writeInt(0)
            } else {
                // The flag must come before the count, because createFromParcel only reads the
                // count when the flag is non-zero.
                writeInt(1)
                list?.let { list ->
                    writeInt(list.size)
                    list.forEach {
                        it.writeToParcel(this, flags)
                    }
                }
            }
        }
    }
}
