package com.prinoza.nativeapp

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/**
 * Starts the stand-in backend (stubs/pelak_standin.py) as its own process, once per test JVM, and
 * stops it when the JVM exits; [hook] drives its test hooks (stubs/README.md).
 */
object StandIn {
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (process != null) return
        val root = File(System.getProperty("user.dir"))
        process = ProcessBuilder("python3", "stubs/pelak_standin.py", "--state", "target/stubs")
            .directory(root)
            .redirectErrorStream(true)
            .redirectOutput(File(root, "target/stubs-standin.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
            check(process!!.isAlive) { "stand-in exited: " + File(root, "target/stubs-standin.log").readText() }
            Thread.sleep(200)
        }
        error("stand-in did not start")
    }

    /** GET a hook, or POST [body] (JSON) to it; returns the answer's body. */
    fun hook(path: String, body: String? = null): String {
        val connection = URL("https://project-ref.example/__standin/$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** Drops what earlier tests wrote and reloads the seed. */
    fun reset() {
        start()
        hook("reset", "{}")
    }
}
