/*
 * Builds a Compose form that gathers a description, a GPS position and a camera photo for a ronda,
 * then submits them through OcorrenciaRepository. Permission requests are chained: location first,
 * then camera. Once location is granted, an effect calls pegarLocalizacao, which fills the shared
 * latitude and longitude state asynchronously. On submit, the preview Bitmap is written to a JPEG
 * in the cache directory, wrapped in an Ocorrencia and sent from a coroutine. The loading and
 * mensagem states drive the spinner, the button enablement and the status text.
 */
package br.com.alvinia.rondaseguranca.ui.ocorrencia

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.alvinia.rondaseguranca.data.model.Ocorrencia
import br.com.alvinia.rondaseguranca.data.repository.OcorrenciaRepository
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun OcorrenciaCameraGpsForcePermScreen(
    ocorrenciaRepository: OcorrenciaRepository,
    rondaId: Int
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The empty strings and the null bitmap mean "not filled yet", which is exactly what the
    // submit validation tests for. Values held with remember survive recomposition but are reset
    // when the screen leaves composition.
    val descricao = remember { mutableStateOf("") }
    val latitude = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf("") }
    val imagemBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val loading = remember { mutableStateOf(false) }
    val mensagem = remember { mutableStateOf<String?>(null) }

    // Permissões
    val cameraPermissionState = rememberPermissionState(android.Manifest.permission.CAMERA)
    // Only one permission request runs at a time, so the camera is asked once location is answered.
    val locationPermissionState = rememberPermissionState(android.Manifest.permission.ACCESS_FINE_LOCATION) {
        if (!cameraPermissionState.status.isGranted) cameraPermissionState.launchPermissionRequest()
    }

    // Solicita permissões automaticamente
    LaunchedEffect(Unit) {
        // Runs once on first composition. If location is already granted, its callback never
        // fires, so the camera request has to be launched here directly instead.
        if (!locationPermissionState.status.isGranted) locationPermissionState.launchPermissionRequest()
        else if (!cameraPermissionState.status.isGranted) cameraPermissionState.launchPermissionRequest()
    }

    // Pega localização depois de permissão
    LaunchedEffect(locationPermissionState.status.isGranted) {
        // The effect is keyed on the granted flag, so it restarts when the flag flips from false
        // to true. This check skips the initial run that happens while permission is still denied.
        if (locationPermissionState.status.isGranted) {
            pegarLocalizacao(locationPermissionState, context, latitude, longitude, mensagem)
        }
    }

    // Launcher para câmera
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
        onResult = { bitmap ->
            if (bitmap != null) imagemBitmap.value = bitmap
            else mensagem.value = "Não foi possível capturar a foto"
        }
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Nova Ocorrência", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(24.dp))

        // Avisos de permissão
        if (!locationPermissionState.status.isGranted)
            // These warnings mirror the enabled conditions of both buttons, so a missing
            // permission is explained rather than just shown as a greyed-out button.
            Text("Permissão de localização necessária para prosseguir", color = MaterialTheme.colorScheme.error)
        if (!cameraPermissionState.status.isGranted)
            Text("Permissão de câmera necessária para tirar foto", color = MaterialTheme.colorScheme.error)

        // Campo descrição
        OutlinedTextField(
            value = descricao.value,
            onValueChange = { descricao.value = it },
            label = { Text("Descrição") },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Campos latitude e longitude, preenchidos apenas pelo GPS
        OutlinedTextField(
            value = latitude.value,
            onValueChange = { },
            label = { Text("Latitude") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedTextField(
            value = longitude.value,
            onValueChange = { },
            label = { Text("Longitude") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Botão para tirar foto
        Button(
            onClick = { cameraLauncher.launch(null) },
            modifier = Modifier.fillMaxWidth(),
            enabled = locationPermissionState.status.isGranted && cameraPermissionState.status.isGranted
        ) { Text("Tirar foto") }

        Spacer(modifier = Modifier.height(16.dp))

        // Exibe preview da foto
        imagemBitmap.value?.let { bmp ->
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Imagem capturada",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Loading e mensagens
        if (loading.value) CircularProgressIndicator()
        // The colour is chosen by a case-insensitive search for "erro". For example, "Erro ao
        // enviar: timeout" renders in the error colour, while "Não foi possível obter a
        // localização..." contains no such word and renders in the primary colour.
        mensagem.value?.let { msg ->
            Text(
                msg,
                color = if (msg.contains("erro", true)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }

        // Botão para enviar
        Button(
            onClick = {
                if (descricao.value.isNotBlank() && latitude.value.isNotBlank() && longitude.value.isNotBlank() && imagemBitmap.value != null) {
                    // Setting loading first disables the submit button until the coroutine
                    // finishes, so a second tap cannot send the same record again. Clearing
                    // mensagem removes the previous status text.
                    loading.value = true
                    mensagem.value = null

                    // This try only covers writing the file and building the Ocorrencia. Outcomes
                    // of the network call arrive later as the Result inside the coroutine, not as
                    // exceptions here.
                    try {
                        // Salva bitmap como arquivo temporário
                        val imagemFile = File(context.cacheDir, "ocorrencia_temp.jpg")
                        // The file name is fixed, so each submission overwrites the previous
                        // temporary JPEG. use closes the stream even if compress throws. The
                        // quality value 90 is on compress's 0 to 100 scale.
                        FileOutputStream(imagemFile).use { out ->
                            imagemBitmap.value!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
                        }

                        // The arguments are passed positionally in this order: description,
                        // latitude, longitude, rondaId, file. The coordinates stay as the strings
                        // produced from Double.toString in pegarLocalizacao.
                        val ocorrencia = Ocorrencia(
                            descricao.value,
                            latitude.value,
                            longitude.value,
                            rondaId,
                            imagemFile
                        )

                        // The send runs in the composition's coroutine scope, so it is cancelled
                        // if the screen leaves composition before the repository call returns.
                        scope.launch {
                            val result = ocorrenciaRepository.enviarOcorrencia(ocorrencia)
                            loading.value = false
                            // A failed Result supplies its exception message here. The "Erro"
                            // prefix makes the text render in the error colour through the check
                            // above.
                            mensagem.value = if (result.isSuccess) "Ocorrência enviada com sucesso!" else "Erro ao enviar: ${result.exceptionOrNull()?.message}"
                        }
                    } catch (e: Exception) {
                        loading.value = false
                        mensagem.value = "Erro ao salvar imagem: ${e.message}"
                    }
                } else {
                    // Reached when the description is blank, GPS has not yet filled both
                    // coordinates, or no photo has been taken. Nothing is saved or sent in that
                    // case.
                    mensagem.value = "Preencha todos os campos e tire uma foto"
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = locationPermissionState.status.isGranted && cameraPermissionState.status.isGranted && !loading.value
        ) { Text("Enviar ocorrência") }
    }
}

// Função extra para pegar localização
@OptIn(ExperimentalPermissionsApi::class)
private fun pegarLocalizacao(
    locationPermissionState: PermissionState,
    context: Context,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    mensagem: MutableState<String?>
) {
    // Checks the permission again at call time, because requesting a location fix without it would
    // not succeed.
    if (locationPermissionState.status.isGranted) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // Asks for a single fresh fix at high accuracy, with no cancellation token. The result
        // arrives later through the listeners, not as a return value.
        fusedLocationClient.getCurrentLocation(
            com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY,
            null
        ).addOnSuccessListener { location: Location? ->
            if (location != null) {
                // Double.toString produces text such as "-23.5505". That text goes straight into
                // the read-only fields and later into Ocorrencia.
                latitude.value = location.latitude.toString()
                longitude.value = location.longitude.toString()
            } else {
                // A null location leaves both fields empty, so the submit validation keeps
                // blocking the send until a later fix fills them.
                mensagem.value = "Não foi possível obter a localização. Ligue o GPS e tente novamente."
            }
        }.addOnFailureListener { e ->
            mensagem.value = "Erro ao obter localização: ${e.message}"
        }

    } else {
        // The fields are left untouched here, so the form stays incomplete and cannot be
        // submitted.
        mensagem.value = "Permita acesso à localização para continuar"
    }
}
