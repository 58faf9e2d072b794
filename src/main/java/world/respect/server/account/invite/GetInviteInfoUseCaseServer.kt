/*
 * Finds an invite by the Long its code maps to and throws IllegalArgumentException when no row
 * matches; the invite is left in place.
 */
package world.respect.server.account.invite

import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.shared.domain.account.invite.*

class GetInviteInfoUseCaseServer(
    val db: RespectSchoolDatabase,
    val uidNumberMapper: UidNumberMapper,
) : GetInviteInfoUseCase {
    override suspend fun invoke(code: String) =
        db.schoolDao().findInviteByUid(uidNumberMapper(code)) ?: throw IllegalArgumentException("Unknown invite code")
}
