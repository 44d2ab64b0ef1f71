/*
 * Turns an Ocorrencia into the multipart call ApiService.enviarOcorrencia expects: the four text
 * fields go as text/plain parts and the photo file goes as a JPEG part named foto.
 */
package br.com.alvinia.rondaseguranca.data.repository

import br.com.alvinia.rondaseguranca.data.api.ApiService
import br.com.alvinia.rondaseguranca.data.model.Ocorrencia
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class OcorrenciaRepository(private val api: ApiService) {

    /** Falhas de envio e respostas de erro voltam como Result com falha, nunca como exceção. */
    suspend fun enviarOcorrencia(ocorrencia: Ocorrencia): Result<Unit> = runCatching {
        val texto = "text/plain".toMediaType()
        // A missing photo throws IllegalArgumentException inside runCatching, so it comes back as
        // a failed Result before any request is made.
        val foto = requireNotNull(ocorrencia.imagemFile) { "Ocorrência sem foto" }
        api.enviarOcorrencia(
            ocorrencia.descricao.toRequestBody(texto),
            ocorrencia.latitude.toRequestBody(texto),
            ocorrencia.longitude.toRequestBody(texto),
            ocorrencia.rondaId.toString().toRequestBody(texto),
            MultipartBody.Part.createFormData("foto", foto.name, foto.asRequestBody("image/jpeg".toMediaType()))
        )
    }
}
