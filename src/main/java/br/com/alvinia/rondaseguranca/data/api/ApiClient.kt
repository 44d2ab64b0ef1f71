/*
 * Builds the Retrofit ApiService and reads baseUrl when create is called, so changing baseUrl
 * later affects only clients created afterwards.
 */
package br.com.alvinia.rondaseguranca.data.api

import br.com.alvinia.rondaseguranca.data.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /** Endereço do servidor; os testes apontam para o servidor deles. */
    var baseUrl = "http://127.0.0.1:8080/"

    fun create(sessionManager: SessionManager): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // Read on every request, so a client made before login sends the token once one is
                // saved; with no token, no header is added.
                sessionManager.getToken()?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
