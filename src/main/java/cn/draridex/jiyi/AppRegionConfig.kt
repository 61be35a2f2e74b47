package cn.draridex.jiyi

import java.net.URI

object AppRegionConfig {
    val region: String = ""
    val brandName: String = ""
    val isChinaMainland: Boolean = true
    val apiBaseUrl: String = "".trimEnd(*charArrayOf())
    val accountBaseUrl: String = "".trimEnd(*charArrayOf())
    val webBaseUrl: String = "".trimEnd(*charArrayOf())
    val privacyPolicyUrl: String = "$webBaseUrl/privacy.html"
    val serviceAgreementUrl: String = "$webBaseUrl/web/service-agreement.html"
    val syncPolicyUrl: String = "$webBaseUrl/web/sync-policy.html"
    val cloudSyncApiBaseUrl: String = "$webBaseUrl/web/api"
    val releaseManifestUrl: String = "$apiBaseUrl/releases/android.json"
    val voiceprintModelBaseUrl: String = "$webBaseUrl/downloads/models"
    val cardFirmwareBaseUrl: String = "$apiBaseUrl/releases/card-firmware/"
    val allowedDownloadHost: String = URI(webBaseUrl).host.orEmpty()
}
