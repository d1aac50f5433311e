package com.caltatro.edge.localstore

import androidx.room.TypeConverter

import org.json.JSONArray

/** Stores a `List<String>` column as a JSON array text. */
class StringListConverter {

    @TypeConverter
    fun toText(list: List<String>): String = JSONArray(list).toString()

    @TypeConverter
    fun toList(text: String): List<String> {
        val array = JSONArray(text)
        return List(array.length()) { array.getString(it) }
    }
}
