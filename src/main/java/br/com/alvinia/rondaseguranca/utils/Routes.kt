/*
 * Groups five constant route strings in one singleton, each value a lowercase key.
 */
package br.com.alvinia.rondaseguranca.utils

object Routes {
    const val LOGIN = "login"

    const val MENU = "menu"

    const val OCORRENCIA = "ocorrencia"

    const val RONDA = "ronda"

    const val RELATORIO = "relatorio"

}
