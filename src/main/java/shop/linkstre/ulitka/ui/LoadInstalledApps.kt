/*
 * Builds a list of InstalledAppItem values from the applications the package manager returns,
 * leaving out this app's own package, with selected packages sorted first and the rest ordered by
 * lowercase label.
 */
package shop.linkstre.ulitka.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal fun loadInstalledApps(
    context: Context,
    selectedPackages: Set<String>,
): List<InstalledAppItem> {
    val pm = context.packageManager
    // The sort compares descending on a Boolean, so true comes before false: a selected "Zeta"
    // precedes an unselected "alpha".
    val selfPkg = context.packageName
    @Suppress("DEPRECATION")
    val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)

    // Selected packages first, then alphabetically by label
    return apps
        .asSequence()
        .filter { it.packageName != selfPkg }
        .map { info -> info.toInstalledAppItem(pm) }
        .sortedWith(
            compareByDescending<InstalledAppItem> { selectedPackages.contains(it.packageName) }
                .thenBy { it.label.lowercase() },
        )
        .toList()
}

/**
 * If the label lookup throws, the label falls back to the package name; if icon loading or
 * conversion throws, the bitmap is null and the list still builds.
 */
private fun ApplicationInfo.toInstalledAppItem(
    pm: PackageManager,
): InstalledAppItem {
    val label = runCatching { pm.getApplicationLabel(this).toString() }.getOrDefault(packageName)
    // System app that has not been updated by the user
    val isSys = (flags and ApplicationInfo.FLAG_SYSTEM) != 0 && (flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
    val bmp = runCatching {
        drawableToImageBitmap(pm.getApplicationIcon(this), 96)
    }.getOrNull()

    return InstalledAppItem(
        packageName,
        label,
        isSys,
        bmp,
    )
}
