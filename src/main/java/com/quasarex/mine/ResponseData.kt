/*
 * Maps a JSON response body to link and api_url through Gson, so Fuel requests return typed
 * results.
 */
package com.quasarex.mine

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ResponseData (val link: String = "", val api_url: String = "") {
    class Deserializer : ResponseDeserializable<ResponseData> {
        override fun deserialize(content: String) = Gson().fromJson(content, ResponseData::class.java)
    }
}
