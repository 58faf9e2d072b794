/*
 * Signs a person in: it verifies the credential, stores a random token valid for 30 days, and
 * returns the token, the person row and the school's directory entry.
 */
package world.respect.shared.domain.account.authwithpassword

import java.util.*
import kotlin.time.Duration.Companion.days
import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.datalayer.school.model.*
import world.respect.libxxhash.*
import world.respect.shared.domain.account.authenticatepassword.*
import world.respect.shared.domain.account.gettokenanduser.*
import world.respect.shared.domain.account.passkey.*

class GetTokenAndUserProfileWithCredentialDbImpl(
    val schoolUrl: String,
    val db: RespectSchoolDatabase,
    val xxStringHasher: XXStringHasher,
    verifySignInWithPasskeyUseCase: VerifySignInWithPasskeyUseCase,
    val dataSource: RespectAppDataSource,
    val authenticatePasswordUseCase: AuthenticatePasswordUseCase,
    authenticateQrBadgeUseCase: AuthenticateQrBadgeUseCase,
) : GetTokenAndUserProfileWithCredentialUseCase {
    override suspend fun invoke(credential: RespectCredential): AuthResponse {
        // The when must cover every subtype of the sealed RespectCredential, so a new credential
        // kind needs a branch here. A wrong password throws before any token is stored.
        val personGuid = when (credential) {
            is RespectPasswordCredential -> authenticatePasswordUseCase(credential)
        }
        // 30 days is 2,592,000,000 ms added to now.
        val expires = System.currentTimeMillis() + 30.days.inWholeMilliseconds
        val token = AuthToken(UUID.randomUUID().toString(), personGuid, expires).also { db.schoolDao().insertToken(it) }
        // Found by the guid's hash, matching how Person rows are keyed; !! throws if the row is
        // missing.
        val person = db.schoolDao().findPersonByUid(xxStringHasher.hash(personGuid))!!
        val school = dataSource.schoolDirectoryEntryDataSource.getSchoolDirectoryEntryByUrl(schoolUrl)
        return AuthResponse(token, person, school)
    }
}
