/*
 * Keeps everything after the first colon and puts customProtocol in front, so "x:rest" becomes
 * customProtocol + ":rest".
 */
package world.respect.shared.domain.navigation.deeplink

class UrlToCustomDeepLinkUseCase(val customProtocol: String) {
    operator fun invoke(url: String) = "$customProtocol:${url.substringAfter(':')}"
}
