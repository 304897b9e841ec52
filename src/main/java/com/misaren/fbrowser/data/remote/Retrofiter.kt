package com.misaren.fbrowser.data.remote

import com.google.gson.Gson
import com.misaren.fbrowser.data.remote.interceptors.CommonParamsInterceptor
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's HTTP client for [ServerApi]. When the system property `fbrowser.server` is set
 * (e.g. http://127.0.0.1:8080), every request goes to that server instead, with the original host
 * in the Host header; unset, URLs are used as written.
 */
object Retrofiter {

    val gson: Gson = Gson()

    private val client = OkHttpClient.Builder()
        .addInterceptor(CommonParamsInterceptor())
        .addInterceptor { chain ->
            val request = chain.request()
            val server = System.getProperty("fbrowser.server")?.let { HttpUrl.get(it) }
                ?: return@addInterceptor chain.proceed(request)
            val url = request.url()
            chain.proceed(request.newBuilder().header("Host", url.host())
                .url(url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build())
                .build())
        }
        .build()

    val api: ServerApi = Retrofit.Builder()
        .baseUrl("http://sync.app.example/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ServerApi::class.java)
}
