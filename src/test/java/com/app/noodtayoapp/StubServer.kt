/*
 * Runs as a JUnit rule. before copies stubs/ to a temporary directory, points system properties at
 * it and starts serve.py. after stops the server and deletes the copy. Tests may stop and start it
 * in between and change served files with write.
 */
package com.app.noodtayoapp

import java.io.File
import java.lang.ProcessBuilder.Redirect.DISCARD
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.rules.ExternalResource

/** Serves a copy of stubs/ with stubs/serve.py on a free local port and points the app's address settings at it. */
class StubServer : ExternalResource() {
    val dir: File = Files.createTempDirectory("stubs").toFile()
    /**
     * The port is picked once, by binding a socket and closing it, so every restart serves on the
     * same address.
     */
    val port = ServerSocket(0).use { it.localPort }
    private var process: Process? = null

    public override fun before() {
        File("stubs").copyRecursively(dir, overwrite = true)
        for ((setting, file) in listOf(
            "channels" to "channels.json", "carousel" to "carousel.json",
            "notification" to "notification.json", "update" to "version-phone.json",
        )) System.setProperty("noodtayo.$setting.url", "http://127.0.0.1:$port/$file")
        start()
    }

    public override fun after() {
        stop()
        dir.deleteRecursively()
    }

    fun start() {
        process = ProcessBuilder("python3", "stubs/serve.py", "$port", dir.path)
            .redirectOutput(DISCARD).redirectError(DISCARD).start()
        // Polls up to 200 times, 25 ms apart, about 5 s, until a connection succeeds.
        repeat(200) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(25)
        }
        error("stubs/serve.py did not start")
    }

    fun stop() {
        process?.destroy()
        // Waiting for the process to exit frees the port before a later start().
        process?.waitFor()
    }

    fun write(name: String, text: String) = File(dir, name).writeText(text)
}
