/*
 * Robolectric tests of the settings screen, built on AppTest's `activate`, `launch`, `storage`,
 * `state` and `waitFor`. Each test finds controls through the activity's `view` helper using their
 * Russian labels, clicks them, and then checks `storage`, the screen or the tunnel. The app-list
 * tests first install fake packages, then reach the list's own adapter to build and click single
 * rows. The last test checks `AppSplitMode.fromKey` and the whitelist-config storage rules
 * directly, without launching the activity.
 */
package shop.linkstre.ulitka

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import shop.linkstre.ulitka.data.AppSplitMode
import shop.linkstre.ulitka.data.WhitelistConfig
import shop.linkstre.ulitka.stubs.AndroidHost
import shop.linkstre.ulitka.stubs.ShadowVpnBuilder
import shop.linkstre.ulitka.ui.InstalledAppItem
import shop.linkstre.ulitka.vpn.TunnelState

class SettingsTest : AppTest() {
    /**
     * Registers the package with Robolectric's package manager so the app sees it as installed;
     * the label goes in nonLocalizedLabel, so loadLabel returns it without any resources.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        },
    )

    private fun MainActivity.apps(): BaseAdapter {
        val list = AndroidHost.views(window.decorView).filterIsInstance<ListView>().first()
        // ListView wraps its adapter in HeaderViewListAdapter only when header or footer views
        // were added, so this cast relies on the app's list keeping one.
        val adapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter as BaseAdapter
        // Blocks until the list has at least one row, so `row` never searches an empty adapter.
        waitFor("apps listed") { adapter.count > 0 }
        return adapter
    }

    private fun BaseAdapter.row(pkg: String) =
        getView((0 until count).first { (getItem(it) as InstalledAppItem).packageName == pkg }, null, null) as ViewGroup

    @Test
    fun filterSwitchReachesStorage() {
        activate()
        val activity = launch()
        (activity.view("Блокировать видеорекламу") as Switch).performClick()
        assertFalse(storage.blockVideoAds)
        assertEquals(true, storage.blockAds)
    }

    @Test
    fun chosenAppIsToggledListedFirstAndAloneInWhitelistTunnel() {
        install("org.example.alpha", "Альфа")
        install("org.example.zeta", "Зета")
        activate()
        val activity = launch()
        activity.apps().row("org.example.zeta").performClick()
        assertEquals(setOf("org.example.zeta"), storage.selectedAppPackages)
        (activity.apps().row("org.example.zeta").getChildAt(2) as CheckBox).performClick()
        assertEquals(emptySet<String>(), storage.selectedAppPackages)
        // Selects the app again, so the second launch and the tunnel below have exactly one chosen
        // package.
        activity.apps().row("org.example.zeta").performClick()

        val again = launch()
        // Zeta sits at position 0 even though Alpha was installed first, so the selected app is
        // listed ahead of the others.
        assertEquals("org.example.zeta", (again.apps().getItem(0) as InstalledAppItem).packageName)
        again.view("Только выбранные приложения").performClick()
        assertEquals(AppSplitMode.WHITELIST, storage.appSplitMode)
        again.view("Подключить").performClick()
        waitFor("connected") { state.state == TunnelState.CONNECTED }
        // ShadowVpnBuilder records every addAllowedApplication call, so in whitelist mode only the
        // chosen package reached the builder.
        assertEquals(listOf("org.example.zeta"), ShadowVpnBuilder.allowedApps)
    }

    @Test
    fun resetClearsProfileButKeepsSplitSettings() {
        activate()
        storage.appSplitMode = AppSplitMode.WHITELIST
        storage.selectedAppPackages = setOf("org.example.alpha")
        val activity = launch()
        activity.view("Сбросить профиль").performClick()
        // Runs started service intents and the main looper's queue, so the reset's effects are
        // visible before the asserts.
        AndroidHost.pump()
        assertNull(storage.loadProfile())
        assertTrue(activity.shows("Активировать"))
        assertEquals(AppSplitMode.WHITELIST, storage.appSplitMode)
        assertEquals(setOf("org.example.alpha"), storage.selectedAppPackages)
    }

    @Test
    fun storageRules() {
        assertEquals(AppSplitMode.BLACKLIST, AppSplitMode.fromKey(null))
        // Any unknown key, like null, falls back to BLACKLIST.
        assertEquals(AppSplitMode.BLACKLIST, AppSplitMode.fromKey("nope"))
        assertEquals(AppSplitMode.WHITELIST, AppSplitMode.fromKey("whitelist"))
        storage.whitelistModeEnabled = true
        // Saving a disabled config also switches whitelist mode off and does not keep its document
        // URL, which then reads back empty.
        storage.saveWhitelistConfig(WhitelistConfig(enabled = false, docUrl = "http://doc", key = "k"))
        assertFalse(storage.whitelistModeEnabled)
        assertEquals("", storage.loadWhitelistConfig().docUrl)
    }
}
