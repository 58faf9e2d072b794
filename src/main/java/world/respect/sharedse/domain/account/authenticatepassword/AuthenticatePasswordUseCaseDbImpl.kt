/*
 * Checks a username and password against the school database and returns the person's guid.
 */
package world.respect.sharedse.domain.account.authenticatepassword

import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.shared.domain.account.authenticatepassword.*
import world.respect.shared.domain.account.gettokenanduser.*
import world.respect.shared.domain.account.setpassword.*

class AuthenticatePasswordUseCaseDbImpl(
    val db: RespectSchoolDatabase,
    val encryptPersonPasswordUseCase: EncryptPersonPasswordUseCase,
    val uidNumberMapper: UidNumberMapper,
) : AuthenticatePasswordUseCase {
    override suspend fun invoke(credential: RespectPasswordCredential): String {
        val person = db.schoolDao().findPersonByUsername(credential.username)
        // An unknown username and a wrong password throw the same IllegalArgumentException. The
        // stored hash is read by the guid's mapped Long and compared with the offered password
        // hashed under the guid.
        require(
            person != null && db.schoolDao().findPasswordHash(uidNumberMapper(person.guid)) ==
                encryptPersonPasswordUseCase(credential.password, salt = person.guid)
        ) { "Wrong username or password" }
        return person.guid
    }
}

class AuthenticateQrBadgeUseCaseDbImpl(db: RespectSchoolDatabase, uidNumberMapper: UidNumberMapper) :
    AuthenticateQrBadgeUseCase
