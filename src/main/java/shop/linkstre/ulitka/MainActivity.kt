package shop.linkstre.ulitka

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.compose.ui.graphics.asAndroidBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.linkstre.ulitka.data.AppSplitMode
import shop.linkstre.ulitka.data.UlitkaApi
import shop.linkstre.ulitka.data.UlitkaProfile
import shop.linkstre.ulitka.data.UlitkaStorage
import shop.linkstre.ulitka.ui.InstalledAppItem
import shop.linkstre.ulitka.ui.ItemContentTypeAt
import shop.linkstre.ulitka.ui.ItemKeyAt
import shop.linkstre.ulitka.ui.NullContentType
import shop.linkstre.ulitka.ui.TogglePackageCallback
import shop.linkstre.ulitka.ui.TogglePackageChangeCallback
import shop.linkstre.ulitka.ui.loadInstalledApps
import shop.linkstre.ulitka.vpn.TunnelState
import shop.linkstre.ulitka.vpn.UlitkaVpnService
import shop.linkstre.ulitka.vpn.VpnUiState

/** Главный экран: инвайт-код, затем подключение, фильтры, split-tunnel и режим белого списка. */
class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var storage: UlitkaStorage
    private var stateJob: Job? = null

    // Views of the main controls; set by showMain.
    private lateinit var statusText: TextView
    private lateinit var statsText: TextView
    private lateinit var connectButton: Button
    private lateinit var whitelistSwitch: Switch
    private lateinit var captchaBox: LinearLayout
    private lateinit var captchaReason: TextView
    private lateinit var captchaWeb: WebView
    private var shownCaptchaUrl: String? = null
    private val appsAdapter = AppsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storage = UlitkaStorage(this)
        val profile = storage.loadProfile()
        if (profile == null) showInvite() else {
            showMain()
            refreshWhitelistConfig(profile)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun showInvite() {
        stateJob?.cancel()
        val codeField = EditText(this).apply { hint = "Инвайт-код"; isSingleLine = true }
        val errorText = TextView(this)
        val activate = Button(this).apply { text = "Активировать" }
        activate.setOnClickListener {
            activate.isEnabled = false
            errorText.text = ""
            scope.launch {
                UlitkaApi.redeemInvite(codeField.text.toString())
                    .onSuccess { profile ->
                        storage.saveProfile(profile)
                        showMain()
                        refreshWhitelistConfig(profile)
                    }
                    .onFailure { e ->
                        errorText.text = e.message ?: "Ошибка активации"
                        activate.isEnabled = true
                    }
            }
        }
        setContentView(column(label("Введите инвайт-код"), codeField, activate, errorText))
    }

    private fun refreshWhitelistConfig(profile: UlitkaProfile) {
        scope.launch {
            val cfg = UlitkaApi.fetchWhitelistConfig(profile.resolvedPublicKey()) ?: return@launch
            storage.saveWhitelistConfig(cfg)
            if (::whitelistSwitch.isInitialized) bindWhitelistSwitch()
        }
    }

    private fun showMain() {
        statusText = TextView(this)
        statsText = TextView(this)
        connectButton = Button(this).apply { setOnClickListener { onConnectClick() } }

        whitelistSwitch = Switch(this).apply { text = "Режим белого списка" }
        bindWhitelistSwitch()

        captchaReason = TextView(this)
        captchaWeb = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            minimumHeight = 600
        }
        val captchaDone = Button(this).apply {
            text = "Готово"
            setOnClickListener {
                val url = shownCaptchaUrl ?: return@setOnClickListener
                val cookies = CookieManager.getInstance().getCookie(url).orEmpty()
                UlitkaVpnService.submitCaptchaCookies(this@MainActivity, cookies)
            }
        }
        val captchaCancel = Button(this).apply {
            text = "Отмена"
            setOnClickListener { UlitkaVpnService.cancelCaptcha(this@MainActivity) }
        }
        captchaBox = column(captchaReason, captchaWeb, captchaDone, captchaCancel).apply { visibility = View.GONE }

        val adsSwitch = Switch(this).apply { text = "Блокировать рекламу"; isChecked = storage.blockAds }
        val videoSwitch = Switch(this).apply { text = "Блокировать видеорекламу"; isChecked = storage.blockVideoAds }
        val onFilterChange = { _: Any, _: Boolean ->
            storage.blockAds = adsSwitch.isChecked
            storage.blockVideoAds = videoSwitch.isChecked
            UlitkaVpnService.updateLiveFilters(adsSwitch.isChecked, videoSwitch.isChecked)
        }
        adsSwitch.setOnCheckedChangeListener(onFilterChange)
        videoSwitch.setOnCheckedChangeListener(onFilterChange)

        val splitGroup = RadioGroup(this)
        for (mode in AppSplitMode.values()) {
            splitGroup.addView(RadioButton(this).apply {
                id = View.generateViewId()
                tag = mode
                text = if (mode == AppSplitMode.BLACKLIST) "Все приложения, кроме выбранных" else "Только выбранные приложения"
                isChecked = storage.appSplitMode == mode
            })
        }
        splitGroup.setOnCheckedChangeListener { group, checkedId ->
            storage.appSplitMode = group.findViewById<View>(checkedId).tag as AppSplitMode
        }

        val resetButton = Button(this).apply {
            text = "Сбросить профиль"
            setOnClickListener {
                UlitkaVpnService.stop(this@MainActivity)
                storage.clearProfile()
                showInvite()
            }
        }

        val header = column(
            statusText, statsText, connectButton, captchaBox, whitelistSwitch,
            adsSwitch, videoSwitch, label("Раздельное туннелирование"), splitGroup, resetButton,
            label("Приложения"),
        )
        val list = ListView(this).apply {
            addHeaderView(header, null, false)
            adapter = appsAdapter
        }
        setContentView(list)

        stateJob?.cancel()
        stateJob = scope.launch { UlitkaVpnService.uiState.collect { render(it) } }
        scope.launch {
            val selected = storage.selectedAppPackages
            val apps = withContext(Dispatchers.Default) { loadInstalledApps(this@MainActivity, selected) }
            appsAdapter.setItems(apps)
        }
    }

    private fun bindWhitelistSwitch() {
        whitelistSwitch.setOnCheckedChangeListener(null)
        whitelistSwitch.isEnabled = storage.loadWhitelistConfig().isReady
        whitelistSwitch.isChecked = storage.whitelistModeEnabled
        whitelistSwitch.setOnCheckedChangeListener { _, checked -> storage.whitelistModeEnabled = checked }
    }

    private fun onConnectClick() {
        val state = UlitkaVpnService.uiState.value.state
        if (state == TunnelState.CONNECTING || state == TunnelState.CONNECTED) {
            UlitkaVpnService.stop(this)
            return
        }
        val prepare = VpnService.prepare(this)
        if (prepare != null) startActivityForResult(prepare, REQUEST_VPN) else UlitkaVpnService.start(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) UlitkaVpnService.start(this)
    }

    private fun render(s: VpnUiState) {
        val stateName = when (s.state) {
            TunnelState.DISCONNECTED -> "Отключено"
            TunnelState.CONNECTING -> "Подключение…"
            TunnelState.CONNECTED -> "Подключено"
            TunnelState.ERROR -> "Ошибка"
        }
        statusText.text = buildString {
            append(stateName)
            if (s.transport.isNotEmpty()) append(" · ").append(s.transport)
            s.error?.let { append("\n").append(it) }
        }
        val handshake = if (s.lastHandshake > 0) "${System.currentTimeMillis() / 1000 - s.lastHandshake} с назад" else "нет"
        statsText.text = "Получено: ${s.rxBytes} Б (${s.rxBps} Б/с) · Отправлено: ${s.txBytes} Б (${s.txBps} Б/с)\n" +
            "Рукопожатие: $handshake\n" +
            "Заблокировано: реклама ${s.blockedAds}, видео ${s.blockedVideoAds}, QUIC ${s.blockedQuic}, " +
            "IPv6 ${s.blockedIpv6}, протоколы ${s.blockedProto}, STUN ${s.blockedStun}"
        connectButton.text =
            if (s.state == TunnelState.CONNECTING || s.state == TunnelState.CONNECTED) "Отключить" else "Подключить"

        val url = s.captchaUrl
        captchaBox.visibility = if (url == null) View.GONE else View.VISIBLE
        captchaReason.text = s.captchaReason.orEmpty()
        if (url != null && url != shownCaptchaUrl) captchaWeb.loadUrl(url)
        shownCaptchaUrl = url
    }

    private fun togglePackage(packageName: String) {
        val selected = storage.selectedAppPackages
        storage.selectedAppPackages = if (packageName in selected) selected - packageName else selected + packageName
        appsAdapter.notifyDataSetChanged()
    }

    private fun label(text: String) = TextView(this).apply { this.text = text }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 32, 32, 32)
        views.forEach { addView(it) }
    }

    /** Rows of installed apps: icon, label, system mark and a checkbox for the chosen ones. */
    private inner class AppsAdapter : BaseAdapter() {
        private var items: List<InstalledAppItem> = emptyList()
        private lateinit var keyAt: ItemKeyAt
        private lateinit var contentTypeAt: ItemContentTypeAt

        init { setItems(emptyList()) }

        fun setItems(apps: List<InstalledAppItem>) {
            items = apps
            keyAt = ItemKeyAt({ (it as InstalledAppItem).packageName }, apps)
            contentTypeAt = ItemContentTypeAt(NullContentType, apps)
            notifyDataSetChanged()
        }

        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = keyAt(position).hashCode().toLong()
        override fun hasStableIds() = true
        override fun getItemViewType(position: Int) = if (contentTypeAt(position) == null) 0 else 1
        override fun getViewTypeCount() = 2

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val app = items[position]
            val icon = ImageView(this@MainActivity).apply {
                app.icon?.let { setImageBitmap(it.asAndroidBitmap()) }
                layoutParams = LinearLayout.LayoutParams(96, 96)
            }
            val title = TextView(this@MainActivity).apply {
                text = if (app.isSystem) "${app.label}\n${app.packageName} · системное" else "${app.label}\n${app.packageName}"
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val check = CheckBox(this@MainActivity).apply {
                isChecked = app.packageName in storage.selectedAppPackages
                isFocusable = false
                val onChange = TogglePackageChangeCallback(::togglePackage, app)
                setOnCheckedChangeListener { _, checked -> onChange(checked) }
            }
            val onClick = TogglePackageCallback(::togglePackage, app)
            return LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(32, 8, 32, 8)
                addView(icon)
                addView(title)
                addView(check)
                tag = keyAt(position)
                setOnClickListener { onClick() }
            }
        }
    }

    private companion object {
        const val REQUEST_VPN = 1
    }
}
