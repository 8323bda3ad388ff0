package shop.linkstre.ulitka.ui

// The checked state is ignored; any change toggles the package
internal class TogglePackageChangeCallback(
    private val onTogglePackage: (String) -> Unit,
    private val app: InstalledAppItem,
) : (Boolean) -> Unit {
    /**
     * Each change event calls the handler once with the package name.
     */
    override fun invoke(it: Boolean) = onTogglePackage(app.packageName)
}
