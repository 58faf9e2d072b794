/*
 * Sign-in types. Because RespectCredential is sealed, every credential kind is known at compile
 * time, and AuthResponse's school is null when the school is unlisted.
 */
package world.respect.shared.domain.account.gettokenanduser

import world.respect.datalayer.respect.model.*
import world.respect.datalayer.school.model.*

sealed interface RespectCredential

data class RespectPasswordCredential(val username: String, val password: String) : RespectCredential

data class AuthResponse(val token: AuthToken, val person: Person, val school: SchoolDirectoryEntry?)

interface GetTokenAndUserProfileWithCredentialUseCase {
    suspend operator fun invoke(credential: RespectCredential): AuthResponse
}
