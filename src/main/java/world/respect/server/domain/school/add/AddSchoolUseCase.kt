/*
 * Registers a school on this server in order: it lists the school in the app directory, opens the
 * school's Koin scope, seeds the role grants, then creates the first ADMIN with a hashed password.
 * The Room callback inserts the server-managed directory row that listed schools attach to.
 */
package world.respect.server.domain.school.add

import androidx.room.*
import androidx.sqlite.*
import org.koin.core.component.*
import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.datalayer.db.school.domain.*
import world.respect.datalayer.respect.model.*
import world.respect.datalayer.school.model.*
import world.respect.datalayer.schooldirectory.*
import world.respect.server.*
import world.respect.shared.domain.account.setpassword.*
import world.respect.shared.domain.school.*
import world.respect.shared.domain.school.add.*
import world.respect.shared.util.di.*

class AddSchoolUseCase(
    val schoolDirectoryDatasource: SchoolDirectoryDataSourceLocal,
    val schoolDirectoryEntryDatasource: SchoolDirectoryEntryDataSource,
    val encryptPersonPasswordUseCase: EncryptPersonPasswordUseCase,
) : KoinComponent {
    suspend operator fun invoke(
        school: SchoolDirectoryEntry, dbUrl: String, adminUsername: String, adminPassword: String,
    ) {
        val url = school.schoolUrl
        // A URL that is already listed throws IllegalStateException before anything is written.
        check(schoolDirectoryEntryDatasource.getSchoolDirectoryEntryByUrl(url) == null) { "School already listed" }
        schoolDirectoryDatasource.addServerManagedSchool(school, dbUrl)
        val schoolScope = getKoin().getOrCreateScope<SchoolDirectoryEntry>(SchoolDirectoryEntryScopeId(url).toString())
        schoolScope.get<AddDefaultSchoolPermissionGrantsUseCase>()()
        val keyGenerator = schoolScope.get<SchoolPrimaryKeyGenerator>().primaryKeyGenerator
        // The admin's guid is a fresh Person id as text, and its uid is that text's hash, the same
        // derivation SchoolDataSourceDb uses.
        val guid = keyGenerator.nextId(SchoolPrimaryKeyGenerator.PERSON).toString()
        val uid = get<UidNumberMapper>()(guid)
        val dao = schoolScope.get<RespectSchoolDatabase>().schoolDao()
        // Written through the DAO directly, so the storePersons permission check is not applied.
        dao.upsertPersons(listOf(Person(uid, guid, adminUsername, adminUsername, familyName = "", PersonRole.ADMIN)))
        // The guid is the salt, matching how AuthenticatePasswordUseCaseDbImpl hashes an offered
        // password.
        dao.upsertPassword(PersonPassword(uid, encryptPersonPasswordUseCase(adminPassword, guid)))
    }
}

class AddServerManagedDirectoryCallback(val schoolConfig: SchoolConfig) : RoomDatabase.Callback() {
    override fun onCreate(connection: SQLiteConnection) {
        connection.prepare("INSERT INTO SchoolDirectoryEntity (url, serverManaged) VALUES (?, 1)").use {
            it.bindText(1, schoolConfig.directoryUrl)
            it.step()
        }
    }
}

class RegisterSchoolUseCaseImpl : RegisterSchoolUseCase
