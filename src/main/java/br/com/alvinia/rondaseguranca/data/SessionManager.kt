/*
 * Persists the login token in private SharedPreferences and mirrors it in a StateFlow that
 * getToken and isLoggedIn read; salvarToken and clearSession change both.
 */
package br.com.alvinia.rondaseguranca.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** Guarda o token do login entre reinícios do app. */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("sessao", Context.MODE_PRIVATE)
    /**
     * Loaded only once, at construction; later writes made through another SessionManager instance
     * do not reach this flow.
     */
    private val token = MutableStateFlow(prefs.getString(CHAVE_TOKEN, null))

    val isLoggedIn: Flow<Boolean> = token.map { it != null }

    fun getToken(): String? = token.value

    fun salvarToken(novo: String) {
        prefs.edit().putString(CHAVE_TOKEN, novo).apply()
        token.value = novo
    }

    fun clearSession() {
        prefs.edit().remove(CHAVE_TOKEN).apply()
        token.value = null
    }

    private companion object {
        const val CHAVE_TOKEN = "token"
    }
}
