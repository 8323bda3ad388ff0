/*
 * Sealed states for an app update, going from idle through available, downloading and ready to
 * install, with every state but Idle carrying the update info.
 */
package shop.linkstre.ulitka.data

import java.io.File

sealed class UpdateUiState {
    data object Idle : UpdateUiState()
    data class Available(val info: AppUpdateInfo) : UpdateUiState()
    data class Downloading(
        val info: AppUpdateInfo,
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : UpdateUiState()
    data class ReadyToInstall(val info: AppUpdateInfo, val apkFile: File) : UpdateUiState()
    data class Error(val info: AppUpdateInfo, val message: String) : UpdateUiState()
}
