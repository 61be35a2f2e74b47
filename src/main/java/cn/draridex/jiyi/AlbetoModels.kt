/*
 * Validation helpers for ALBETO serials, tokens and connection authentication.
 */
package cn.draridex.jiyi

val albetoDomains = listOf("platform-us.albeto.ai", "platform-jp.albeto.ai", "platform.albeto.ai")

/**
 * Requires 3 to 64 letters, digits, underscores or hyphens, starting with 881 or 882.
 */
fun supportedAlbeto(sn: String) = Regex("[A-Za-z0-9_-]{3,64}").matches(sn) && (sn.startsWith("881") || sn.startsWith("882"))

/**
 * Throws on unsupported prefixes; call supportedAlbeto first.
 */
fun albetoDeviceType(sn: String) = when {
    sn.startsWith("881") -> "notepro"
    sn.startsWith("882") -> "notepins"
    else -> error("Unsupported ALBETO model")
}

/**
 * Three dot-separated segments of letters, digits, underscores or hyphens, 32 to 16384 characters
 * long.
 */
fun validAlbetoToken(token: String) = token.length in 32..16_384 && Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+").matches(token)

/**
 * Holds only while connecting, with non-blank matching values and status 0.
 */
fun albetoAuthenticated(expected: String?, received: String?, status: Int, connecting: Boolean) =
    connecting && expected.isNullOrBlank().not() && expected == received && status == 0
