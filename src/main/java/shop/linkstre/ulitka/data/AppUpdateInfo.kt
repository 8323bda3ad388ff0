package shop.linkstre.ulitka.data

/**
 * Plain value holder; no field is validated here.
 */
data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String,
)
