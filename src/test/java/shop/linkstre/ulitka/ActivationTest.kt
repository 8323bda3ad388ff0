package shop.linkstre.ulitka

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import shop.linkstre.ulitka.data.Curve25519Pub
import shop.linkstre.ulitka.stubs.AndroidHost

class ActivationTest : AppTest() {
    private fun MainActivity.typeCode(code: String) {
        AndroidHost.views(window.decorView).filterIsInstance<EditText>().first().setText(code)
        view("Активировать").performClick()
    }

    @Test
    fun inviteCodeGivesStoredProfileAndMainControls() {
        val activity = launch()
        activity.typeCode("  " + TestStandIns.nextCode().lowercase() + " ")
        waitFor("main controls") { activity.shows("Подключить") }
        val profile = storage.loadProfile()!!
        assertEquals(Curve25519Pub.publicKeyFromPrivate(profile.privateKey), profile.publicKey)
        waitFor("whitelist settings") { storage.loadWhitelistConfig().isReady }
        assertEquals(TestStandIns.standIns.documents.docUrl, storage.loadWhitelistConfig().docUrl)
    }

    @Test
    fun spentCodeShowsServerErrorAndStoresNothing() {
        activate()
        storage.clearProfile()
        val activity = launch()
        activity.typeCode(TestStandIns.codes.first())
        waitFor("error") { activity.shows("Инвайт-код недействителен или уже использован") }
        assertNull(storage.loadProfile())
    }

    @Test
    fun publicKeyFromPrivateFollowsRfc7748() {
        val hex = { s: String -> java.util.Base64.getEncoder().encodeToString(s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }
        assertEquals(
            hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a"),
            Curve25519Pub.publicKeyFromPrivate(hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")),
        )
        assertTrue(runCatching { Curve25519Pub.publicKeyFromPrivate("c2hvcnQ=") }.isFailure)
    }
}
