/*
 * Lists the incidents the server returns, showing each one's description, patrol id and position.
 * The request runs when the screen enters composition. A failure leaves the list empty and shows
 * the error message above it.
 */
package br.com.alvinia.rondaseguranca.ui.relatorio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.api.ApiClient
import br.com.alvinia.rondaseguranca.data.model.Ocorrencia

@Composable
fun RelatorioScreen() {
    val context = LocalContext.current
    val ocorrencias = remember { mutableStateOf<List<Ocorrencia>>(emptyList()) }
    val mensagem = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition and is cancelled when the screen
    // leaves; coming back to the screen loads the list again.
    LaunchedEffect(Unit) {
        try {
            // Builds its own SessionManager and client instead of taking them as parameters; the
            // token still comes from the same preferences, read when this SessionManager is
            // created.
            ocorrencias.value = ApiClient.create(SessionManager(context)).listarOcorrencias()
        } catch (e: Exception) {
            mensagem.value = "Erro ao carregar relatórios: ${e.message}"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        Text("Relatórios", style = MaterialTheme.typography.headlineMedium)
        mensagem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            items(ocorrencias.value) { ocorrencia ->
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Text(ocorrencia.descricao, style = MaterialTheme.typography.titleMedium)
                    Text("Ronda ${ocorrencia.rondaId}")
                    Text("Posição: ${ocorrencia.latitude}, ${ocorrencia.longitude}")
                }
            }
        }
    }
}
