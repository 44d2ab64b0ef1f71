/*
 * Wires the app's objects in onCreate and hands them to the Compose navigation graph: a
 * SessionManager supplies the token to the Retrofit client, and that client backs both the
 * incident repository and the patrol view model.
 */
package br.com.alvinia.rondaseguranca

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.api.ApiClient
import br.com.alvinia.rondaseguranca.data.repository.OcorrenciaRepository
import br.com.alvinia.rondaseguranca.ui.navigation.AppNavGraph
import br.com.alvinia.rondaseguranca.ui.ronda.RondaViewModel

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionManager = SessionManager(this)
        val api = ApiClient.create(sessionManager)
        val ocorrenciaRepository = OcorrenciaRepository(api)
        // Constructed directly on each onCreate, so a recreated activity gets a new instance with
        // no active patrol; it holds applicationContext, not the activity.
        val rondaViewModel = RondaViewModel(applicationContext, api)

        setContent {
            MaterialTheme {
                AppNavGraph(ocorrenciaRepository, sessionManager, rondaViewModel)
            }
        }
    }
}
