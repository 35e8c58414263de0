/*
 * Runs AuthApi against a local HttpServer in a single test. Login must find the token in four
 * differently shaped responses, and a failing /api/auth/me must leave the given AuthInfo
 * unchanged. The server picks the login body from the account in the request and answers every
 * other path with 500.
 */
package com.ralrorix.workbench

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.data.AuthApi
import com.ralrorix.workbench.data.AuthInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthApiTest {
    @Test fun loginFindsTokenWhereverServerPutsItAndFailedMeKeepsInfo() {
        // The login answer's shape is picked by the account sent; /api/auth/me always fails.
        val shapes = linkedMapOf(
            "u" to """{"success":true,"data":{"user":{"token":"T1"},"token":"x"},"token":"x"}""",
            "d" to """{"success":true,"data":{"token":"T2","access_token":"x"},"token":"x"}""",
            "a" to """{"success":true,"data":{"access_token":"T3"},"token":"x"}""",
            "t" to """{"success":true,"token":"T4"}""",
        )
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val sent = ex.requestBody.readBytes().decodeToString()
            val login = ex.requestURI.path == "/api/auth/login"
            // The match looks for "account":"u" with no space after the colon, so the request body
            // must keep exactly that JSON spacing.
            val body = if (login) shapes.entries.first { sent.contains("\"account\":\"${it.key}\"") }.value else """{"success":false}"""
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(if (login) 200 else 500, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            runBlocking {
                // linkedMapOf keeps insertion order, so accounts u, d, a, t line up with T1 to T4;
                // the "x" tokens sit at other levels, so reading the wrong field would fail.
                assertEquals(listOf("T1", "T2", "T3", "T4"), shapes.keys.map { AuthApi.login(url, it, "p").auth?.token })
                val info = AuthInfo("T", "名字", "acc", url)
                // Equality with the input shows fetchMe handed back the same info after
                // /api/auth/me answered 500.
                assertEquals(info, AuthApi.fetchMe(info))
            }
        } finally {
            // In finally, so a failed assertion still stops the server and frees the port.
            server.stop(0)
        }
    }
}
