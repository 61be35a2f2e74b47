package cn.draridex.jiyi

import java.net.URI

object AppRegionConfig {
    val region: String = BuildConfig.APP_REGION
    val brandName: String = BuildConfig.APP_BRAND_NAME
    fun isChinaMainland(): Boolean = BuildConfig.CN_COMPLIANCE
    val apiBaseUrl: String = server(BuildConfig.API_BASE_URL).trimEnd(*charArrayOf())
    val accountBaseUrl: String = server(BuildConfig.ACCOUNT_BASE_URL).trimEnd(*charArrayOf())
    val webBaseUrl: String = server(BuildConfig.WEB_BASE_URL).trimEnd(*charArrayOf())
    val privacyPolicyUrl: String = "$webBaseUrl/privacy.html"
    val serviceAgreementUrl: String = "$webBaseUrl/web/service-agreement.html"
    val syncPolicyUrl: String = "$webBaseUrl/web/sync-policy.html"
    val cloudSyncApiBaseUrl: String = "$webBaseUrl/web/api"
    val releaseManifestUrl: String = "$apiBaseUrl/releases/android.json"
    val voiceprintModelBaseUrl: String = "$webBaseUrl/downloads/models"
    val cardFirmwareBaseUrl: String = "$apiBaseUrl/releases/card-firmware/"
    val allowedDownloadHost: String = URI(webBaseUrl).host.orEmpty()

    /**
     * For runs and tests against a local server: the system property jiyi.server (for example
     * http://127.0.0.1:8080) replaces the scheme and host of a base URL and keeps its path. Without
     * it the BuildConfig value is used as is.
     */
    private fun server(url: String): String =
        System.getProperty("jiyi.server")?.takeIf { it.isNotBlank() }?.let { it.trimEnd('/') + URI(url).rawPath } ?: url
}
