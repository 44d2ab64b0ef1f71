/*
 * Tests the data layer without UI in Robolectric against ServidorStub's server: the repository
 * with and without a token, and LocalizacaoService posting a GPS fix. entra logs in over the API
 * and stores the token in the same SessionManager that the clients read on each request.
 */
package br.com.alvinia.rondaseguranca

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.api.ApiClient
import br.com.alvinia.rondaseguranca.data.model.LoginRequest
import br.com.alvinia.rondaseguranca.data.model.Ocorrencia
import br.com.alvinia.rondaseguranca.data.repository.OcorrenciaRepository
import br.com.alvinia.rondaseguranca.service.LocalizacaoService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DadosTest {

    @get:Rule
    val servidor = ServidorStub()

    /**
     * Each test gets a fresh Robolectric application, so the preferences start with no token.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val sessao = SessionManager(app)

    private fun entra() = runBlocking {
        sessao.salvarToken(ApiClient.create(sessao).login(LoginRequest("vigia", "ronda123")).token)
    }

    @Test
    fun repositorioLevaOTokenEDevolveAFalhaComoResult() {
        // Created once, before login; the second send still carries the token because the
        // interceptor reads it on each request.
        val repositorio = OcorrenciaRepository(ApiClient.create(sessao))
        val foto = File(app.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        val ocorrencia = Ocorrencia("Muro pichado", "1.5", "2.5", 4, foto)
        val semToken = runBlocking { repositorio.enviarOcorrencia(ocorrencia) }
        // The 401 comes back as the Result's exception instead of being thrown; its message is
        // Retrofit's 'HTTP code reason' text.
        assertEquals("HTTP 401 Unauthorized", semToken.exceptionOrNull()?.message)
        entra()
        assertTrue(runBlocking { repositorio.enviarOcorrencia(ocorrencia) }.isSuccess)
        servidor.recebido("'descricao': 'Muro pichado'", "'rondaId': '4'", "'foto': '<2 bytes>'")
    }

    @Test
    fun servicoEnviaCadaPosicaoComARondaEOAparelho() {
        entra()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sets the device id that the assertion below expects the service to send as androidId.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aparelho-1")
        val intent = Intent(app, LocalizacaoService::class.java).putExtra(LocalizacaoService.EXTRA_RONDA_ID, 7)
        // create then startCommand runs the service's onCreate and onStartCommand with patrol id 7
        // in the intent.
        val servico = Robolectric.buildService(LocalizacaoService::class.java, intent).create().startCommand(0, 1)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -23.55
                longitude = -46.63
                accuracy = 5f
            }
        )
        // Runs the queued main-looper work so the location callback fires and the post is sent.
        shadowOf(Looper.getMainLooper()).idle()
        servidor.recebido(
            "POST /localizacoes", "'androidId': 'aparelho-1'", "'rondaId': 7",
            "'latitude': -23.55", "'longitude': -46.63", "'precisao': 5.0"
        )
        // Runs the service's onDestroy to end its lifecycle before the test finishes.
        servico.destroy()
    }
}
