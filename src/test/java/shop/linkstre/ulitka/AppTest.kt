package shop.linkstre.ulitka

import android.content.Intent
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import shop.linkstre.ulitka.data.UlitkaApi
import shop.linkstre.ulitka.data.UlitkaProfile
import shop.linkstre.ulitka.data.UlitkaStorage
import shop.linkstre.ulitka.stubs.AndroidHost
import shop.linkstre.ulitka.stubs.StandIns
import shop.linkstre.ulitka.vpn.UlitkaVpnService
import shop.linkstre.ulitka.vpn.VpnUiState

/** The stand-ins of the whole test run, with invite codes enough for every test. */
object TestStandIns {
    val codes = (1..20).map { "TEST-$it-" + java.util.UUID.randomUUID().toString().take(6).uppercase() }
    val standIns = StandIns(codes)
    private var next = 0
    fun nextCode() = synchronized(this) { codes[next++] }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val storage get() = UlitkaStorage(app)
    val state: VpnUiState get() = UlitkaVpnService.uiState.value

    @Before
    fun startStandIns() {
        TestStandIns.standIns
    }

    @After
    fun stopAll() {
        AndroidHost.reset()
        AndroidHost.activity = null
        UlitkaVpnService.onOpenFluxStateUpdate(Intent().putExtra("state", "DISCONNECTED"))
    }

    fun activate(): UlitkaProfile =
        runBlocking { UlitkaApi.redeemInvite(TestStandIns.nextCode()) }.getOrThrow().also(storage::saveProfile)

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { AndroidHost.activity = it; AndroidHost.pump() }

    fun MainActivity.view(text: String): TextView =
        AndroidHost.views(window.decorView).first { it is TextView && it.text.toString() == text && it.isShown } as TextView

    fun MainActivity.shows(text: String) =
        AndroidHost.views(window.decorView).any { it is TextView && it.isShown && it.text.toString() == text }

    fun waitFor(what: String, done: () -> Boolean) = assertTrue("$what; state: $state", AndroidHost.until(done = done))
}
