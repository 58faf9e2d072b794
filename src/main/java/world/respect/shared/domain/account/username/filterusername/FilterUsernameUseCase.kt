/*
 * Lowercases the name and keeps only a-z, digits, dot and underscore, so "Ad-Min!" becomes
 * "admin".
 */
package world.respect.shared.domain.account.username.filterusername

class FilterUsernameUseCase {
    operator fun invoke(name: String) = name.lowercase().replace(Regex("[^a-z0-9._]"), "")
}
