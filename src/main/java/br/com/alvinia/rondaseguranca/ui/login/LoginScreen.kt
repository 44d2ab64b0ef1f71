/*
 * Shows the login form and exchanges the typed user and password for a token. Blank fields are
 * refused locally; otherwise ApiService.login runs in the composition's coroutine scope, the token
 * is saved in the SessionManager and onLoginSuccess is called. Any failure is written in red above
 * the button, and a 401 is reported as bad credentials. The field and message state live in
 * remember, so they survive recomposition but not recreation of the activity.
 */
package br.com.alvinia.rondaseguranca.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.api.ApiClient
import br.com.alvinia.rondaseguranca.data.model.LoginRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException

@Composable
fun LoginScreen(
    sessionManager: SessionManager,
    onLoginSuccess: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Kept across recompositions; the client reads the token on each request, so this one instance
    // serves both before and after login.
    val api = remember { ApiClient.create(sessionManager) }
    val usuario = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    // Null shows no message; each failed attempt overwrites the previous text.
    val mensagem = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Ronda Segurança", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(24.dp))

        OutlinedTextField(
            value = usuario.value,
            onValueChange = { usuario.value = it },
            label = { Text("Usuário") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedTextField(
            value = senha.value,
            onValueChange = { senha.value = it },
            label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(24.dp))

        mensagem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            onClick = {
                if (usuario.value.isBlank() || senha.value.isBlank()) {
                    mensagem.value = "Informe usuário e senha"
                } else scope.launch(Dispatchers.Main) { // onLoginSuccess navigates: main thread only
                    try {
                        // Retrofit's suspend call does its networking off the main thread, so
                        // launching on Dispatchers.Main does not block the UI while it waits.
                        val resposta = api.login(LoginRequest(usuario.value, senha.value))
                        // Saved before onLoginSuccess, so requests made by the next screen already
                        // carry the token.
                        sessionManager.salvarToken(resposta.token)
                        onLoginSuccess()
                    } catch (e: HttpException) {
                        // HttpException covers non-2xx replies; for any code other than 401, the
                        // exception text is shown, so a 500 reply shows 'Erro no login: HTTP 500'
                        // followed by the reason phrase.
                        mensagem.value = if (e.code() == 401) "Usuário ou senha inválidos" else "Erro no login: ${e.message}"
                    } catch (e: Exception) {
                        // Any other failure lands here, such as no server listening or a reply
                        // that Gson cannot parse.
                        mensagem.value = "Erro de conexão: ${e.message}"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Entrar") }
    }
}
