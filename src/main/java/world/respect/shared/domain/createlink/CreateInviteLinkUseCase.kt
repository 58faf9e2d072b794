/*
 * Builds schoolUrl/invite?code=..., dropping one trailing slash so that "s/" and "s" give the same
 * link.
 */
package world.respect.shared.domain.createlink

class CreateInviteLinkUseCase(val schoolUrl: String) {
    operator fun invoke(code: String) = "${schoolUrl.removeSuffix("/")}/invite?code=$code"
}
