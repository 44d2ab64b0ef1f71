package br.com.alvinia.rondaseguranca.ui.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Static singleton lambdas for Button content */
internal val lambda_1: @Composable RowScope.() -> Unit = {
	Text("Iniciar / Finalizar Ronda")
}
internal val lambda_2: @Composable RowScope.() -> Unit = {
	Text("Registrar Ocorrência")
}
internal val lambda_3: @Composable RowScope.() -> Unit = {
	Text("Visualizar Relatórios")
}
/**
 * onError is the Material content colour for error-coloured surfaces, so this text is meant for an
 * error-coloured button.
 */
internal val lambda_4: @Composable RowScope.() -> Unit = {
	Text(
					text = "Sair",
					color = MaterialTheme.colorScheme.onError,
				)
}
