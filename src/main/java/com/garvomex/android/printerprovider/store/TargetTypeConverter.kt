package com.garvomex.android.printerprovider.store

import androidx.room.TypeConverter
import com.google.gson.Gson

/**
 * Keeps a target's address list in one column as a JSON array, so that addresses holding commas
 * or quotes come back unchanged.
 */
class TargetTypeConverter {
    private val gson = Gson()

    @TypeConverter
    fun stringListToString(list: List<String>?): String? = list?.let { gson.toJson(it) }

    @TypeConverter
    fun stringToStringList(value: String?): List<String>? =
        value?.let { gson.fromJson(it, Array<String>::class.java).toList() }
}
