/*
 * Builds the app's navigation graph, wiring the login, menu, patrol, incident and report screens
 * to one NavController. Login state comes from the session manager's isLoggedIn flow and picks the
 * start destination. An effect sends the user back to login whenever that state is false. The
 * shared RondaViewModel lets the menu and the patrol screen open an incident screen for the
 * current patrol's id.
 */
package br.com.alvinia.rondaseguranca.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import br.com.alvinia.rondaseguranca.data.SessionManager
import br.com.alvinia.rondaseguranca.data.repository.OcorrenciaRepository
import br.com.alvinia.rondaseguranca.ui.login.LoginScreen
import br.com.alvinia.rondaseguranca.ui.menu.MenuScreen
import br.com.alvinia.rondaseguranca.ui.ocorrencia.OcorrenciaCameraGpsForcePermScreen
import br.com.alvinia.rondaseguranca.ui.relatorio.RelatorioScreen
import br.com.alvinia.rondaseguranca.ui.ronda.RondaScreen
import br.com.alvinia.rondaseguranca.ui.ronda.RondaViewModel
import br.com.alvinia.rondaseguranca.utils.Routes

import kotlinx.coroutines.launch

@Composable
fun AppNavGraph(
    ocorrenciaRepository: OcorrenciaRepository,
    sessionManager: SessionManager,
    rondaViewModel: RondaViewModel
) {
    val controller = rememberNavController()
    val scope = rememberCoroutineScope()
    // The initial value is false, so login is the start destination until the flow emits.
    val isLoggedIn by sessionManager.isLoggedIn.collectAsState(initial = false)
    val startDestination = if (isLoggedIn) Routes.MENU else Routes.LOGIN

    // Once the session ends, go back to login and clear the whole back stack
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) {
            controller.navigate(Routes.LOGIN) {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    NavHost(navController = controller, startDestination = startDestination) {
        composable(Routes.LOGIN) {
            LoginScreen(
                sessionManager = sessionManager,
                onLoginSuccess = {
                    controller.navigate(Routes.MENU) {
                        // Dropping the login entry means Back from the menu leaves the app instead
                        // of returning to the login form.
                        popUpTo(Routes.LOGIN) { inclusive = true }
                    }
                }
            )
        }

        composable(Routes.MENU) {
            // The incident shortcut only navigates while rondaAtiva is non-null, so with no active
            // patrol the click does nothing.
            MenuScreen(
                onStartRouteClick = { controller.navigate(Routes.RONDA) },
                onRegisterIncidentClick = { rondaViewModel.rondaAtiva?.let { controller.navigate("${Routes.OCORRENCIA}/${it.id}") } },
                onViewReportsClick = { controller.navigate(Routes.RELATORIO) },
                onLogoutClick = {
                    scope.launch {
                        // The screen change is left to the effect above, which reacts once
                        // isLoggedIn becomes false.
                        sessionManager.clearSession()
                    }
                }
            )
        }

        composable(Routes.RONDA) {
            RondaScreen(
                viewModel = rondaViewModel,
                onNovaOcorrencia = { controller.navigate("${Routes.OCORRENCIA}/$it") }
            )
        }

        // The Long default of 1 types the argument as Long, and a missing rondaId also falls back
        // to 1.
        composable(
            route = "${Routes.OCORRENCIA}/{rondaId}",
            arguments = listOf(navArgument("rondaId") { defaultValue = 1L })
        ) { backStackEntry ->
            val rondaId = backStackEntry.arguments?.getLong("rondaId") ?: 1L
            // The Long id is narrowed with toInt, so 7L reaches the screen as 7.
            OcorrenciaCameraGpsForcePermScreen(ocorrenciaRepository, rondaId.toInt())
        }

        composable(Routes.RELATORIO) {
            RelatorioScreen()
        }
    }
}
