/*
 * Shows a weather card on the fun wall and fills it lazily. When bind finds no items, getWeather
 * resolves a city name, from the IP-location response unless city is already set, then fetches
 * that city's weather. It stores the result as a single item in data.items and calls bind again,
 * which now takes the display path. Tapping the card navigates to data.more_url when one is set.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.aspect.OnEventReport
import com.misaren.fbrowser.data.model.FunWallItem
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.WeatherHelper
import kotlinx.coroutines.launch
import me.drakeet.floo.Floo

class WeatherHolder(view: View) : BaseFunWallViewHolder(view) {

    val tvMore = view.findViewById<TextView>(R.id.tv_more)
    val tvTitle = view.findViewById<TextView>(R.id.tv_title)
    val tvDescription = view.findViewById<TextView>(R.id.tv_description)
    val ivImage = view.findViewById<ImageView>(R.id.iv_image)

    private var city: String? = null

    init {
        view.setOnClickListener(object : View.OnClickListener {

            @OnEventReport(id = "fun_wall_weather")
            override fun onClick(v: View?) {
                if (data.more_url != null) {
                    Floo.navigation(view.context, data.more_url!!).start()
                }
            }
        })

    }

    override fun bind() {

        // A null or empty list skips super.bind() and starts the async fetch. If the fetch fails,
        // the list stays empty, so the next bind tries again.
        if (data.items.isNullOrEmpty()) {
            getWeather()
            return
        }

        super.bind()

        tvMore.text = data.more_text

        data.items?.apply {
            if (this.isNotEmpty()) {
                val item = this[0]
                // The icon is picked from the description text. A null description is passed as an
                // empty string.
                ivImage.setImageResource(WeatherHelper.getDrawableByWeather(item.description ?: ""))
                tvDescription.text = item.description + " °"
                tvTitle.text = item.title
            }
        }
    }

    /**
     * The title colour goes to the title, and the body colour goes to both the description and the
     * "more" text.
     */
    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
        tvTitle.setTextColor(titleTextColor)
        tvDescription.setTextColor(bodyTextColor)
        tvMore.setTextColor(bodyTextColor)
    }

    private fun getWeather() {
        viewModelScope.launch {

            val name = if (city.isNullOrEmpty()) {
                try {
                    val content = Retrofiter.api.getSoHuIpLocationCity().string()
                    // Because the first .* is greedy, the capture is the text inside the last
                    // quoted pair after "cname". For example, "cname": "广东省深圳市" captures 广东省深圳市.
                    val regex = Regex("\"cname\".*\"(.*)\"")
                    // single() throws on zero or several matches. The catch then turns that into a
                    // null name.
                    val match = regex.findAll(content).single()

                    if (match.groupValues.size >= 2) {
                        var cname = match.groupValues[1]
                        // Everything up to and including 省 is dropped, so 广东省深圳市 becomes 深圳市.
                        if (cname.contains("省")) {
                            cname = cname.substring(cname.indexOf("省") + 1)
                        }
                        // A trailing 市 is removed, so 深圳市 becomes 深圳.
                        if (cname.lastIndexOf("市") == cname.lastIndex) {
                            cname = cname.substring(0, cname.lastIndex)
                        }
                        cname
                    } else null
                } catch (e: Exception) {
                    LogHelper.e("main", e)
                    null
                }

            } else city

            if (name.isNullOrEmpty()) return@launch

            val weatherModel = try {
                Retrofiter.api.getWeather(name)
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }
            // A code other than "200", or an empty value list, leaves the card unfilled.
            if (weatherModel.code != "200") return@launch
            if (weatherModel.value.size <= 0) return@launch

            val value = weatherModel.value[0]

            val cityName = value.city
            val weather = value.weathers[0].weather
            val temperature = value.realtime.temp
            // For example, a weather of Sunny and a temperature of 25 give "Sunny 25".
            val weatherStr = "$weather $temperature"

            val item = FunWallItem(0, cityName, weatherStr, "", null, "")

            // A non-empty list makes the following bind() render the item instead of fetching
            // again.
            data.items = mutableListOf(item)

            bind()
        }
    }
}
