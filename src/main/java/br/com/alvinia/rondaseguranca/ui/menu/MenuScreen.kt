/*
 * Lays out the main menu as four full-width buttons with 16 dp gaps, centred vertically. Each
 * button only forwards its click to the matching callback, so navigation and logout are handled by
 * the caller. The labels come from the textoBotao lambdas in this package.
 */
package br.com.alvinia.rondaseguranca.ui.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MenuScreen(
    onStartRouteClick: () -> Unit,
    onRegisterIncidentClick: () -> Unit,
    onViewReportsClick: () -> Unit,
    onLogoutClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(onClick = onStartRouteClick, modifier = Modifier.fillMaxWidth(), content = textoBotaoRonda)
        Button(onClick = onRegisterIncidentClick, modifier = Modifier.fillMaxWidth(), content = textoBotaoOcorrencia)
        Button(onClick = onViewReportsClick, modifier = Modifier.fillMaxWidth(), content = textoBotaoRelatorios)
        Button(
            onClick = onLogoutClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            content = textoBotaoSair
        )
    }
}
