package shop.linkstre.ulitka.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Приложение, установленное на устройстве. */
data class InstalledAppItem(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    /** Иконка приложения, если есть. */
    val icon: ImageBitmap?,
)
