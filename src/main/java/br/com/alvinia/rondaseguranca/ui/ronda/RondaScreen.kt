package br.com.alvinia.rondaseguranca.ui.ronda

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

@Composable
fun RondaScreen(
    viewModel: RondaViewModel,
    onNovaOcorrencia: (Int) -> Unit
) {
    val rondaAtiva = viewModel.rondaAtiva
    // This is captured at composition, and the click handlers below use it to choose an action.
    val emRonda = rondaAtiva != null
    val erro = viewModel.erroMensagem

    // From Android 11 background location is asked on its own, after fine location is granted.
    val bgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { bgOk ->
        if (bgOk) viewModel.rondaAtiva?.let { viewModel.iniciarServicoLocalizacao(it.id) }
    }

    // Permissão (GPS + background em Android 10+)
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val fineOk = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Only API 29 asks background location in this request. Other versions have no such
        // entry, so it counts as granted here and only fine location decides.
        val bgOk =
            if (Build.VERSION.SDK_INT == 29)
                result[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == true
            else true
        // If either permission is denied, the service is not started, but the ronda itself stays
        // active.
        if (fineOk && bgOk) {
            if (Build.VERSION.SDK_INT >= 30) bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            // lê a ronda atual no momento do resultado, não a da composição
            else viewModel.rondaAtiva?.let { viewModel.iniciarServicoLocalizacao(it.id) }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = if (emRonda) "Ronda em andamento" else "Ronda parada",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(24.dp))

        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (emRonda) {
                    viewModel.finalizarRonda()
                } else {
                    // Permissions are requested from the iniciarRonda callback. When they are
                    // already held, this block launches nothing.
                    viewModel.iniciarRonda {
                        // pede permissões de GPS se necessário
                        if (!viewModel.temPermissaoLocalizacao()) {
                            val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
                            // ACCESS_BACKGROUND_LOCATION only exists from API 29, and from API 30
                            // the system ignores it beside fine location, so it joins only there,
                            // matching the check in the launcher result.
                            if (Build.VERSION.SDK_INT == 29) {
                                perms += Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            }
                            permLauncher.launch(perms.toTypedArray())
                        }
                    }
                }
            }
        ) {
            Text(if (emRonda) "Finalizar Ronda" else "Iniciar Ronda")
        }

        Spacer(Modifier.height(16.dp))

        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = emRonda,
            onClick = {
                viewModel.rondaAtiva?.let { onNovaOcorrencia(it.id) }
            }
        ) {
            Text("Nova Ocorrência")
        }
    }

    // Mensagem de erro
    if (erro != null) {
        // Both dismissing and OK clear the error, which removes the dialog on the next
        // composition.
        AlertDialog(
            onDismissRequest = viewModel::limparErro,
            confirmButton = {
                TextButton(onClick = viewModel::limparErro) {
                    Text("OK")
                }
            },
            title = { Text("Erro") },
            text = { Text(erro) }
        )
    }
}
