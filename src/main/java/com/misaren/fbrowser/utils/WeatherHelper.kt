package com.misaren.fbrowser.utils

import com.misaren.fbrowser.R

object WeatherHelper {

    /**
     * The first match wins, so longer names must come before names they contain. "雷阵雨加冰雹" precedes
     * "雷阵雨", which precedes "阵雨", and "雾霾" precedes "雾". Mixed text like "晴转多云" therefore maps to
     * the sun icon.
     */
    fun getDrawableByWeather(weather: String) = when {
        weather.contains("雷阵雨加冰雹") -> R.drawable.ic_weather_thunder_shower_and_hail
        weather.contains("晴") -> R.drawable.ic_weather_sun
        weather.contains("小雨") -> R.drawable.ic_weather_light_rain
        weather.contains("大雨") -> R.drawable.ic_weather_heavy_rain
        weather.contains("中雨") -> R.drawable.ic_weather_medium_rain
        weather.contains("暴雨") -> R.drawable.ic_weather_rainstorm
        weather.contains("小雪") -> R.drawable.ic_weather_light_snow
        weather.contains("中雪") -> R.drawable.ic_weather_medium_snow
        weather.contains("大雪") -> R.drawable.ic_weather_heavy_snow
        weather.contains("暴雪") -> R.drawable.ic_weather_blizzard
        weather.contains("多云") -> R.drawable.ic_weather_partly_cloudy
        weather.contains("阴天") -> R.drawable.ic_weather_cloudy
        weather.contains("雷阵雨") -> R.drawable.ic_weather_thunder_shower
        weather.contains("阵雨") -> R.drawable.ic_weather_shower
        weather.contains("雨夹雪") -> R.drawable.ic_weather_rain_with_snow
        weather.contains("雾霾") -> R.drawable.ic_weather_wumai
        weather.contains("龙卷风") -> R.drawable.ic_weather_smog
        weather.contains("台风") -> R.drawable.ic_weather_taifeng
        weather.contains("沙尘暴") -> R.drawable.ic_weather_sandstorm
        weather.contains("雾") -> R.drawable.ic_weather_heavy_fog
        else -> R.drawable.ic_weather_unknown
    }
}
