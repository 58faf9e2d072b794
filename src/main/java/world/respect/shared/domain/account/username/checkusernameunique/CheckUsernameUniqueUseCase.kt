/*
 * Contract that returns true when a username is not yet used.
 */
package world.respect.shared.domain.account.username.checkusernameunique

interface CheckUsernameUniqueUseCase { suspend operator fun invoke(username: String): Boolean }
