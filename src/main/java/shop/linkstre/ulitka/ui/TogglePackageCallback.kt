/*
 * A no-argument callback that passes the captured app's package name to onTogglePackage.
 */
package shop.linkstre.ulitka.ui

internal class TogglePackageCallback(
    private val onTogglePackage: (String) -> Unit,
    private val app: InstalledAppItem,
) : () -> Unit {
    override fun invoke() = toggle()

    private fun toggle() {
        onTogglePackage(app.packageName)
    }
}
