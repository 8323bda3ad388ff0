// The app's start (README): Android's part, and no more. It starts the stand-ins (API server with
// one invite code it prints (-Dulitka.invite, or a random one), VPN peer, document service with its exit), launches MainActivity
// under Robolectric, does the steps given in -Dulitka.actions ("type:TEXT", "click:BUTTON TEXT",
// "wait:MS", separated by ";") while running the service intents the app starts, and writes what
// the screen shows to target/screen.txt and target/screen.png.
package shop.linkstre.ulitka.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import shop.linkstre.ulitka.MainActivity
import shop.linkstre.ulitka.stubs.AndroidHost.views
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess

/** The stand-ins of one run; the app's API address points at its API server. */
class StandIns(inviteCodes: Collection<String>) : AutoCloseable {
    val peer = UdpEchoPeer()
    private val exit = UdpEchoPeer()
    val whitelistKey = UUID.randomUUID().toString()
    val documents = DocumentServer(whitelistKey, exit.port)
    val api = ApiServer(
        inviteCodes, "127.0.0.1:${peer.port}", "[::1]:${peer.port}",
        JSONObject().put("enabled", true).put("transport", "yandex").put("doc_url", documents.docUrl).put("key", whitelistKey),
        File("stubs/data/rules.json"),
    )

    init { System.setProperty("ulitka.api", api.url) }

    override fun close() {
        api.close(); documents.close(); peer.close(); exit.close()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        AndroidHost.activity = activity
        AndroidHost.until(1500) { false }
        for (action in System.getProperty("ulitka.actions").orEmpty().split(";").filter { it.isNotBlank() }) {
            val arg = action.substringAfter(":")
            when (action.substringBefore(":")) {
                "type" -> views(root).filterIsInstance<EditText>().first().setText(arg)
                "click" -> views(root).first { it is TextView && it.text.toString() == arg && it.isShown }.performClick()
                "wait" -> AndroidHost.until(arg.toLong()) { false }
            }
            println("> $action")
            AndroidHost.until(1500) { false }
        }
        val text = views(root).filterIsInstance<TextView>().filter { it.isShown }
            .joinToString("\n") { v -> v.text.ifEmpty { (v as? EditText)?.hint ?: "" }.toString() }
            .lines().filter { it.isNotBlank() }.joinToString("\n")
        File("target/screen.txt").writeText(text + "\n")
        println(text)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.txt, target/screen.png")
        AndroidHost.reset()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val code = System.getProperty("ulitka.invite").orEmpty()
                .ifBlank { "ULITKA-" + UUID.randomUUID().toString().take(8).uppercase() }
            val standIns = StandIns(listOf(code))
            println("Invite code: $code")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            standIns.close()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
