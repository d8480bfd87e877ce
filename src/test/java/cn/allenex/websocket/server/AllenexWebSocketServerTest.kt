/*
 * Drives AllenexWebSocketServer end to end with real WebSocketClient connections. It decodes with
 * RelayServerExample.decode, so each client's path names it and each FROM|TO|BODY message is
 * routed. Server callbacks and log lines come in on other threads, so they are put into blocking
 * queues that the test thread polls with timeouts. Each test starts the server and waits for
 * onStart before it connects. Routing failures are matched by the text of WebSocketError.errorMsg.
 */
package cn.allenex.websocket.server

import cn.allenex.log.api.ILogPrinter
import cn.allenex.websocket.WebSocketError
import cn.allenex.websocket.WebsocketLog
import cn.allenex.websocket.example.RelayServerExample
import cn.allenex.websocket.example.RelayServerExample.RelayMsg
import cn.allenex.websocket.server.api.IWebSocketServerCallback
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AllenexWebSocketServerTest {

    /**
     * Filled by the printer set in start; the start test reads it without waiting, once the
     * onStart event has been seen.
     */
    private val logs = LinkedBlockingQueue<String>()
    /**
     * Each callback becomes one string here, and await passes over the unrelated ones, such as
     * open events from earlier clients.
     */
    private val events = LinkedBlockingQueue<String>()
    private val callback = object : IWebSocketServerCallback<RelayMsg> {
        override fun onStart() = events.put("start")
        override fun onOpen(conn: WebSocket, handshake: RelayMsg?) = events.put("open ${handshake?.getSendMsgId()}")
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = events.put("close")
        override fun onMessage(conn: WebSocket?, message: RelayMsg?) = events.put("message $message")
        override fun onMessageError(conn: WebSocket?, message: RelayMsg?, errorMsg: WebSocketError) =
            events.put("error ${errorMsg.errorMsg}")
        override fun onError(conn: WebSocket?, ex: Exception) = events.put("onError $ex")
    }
    /**
     * Port 0 lets the OS pick a free port; server.port is only read after start, when building
     * client URIs.
     */
    private val server = AllenexWebSocketServer("127.0.0.1", 0, RelayServerExample::decode, callback)
    private val clients = mutableListOf<Client>()

    class Client(uri: URI) : WebSocketClient(uri) {
        val received = LinkedBlockingQueue<String>()
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) = received.put(message)
        override fun onMessage(bytes: ByteBuffer) = received.put("binary " + Charsets.UTF_8.decode(bytes))
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}
        // Expected messages get up to five seconds; nothing() allows only 300 ms, so it shows
        // absence only within that window.
        fun next(): String? = received.poll(5, SECONDS)
        fun nothing() = assertNull(received.poll(300, MILLISECONDS))
    }

    /** Waits for the next event that starts with [prefix], passing over the others. */
    private fun await(prefix: String): String {
        while (true) {
            val event = events.poll(5, SECONDS) ?: throw AssertionError("no event $prefix")
            if (event.startsWith(prefix)) return event
        }
    }

    /** Connects a client at /[id] and waits until a message to itself comes back, so that [id] is bound. */
    private fun client(id: String): Client {
        // Kept in clients so that teardown closes it even when an assertion fails.
        val client = Client(URI("ws://127.0.0.1:${server.port}/$id")).also { clients += it }
        assertTrue(client.connectBlocking(5, SECONDS))
        await("open $id")
        client.send("$id|$id|ready")
        // The receiver gets only BODY, not the FROM|TO prefix.
        assertEquals("ready", client.next())
        return client
    }

    @BeforeEach
    fun start() {
        WebsocketLog.setBasePrinter(object : ILogPrinter {
            override fun d(tag: String, msg: String) = logs.put("$tag $msg")
        })
        server.start()
        await("start")
    }

    @AfterEach
    fun stop() {
        // Clients close before the server stops; the stop argument is a timeout in milliseconds.
        clients.forEach { it.closeBlocking() }
        server.stop(1000)
    }

    @Test
    fun `start calls onStart and logs through the printer`() {
        assertTrue(logs.any { it.startsWith("AllenexWebSocketServer Server onStart 127.0.0.1") })
    }

    @Test
    fun `a client's handshake id is bound to its connection`() {
        val alice = client("alice")
        // The throwaway bob client's message must reach alice through the id bound to her
        // connection in client().
        client("bob").send("bob|alice|hi")
        assertEquals("hi", alice.next())
    }

    @Test
    fun `text goes only to its receiver`() {
        val alice = client("alice")
        val bob = client("bob")
        val carol = client("carol")
        alice.send("alice|bob|hello")
        // onMessage gets the whole decoded message, printed by RelayMsg.toString as FROM|TO|BODY.
        assertEquals("message alice|bob|hello", await("message alice"))
        assertEquals("hello", bob.next())
        // Neither a bystander nor the sender gets a copy of a message addressed to someone else.
        carol.nothing()
        alice.nothing()
    }

    @Test
    fun `text to star goes to everyone`() {
        val all = listOf(client("alice"), client("bob"), client("carol"))
        all[0].send("alice|*|to all")
        // With TO `*` the sender receives its own message too.
        all.forEach { assertEquals("to all", it.next()) }
    }

    @Test
    fun `binary goes only to its receiver as binary`() {
        val alice = client("alice")
        val bob = client("bob")
        val carol = client("carol")
        alice.send("alice|bob|bytes".toByteArray())
        // A binary frame stays binary for the receiver; Client marks it with the "binary " prefix.
        assertEquals("binary bytes", bob.next())
        carol.nothing()
    }

    @Test
    fun `binary to star goes to everyone as binary`() {
        val all = listOf(client("alice"), client("bob"))
        all[1].send("bob|*|bytes to all".toByteArray())
        all.forEach { assertEquals("binary bytes to all", it.next()) }
    }

    @Test
    fun `routing errors reach onMessageError`() {
        val alice = client("alice")
        val bob = client("bob")
        alice.send("alice|nobody|lost")
        // The receiver id "nobody" has no connection.
        await("error receiveId: nobody has not conn")
        // Alice's connection claims sender id bob, who is already bound to bob's connection.
        alice.send("bob|alice|forged")
        await("error sendId: bob is bound to another conn")
        // With only two parts, BODY is null, so there is no text to send.
        alice.send("alice|bob")
        await("error getRealSendMsgString is null")
        // A binary message to `*` with no body fails on the byte buffer rather than the receiver.
        alice.send("alice|*".toByteArray())
        await("error getRealSendMsgByteBuffer is null")
        // None of the failing messages reached anyone.
        alice.nothing()
        bob.nothing()
    }

    @Test
    fun `a message with no ids reaches onMessageError`() {
        // With no decode function given, both text and binary fail with a null receiver id.
        val plain = AllenexWebSocketServer<RelayMsg>("127.0.0.1", 0, webSocketServerCallback = callback)
        plain.start()
        await("start")
        val client = Client(URI("ws://127.0.0.1:${plain.port}/x")).also { clients += it }
        assertTrue(client.connectBlocking(5, SECONDS))
        client.send("text")
        await("error receiveId: null has not conn")
        client.send("bytes".toByteArray())
        await("error receiveId: null has not conn")
        // This second server is stopped here because teardown only stops the shared one.
        plain.stop(1000)
    }

    @Test
    fun `a closed client's ids are free again`() {
        val alice = client("alice")
        client("carol").run {
            // Sending as dave binds a second id to carol's connection, and the self-addressed
            // message comes back.
            send("dave|dave|second id")
            assertEquals("second id", next())
            closeBlocking()
        }
        // Waits for the server's onClose so that the ids are released before alice sends.
        await("close")
        alice.send("alice|carol|after close")
        await("error receiveId: carol has not conn")
        // Connecting again as carol works because the closed connection's binding is gone.
        val carol = client("carol")
        alice.send("alice|carol|again")
        assertEquals("again", carol.next())
    }

    @Test
    fun `a taken port gives onError`() {
        val second = AllenexWebSocketServer("127.0.0.1", server.port, RelayServerExample::decode, callback)
        second.start()
        // Binding the port the first server holds fails, and the failure reaches onError as a
        // BindException.
        await("onError java.net.BindException")
        second.stop(1000)
    }
}
