package com.prinoza.nativeapp

import java.io.File
import java.net.Socket

/**
 * Starts the stand-in backend (stubs/pelak_standin.py) as its own process, once per test JVM, and
 * stops it when the JVM exits.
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
}
