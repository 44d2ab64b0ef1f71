package br.com.alvinia.rondaseguranca

import br.com.alvinia.rondaseguranca.data.api.ApiClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.junit.rules.ExternalResource

/** Starts stubs/servidor.py on a free port, points ApiClient at it and keeps the lines it prints. */
class ServidorStub : ExternalResource() {

    private lateinit var processo: Process
    private val linhas = CopyOnWriteArrayList<String>()

    override fun before() {
        processo = ProcessBuilder("python3", "stubs/servidor.py", "0").redirectErrorStream(true).start()
        val saida = processo.inputStream.bufferedReader()
        ApiClient.baseUrl = saida.readLine().substringAfter("Servidor em ")
        thread(isDaemon = true) { saida.forEachLine { linhas += it } }
    }

    override fun after() = parar()

    fun parar() {
        processo.destroy()
        processo.waitFor()
    }

    /** The first line the server printed that holds every piece, waiting up to 5 s for it. */
    fun recebido(vararg trechos: String): String {
        repeat(50) {
            linhas.firstOrNull { linha -> trechos.all { it in linha } }?.let { return it }
            Thread.sleep(100)
        }
        fail("o servidor não recebeu ${trechos.toList()}: $linhas")
        error("")
    }
}
