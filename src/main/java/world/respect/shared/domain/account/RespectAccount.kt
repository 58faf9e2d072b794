/*
 * Declares RespectAccount, the type that ServerAccountScopeManager uses for per-account Koin
 * scopes.
 */
package world.respect.shared.domain.account

class RespectAccount
