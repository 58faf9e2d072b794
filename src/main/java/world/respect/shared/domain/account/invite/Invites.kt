/*
 * Invite contracts and their Room implementations. A code is eight digits, and the invite row is
 * keyed by the code's mapped Long. Redeeming creates a person with the invite's role and stores
 * the password hash, then signs the person in with the same username and password to return a
 * token.
 */
package world.respect.shared.domain.account.invite

import java.security.*
import kotlinx.serialization.json.*
import world.respect.credentials.passkey.request.*
import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.datalayer.school.model.*
import world.respect.shared.domain.account.gettokenanduser.*
import world.respect.shared.domain.account.setpassword.*
import world.respect.shared.domain.account.username.checkusernameunique.*
import world.respect.shared.domain.school.*

interface CreateInviteUseCase { suspend operator fun invoke(role: PersonRole): Invite }

interface GetInviteInfoUseCase { suspend operator fun invoke(code: String): Invite }

data class RedeemInviteRequest(
    val code: String, val username: String, val givenName: String, val familyName: String, val password: String,
)

interface RedeemInviteUseCase { suspend operator fun invoke(request: RedeemInviteRequest): AuthResponse }

class CreateInviteUseCaseDb(val db: RespectSchoolDatabase, val uidNumberMapper: UidNumberMapper) : CreateInviteUseCase {
    override suspend fun invoke(role: PersonRole): Invite {
        // nextInt(100_000_000) gives 0 to 99,999,999, and %08d pads to eight digits, so 42 becomes
        // "00000042".
        val code = "%08d".format(SecureRandom().nextInt(100_000_000))
        // A code that maps to an existing uid makes insertInvite throw, because @Insert aborts on
        // a key clash.
        return Invite(uidNumberMapper(code), code, role).also { db.schoolDao().insertInvite(it) }
    }
}

class RedeemInviteUseCaseDb(
    val db: RespectSchoolDatabase,
    val uidNumberMapper: UidNumberMapper,
    val schoolUrl: String,
    val schoolPrimaryKeyGenerator: SchoolPrimaryKeyGenerator,
    val getTokenAndUserProfileWithCredentialUseCase: GetTokenAndUserProfileWithCredentialUseCase,
    val getSchoolDataSourceForUser: (String, Person) -> SchoolDataSourceLocal,
    json: Json,
    getPasskeyProviderInfoUseCase: GetPasskeyProviderInfoUseCase,
    val encryptPersonPasswordUseCase: EncryptPersonPasswordUseCase,
    val checkUsernameUniqueUseCase: CheckUsernameUniqueUseCase,
) : RedeemInviteUseCase {
    override suspend fun invoke(request: RedeemInviteRequest): AuthResponse {
        val invite = db.schoolDao().findInviteByUid(uidNumberMapper(request.code))
            ?: throw IllegalArgumentException("Unknown invite code")
        val username = request.username
        // Runs before any write, so a taken username throws IllegalArgumentException and nothing
        // is stored.
        require(checkUsernameUniqueUseCase(username)) { "Username taken" }
        val guid = schoolPrimaryKeyGenerator.primaryKeyGenerator.nextId(SchoolPrimaryKeyGenerator.PERSON).toString()
        val person = Person(
            guid = guid, username = username, givenName = request.givenName,
            familyName = request.familyName, role = invite.role,
        )
        // The data source is built for the new person; when its principal is this guid,
        // storePersons admits the person by its own-guid rule even without PERSON_WRITE.
        getSchoolDataSourceForUser(schoolUrl, person).storePersons(listOf(person))
        // The guid is the salt, which is the same pairing AuthenticatePasswordUseCaseDbImpl
        // checks.
        val passwordHash = encryptPersonPasswordUseCase(request.password, guid)
        db.schoolDao().upsertPassword(PersonPassword(uidNumberMapper(guid), passwordHash))
        // Signing in with the submitted credentials confirms that the stored hash matches, and
        // produces the AuthResponse with a fresh token.
        return getTokenAndUserProfileWithCredentialUseCase(RespectPasswordCredential(username, request.password))
    }
}
