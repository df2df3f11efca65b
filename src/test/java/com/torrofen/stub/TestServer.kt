package com.torrofen.stub

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The one API stand-in of a test run, shared by every test class. AppRunner keeps this package out
 * of Robolectric's sandbox, so the server and its state are the same object for all of them.
 */
object TestServer {
    private val output = ByteArrayOutputStream()
    val server: ApiServer = ApiServer(0, PrintStream(output, true)).start()

    init {
        System.setProperty("api.base.url", server.baseUrl())
    }

    /** The last SMS code the server printed for this phone. */
    fun smsCode(mobile: String): String =
        Regex("SMS code for $mobile: (\\d{6})").findAll(synchronized(output) { output.toString() }).last().groupValues[1]
}
