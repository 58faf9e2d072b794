/*
 * Reports a username as free when no Person row has it, using SQLite's default case-sensitive text
 * match.
 */
package world.respect.server.account.invite.username.checkusernameunique

import world.respect.datalayer.db.*
import world.respect.shared.domain.account.username.checkusernameunique.*

class CheckUsernameUniqueUseCaseServer(val db: RespectSchoolDatabase) : CheckUsernameUniqueUseCase {
    override suspend fun invoke(username: String) = db.schoolDao().findPersonByUsername(username) == null
}
