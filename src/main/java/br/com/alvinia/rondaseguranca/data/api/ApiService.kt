/*
 * Declares the server's REST endpoints as suspend functions that Retrofit turns into HTTP calls,
 * with bodies converted by the client's Gson converter; a non-2xx reply is thrown from the call as
 * HttpException.
 */
package br.com.alvinia.rondaseguranca.data.api

import br.com.alvinia.rondaseguranca.data.model.LocalizacaoRequest
import br.com.alvinia.rondaseguranca.data.model.LoginRequest
import br.com.alvinia.rondaseguranca.data.model.LoginResponse
import br.com.alvinia.rondaseguranca.data.model.Ocorrencia
import br.com.alvinia.rondaseguranca.data.model.Ronda
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {

    @POST("login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Sends no body; the server assigns the new patrol's id, which finalizarRonda and the location
     * posts then carry.
     */
    @POST("rondas")
    suspend fun iniciarRonda(): Ronda

    @POST("rondas/{id}/finalizar")
    suspend fun finalizarRonda(@Path("id") id: Int): Ronda

    @POST("localizacoes")
    suspend fun enviarLocalizacao(@Body body: LocalizacaoRequest)

    @Multipart
    @POST("ocorrencias")
    suspend fun enviarOcorrencia(
        @Part("descricao") descricao: RequestBody,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("rondaId") rondaId: RequestBody,
        @Part foto: MultipartBody.Part
    )

    @GET("ocorrencias")
    suspend fun listarOcorrencias(): List<Ocorrencia>
}
