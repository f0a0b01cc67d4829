/*
 * Builds the Retrofit client for the statistics API: OkHttp with a 60-second read timeout, a
 * Jackson JSON converter and the base URL from AppInfoService. Each call creates fresh OkHttp and
 * Retrofit objects. In debug builds, an interceptor prints each request URL to standard output and
 * forwards the request unchanged.
 */
package com.gardato.arnavisensorconfigurator.service

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

class HttpClient {
    fun getHttpClient() : Retrofit {
        val okHttpClientBuilder = OkHttpClient().newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
        if(com.gardato.arnavisensorconfigurator.service.AppInfoService.isDebug) {
            okHttpClientBuilder.addInterceptor(LogInterceptor())
        }
        val okHttpClient = okHttpClientBuilder.build()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(com.gardato.arnavisensorconfigurator.service.AppInfoService.apiServerUrl)
            .addConverterFactory(JacksonConverterFactory.create())
            .build()
            return retrofit
    }
    private class LogInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            println("Outgoing request to ${request.url}")
            return chain.proceed(request)
        }
    }
}
