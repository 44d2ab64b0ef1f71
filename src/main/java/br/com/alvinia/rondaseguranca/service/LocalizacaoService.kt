/*
 * Runs as a foreground service that sends the device's position to the backend while a patrol
 * round is active. onCreate builds the session, the API client and the fused location client, and
 * registers the notification channel. onStartCommand then reads the round id, posts the ongoing
 * notification through that channel and requests high-accuracy fixes every 10 seconds. Each fix
 * arrives on the main looper and is uploaded on an IO coroutine, tagged with the device's
 * ANDROID_ID and the current round id. onDestroy unregisters the callback and cancels any pending
 * uploads.
 */
package br.com.alvinia.rondaseguranca.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.api.ApiClient
import br.com.alvinia.rondaseguranca.data.api.ApiService
import br.com.alvinia.rondaseguranca.data.model.LocalizacaoRequest

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LocalizacaoService : Service() {

    companion object {
        /**
         * Key under which the caller passes the round id as an Int extra.
         */
        const val EXTRA_RONDA_ID = "RONDA_ID"
        /**
         * Passed to startForeground, which requires a non-zero id.
         */
        const val NOTIFICACAO_ID = 1
        const val NOTIFICACAO_CHANNEL_ID = "ronda_localizacao_channel"
    }

    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var api: ApiService
    private lateinit var sessionManager: SessionManager
    private lateinit var locationCallback: LocationCallback
    private var rondaId: Int = 0
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later uploads, and the
     * IO dispatcher keeps the network call off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        sessionManager = SessionManager(this)
        api = ApiClient.create(sessionManager)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        criarCanalNotificacao()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_REDELIVER_INTENT hands the last intent back on a restart, so rondaId falls back to
        // 0 only when the extra is missing.
        rondaId = intent?.getIntExtra(EXTRA_RONDA_ID, 0) ?: 0

        val notificacao = NotificationCompat.Builder(this, NOTIFICACAO_CHANNEL_ID)
            .setContentTitle("Ronda em andamento")
            .setContentText("O serviço de localização está ativo")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

        // The notification names the channel created in onCreate, so that channel must already
        // exist when this runs.
        startForeground(NOTIFICACAO_ID, notificacao)
        iniciarAtualizacoes()
        return START_REDELIVER_INTENT
    }

    private fun criarCanalNotificacao() {
        val canal = NotificationChannel(
            NOTIFICACAO_CHANNEL_ID,
            "Localização Ronda",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notificação do serviço de localização em background"
        }
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(canal)
    }

    private fun iniciarAtualizacoes() {
        // Without fine location permission this returns silently. The service then stays in the
        // foreground with no updates, and locationCallback is left uninitialized.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            10_000L // 10 segundos
        ).build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest fix in each batch is uploaded, and earlier locations in the same
                // result are dropped.
                result.lastLocation?.let { loc ->
                    enviarLocalizacao(loc.latitude, loc.longitude, loc.accuracy)
                }
            }
        }

        // Callbacks run on the main thread, and enviarLocalizacao moves the network work onto
        // serviceScope.
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    private fun enviarLocalizacao(lat: Double, lng: Double, precisao: Float) {
        serviceScope.launch {
            try {
                val androidId  = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                // rondaId is read when the coroutine runs, so a later onStartCommand with a new id
                // also tags uploads that are still pending.
                val body = LocalizacaoRequest(androidId, rondaId, lat, lng, precisao)
                api.enviarLocalizacao(body)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        // This guard is needed because the callback is never created when permission was missing,
        // and reading an uninitialized lateinit would throw.
        if (::locationCallback.isInitialized)
            fusedClient.removeLocationUpdates(locationCallback)
        // Cancelling the scope abandons uploads that are still in flight.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
