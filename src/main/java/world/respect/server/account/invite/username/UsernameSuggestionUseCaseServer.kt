/*
 * Suggests a username that is free at the school by filtering the name and, if needed, appending a
 * counter.
 */
package world.respect.server.account.invite.username

import world.respect.datalayer.db.*
import world.respect.shared.domain.account.username.*
import world.respect.shared.domain.account.username.filterusername.*

class UsernameSuggestionUseCaseServer(
    val filterUsernameUseCase: FilterUsernameUseCase,
    val db: RespectSchoolDatabase,
) : UsernameSuggestionUseCase {
    override suspend fun invoke(name: String): String {
        val filteredName = filterUsernameUseCase(name)
        var suggestion = filteredName
        var number = 0
        // Tries the filtered name, then name1, name2 and so on, with one query each. For example,
        // "Ad-Min!" filters to "admin", and with admin taken the result is "admin1".
        while (db.schoolDao().findPersonByUsername(suggestion) != null) suggestion = "$filteredName${++number}"
        return suggestion
    }
}
