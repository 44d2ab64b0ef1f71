/*
 * Drives the whole app in Robolectric against the Python server that ServidorStub starts. It logs
 * in through the UI, moves through the menu, opens and closes patrols, answers permission
 * requests, feeds camera and GPS results by hand, then checks what the server logged. The server
 * rule has order 0, so the server is running and ApiClient.baseUrl points at it before the compose
 * rule launches MainActivity, whose onCreate builds the client. The helpers share that activity:
 * entra logs in, iniciaRonda also opens a patrol, and responde answers the next permission
 * request.
 */
package br.com.alvinia.rondaseguranca

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.api.ApiClient
import br.com.alvinia.rondaseguranca.data.model.Ocorrencia
import br.com.alvinia.rondaseguranca.data.repository.OcorrenciaRepository
import br.com.alvinia.rondaseguranca.service.LocalizacaoService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @get:Rule(order = 0)
    val servidor = ServidorStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = shadowOf(compose.activity.application)

    /**
     * Waits up to 5 s for any node whose text contains texto, because server replies arrive
     * asynchronously.
     */
    private fun espera(texto: String) =
        compose.waitUntilAtLeastOneExists(hasText(texto, substring = true), 5_000)

    /**
     * Sends the back action on the UI thread, where OnBackPressedDispatcher expects to be called.
     */
    private fun volta() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun clica(texto: String) = compose.onNodeWithText(texto).performClick()

    private fun entra(senha: String = "ronda123") {
        compose.onNodeWithText("Usuário").performTextInput("vigia")
        compose.onNodeWithText("Senha").performTextInput(senha)
        clica("Entrar")
    }

    /**
     * Takes the next permission request the activity launched and checks that it asked for exactly
     * these permissions, in this order. It then delivers the result as the framework would,
     * granting the permissions in the shadow application first so that later checkSelfPermission
     * calls agree.
     */
    private fun responde(vararg permissoes: String, concedida: Boolean = true) {
        val pedido = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(permissoes.toList(), pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList())
        if (concedida) app.grantPermissions(*permissoes)
        val resultado = if (concedida) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(compose.activity).receiveResult(
            pedido, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissoes)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissoes.size) { resultado })
        )
        compose.waitForIdle()
    }

    /**
     * Leaves the app on the patrol screen with an open patrol; the later asserts expect a fresh
     * server to give it id 1.
     */
    private fun iniciaRonda() {
        entra()
        espera("Iniciar / Finalizar Ronda")
        clica("Iniciar / Finalizar Ronda")
        clica("Iniciar Ronda")
        espera("Ronda em andamento")
    }

    @Test
    fun abreNoLoginComOTemaDoApp() {
        val info = compose.activity.packageManager.getActivityInfo(compose.activity.componentName, 0)
        // Reads the theme from the running activity's manifest entry, not from the Compose
        // MaterialTheme.
        assertEquals(R.style.Theme_RondaSeguranca, info.themeResource)
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun loginRecusaCamposVaziosESenhaErradaEGuardaOToken() {
        clica("Entrar")
        espera("Informe usuário e senha")
        entra(senha = "errada")
        espera("Usuário ou senha inválidos")
        // Recreation drops the remembered fields and the error text; after the second recreate the
        // test expects the menu straight away, relying on the token kept in SharedPreferences.
        compose.activityRule.scenario.recreate()
        entra()
        espera("Iniciar / Finalizar Ronda")
        compose.activityRule.scenario.recreate()
        espera("Iniciar / Finalizar Ronda")
    }

    @Test
    fun menuLevaACadaTelaESairVoltaAoLogin() {
        iniciaRonda()
        volta()
        clica("Registrar Ocorrência")
        espera("Tirar foto")
        volta()
        clica("Visualizar Relatórios")
        espera("Relatórios")
        volta()
        clica("Sair")
        espera("Entrar")
    }

    @Test
    fun rondaComPermissaoIniciaOServicoEFinaliza() {
        // Granted before the patrol starts, so RondaViewModel.iniciarRonda starts the service
        // itself.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        iniciaRonda()
        servidor.recebido("POST /rondas")
        // Takes the first service start recorded by the shadow application; its extra must hold
        // the id the server gave, 1.
        val servico = app.nextStartedService
        assertEquals(LocalizacaoService::class.java.name, servico.component?.className)
        assertEquals(1, servico.getIntExtra(LocalizacaoService.EXTRA_RONDA_ID, 0))
        clica("Finalizar Ronda")
        espera("Ronda parada")
        servidor.recebido("POST /rondas/1/finalizar")
        assertEquals(LocalizacaoService::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun rondaSemPermissaoPedeAPermissaoEOServicoComecaDepois() {
        iniciaRonda()
        // Without the permission nothing starts at once; the service starts only after fine
        // location and then background location have both been granted.
        assertNull(app.nextStartedService)
        responde(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(app.nextStartedService)
        responde(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(1, app.nextStartedService.getIntExtra(LocalizacaoService.EXTRA_RONDA_ID, 0))
    }

    @Test
    fun erroDoServidorMostraODialogoEOkOFecha() {
        entra()
        espera("Iniciar / Finalizar Ronda")
        clica("Iniciar / Finalizar Ronda")
        // Stopping the server makes the open call fail with a connection error, which the dialog
        // shows; after OK the stopped state must remain, since rondaAtiva stayed null.
        servidor.parar()
        clica("Iniciar Ronda")
        espera("Erro")
        clica("OK")
        compose.onNodeWithText("Erro").assertDoesNotExist()
        compose.onNodeWithText("Ronda parada").assertExists()
    }

    @Test
    fun ocorrenciaVaiAoServidorComPosicaoFotoERonda() {
        iniciaRonda()
        // The patrol screen's location request is refused here, so the incident screen then asks
        // again for location and also for the camera.
        responde(Manifest.permission.ACCESS_FINE_LOCATION, concedida = false)
        clica("Nova Ocorrência")
        espera("Tirar foto")
        responde(Manifest.permission.ACCESS_FINE_LOCATION)
        responde(Manifest.permission.CAMERA)
        clica("Enviar ocorrência")
        espera("Preencha todos os campos e tire uma foto")
        // The stubbed FusedLocationProviderClient listens only to the GPS provider, so a GPS fix
        // fed to the shadow LocationManager reaches the app.
        val gps = compose.activity.getSystemService(LocationManager::class.java)
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5505
            longitude = -46.6333
        })
        // Waiting for the longitude text confirms that the fix reached the screen before the photo
        // is taken.
        espera("-46.6333")
        clica("Tirar foto")
        val camera = shadowOf(compose.activity)
        val foto = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Delivers an 8×8 bitmap as the camera result under the data extra.
        camera.receiveResult(camera.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", foto))
        compose.onNodeWithText("Descrição").performTextInput("Porta arrombada")
        clica("Enviar ocorrência")
        espera("Ocorrência enviada com sucesso!")
        // The server prints parts as 'name': 'value'; for the photo only the opening of its size
        // placeholder is checked, since the JPEG size can vary.
        servidor.recebido(
            "POST /ocorrencias", "'descricao': 'Porta arrombada'", "'latitude': '-23.5505'",
            "'longitude': '-46.6333'", "'rondaId': '1'", "'foto': '<"
        )
    }

    @Test
    fun relatorioListaAsOcorrenciasEAvisaQuandoOServidorFalta() {
        entra()
        espera("Iniciar / Finalizar Ronda")
        // Posts two incidents directly through the repository, using the token the UI login saved,
        // because this SessionManager reads the same preferences.
        val repositorio = OcorrenciaRepository(ApiClient.create(SessionManager(compose.activity)))
        val foto = File(compose.activity.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1)) }
        runBlocking {
            for (descricao in listOf("Janela quebrada", "Portão aberto"))
                repositorio.enviarOcorrencia(Ocorrencia(descricao, "-23.1", "-46.2", 3, foto))
        }
        clica("Visualizar Relatórios")
        espera("Janela quebrada")
        espera("Portão aberto")
        // Both incidents carry patrol 3, so exactly two rows show 'Ronda 3'.
        compose.onAllNodesWithText("Ronda 3").assertCountEquals(2)
        volta()
        // With the server stopped, re-entering the screen relaunches its LaunchedEffect, and that
        // new load fails.
        servidor.parar()
        clica("Visualizar Relatórios")
        espera("Erro ao carregar relatórios")
    }
}
