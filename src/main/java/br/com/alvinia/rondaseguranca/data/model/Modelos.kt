package br.com.alvinia.rondaseguranca.data.model

import java.io.File

data class LoginRequest(val usuario: String, val senha: String)

data class LoginResponse(val token: String)

data class Ronda(val id: Int)

/** androidId vem de Settings.Secure.ANDROID_ID, que pode faltar. */
data class LocalizacaoRequest(
    val androidId: String?,
    val rondaId: Int,
    val latitude: Double,
    val longitude: Double,
    val precisao: Float
)

/** A foto vai como arquivo no envio; a lista do servidor não a traz. */
data class Ocorrencia(
    val descricao: String,
    val latitude: String,
    val longitude: String,
    val rondaId: Int,
    @Transient val imagemFile: File? = null
)
