/*
 * Holds the patrol state the UI reads and makes the server calls that open and close a patrol,
 * running LocalizacaoService as a foreground service while one is open. rondaAtiva and
 * erroMensagem are Compose state, so screens that read them recompose when they change, and they
 * are set from coroutines in viewModelScope. A failed call leaves rondaAtiva unchanged and stores
 * a message that stays until limparErro.
 */
package br.com.alvinia.rondaseguranca.ui.ronda

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.alvinia.rondaseguranca.data.api.ApiService
import br.com.alvinia.rondaseguranca.data.model.Ronda
import br.com.alvinia.rondaseguranca.service.LocalizacaoService
import kotlinx.coroutines.launch

class RondaViewModel(private val context: Context, private val api: ApiService) : ViewModel() {

    var rondaAtiva by mutableStateOf<Ronda?>(null)
        private set
    var erroMensagem by mutableStateOf<String?>(null)
        private set

    /** Abre a ronda no servidor; com a permissão já concedida, o serviço começa aqui. */
    fun iniciarRonda(onIniciada: () -> Unit) {
        viewModelScope.launch {
            try {
                val ronda = api.iniciarRonda()
                rondaAtiva = ronda
                // Without the permission the patrol still opens, and starting the service is left
                // to a later iniciarServicoLocalizacao call with the id from rondaAtiva.
                if (temPermissaoLocalizacao()) iniciarServicoLocalizacao(ronda.id)
                onIniciada()
            } catch (e: Exception) {
                erroMensagem = "Não foi possível iniciar a ronda: ${e.message}"
            }
        }
    }

    fun finalizarRonda() {
        // With no open patrol this does nothing and sets no error.
        val ronda = rondaAtiva ?: return
        viewModelScope.launch {
            try {
                api.finalizarRonda(ronda.id)
                // Cleared only after the server confirms, so a failed close keeps both the patrol
                // and the service running.
                rondaAtiva = null
                context.stopService(Intent(context, LocalizacaoService::class.java))
            } catch (e: Exception) {
                erroMensagem = "Não foi possível finalizar a ronda: ${e.message}"
            }
        }
    }

    fun iniciarServicoLocalizacao(rondaId: Int) {
        val intent = Intent(context, LocalizacaoService::class.java)
            .putExtra(LocalizacaoService.EXTRA_RONDA_ID, rondaId)
        ContextCompat.startForegroundService(context, intent)
    }

    fun temPermissaoLocalizacao(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun limparErro() {
        erroMensagem = null
    }
}
