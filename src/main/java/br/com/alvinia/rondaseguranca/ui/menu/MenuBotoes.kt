/*
 * Holds the label content for the menu screen's four buttons, each a composable lambda that fills
 * a button's RowScope slot.
 */
package br.com.alvinia.rondaseguranca.ui.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button content of the menu screen */
internal val textoBotaoRonda: @Composable RowScope.() -> Unit = {
	Text("Iniciar / Finalizar Ronda")
}
internal val textoBotaoOcorrencia: @Composable RowScope.() -> Unit = {
	Text("Registrar Ocorrência")
}
internal val textoBotaoRelatorios: @Composable RowScope.() -> Unit = {
	Text("Visualizar Relatórios")
}
/**
 * The exit label uses onError, the theme's content color for error-colored surfaces.
 */
internal val textoBotaoSair: @Composable RowScope.() -> Unit = {
	Text(
					text = "Sair",
					color = MaterialTheme.colorScheme.onError,
				)
}
