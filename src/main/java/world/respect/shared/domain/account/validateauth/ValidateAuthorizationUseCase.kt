/*
 * Maps a token to its person's guid, or to null when the token is unknown or its expires is not
 * after the current millisecond.
 */
package world.respect.shared.domain.account.validateauth

import world.respect.datalayer.db.*

interface ValidateAuthorizationUseCase { suspend operator fun invoke(token: String): String? }

class ValidateAuthorizationUseCaseDbImpl(val db: RespectSchoolDatabase) : ValidateAuthorizationUseCase {
    override suspend fun invoke(token: String) =
        db.schoolDao().findPersonGuidByToken(token, now = System.currentTimeMillis())
}
