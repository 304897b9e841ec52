package com.misaren.fbrowser.data.model

/**
 * Weather of a city: code "200" means value holds it.
 */
data class WeatherModel(val code: String, val value: List<Value>) {
    data class Value(val city: String, val weathers: List<Weather>, val realtime: Realtime)
    data class Weather(val weather: String)
    data class Realtime(val temp: String)
}
