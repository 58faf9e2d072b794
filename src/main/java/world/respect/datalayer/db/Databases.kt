/*
 * Two Room databases: an app database for the school directory and school configs, and a school
 * database for people, credentials, invites and permission grants. The classes here adapt them to
 * the data source interfaces. Directory entries are found by hashing the school URL. Person writes
 * go through a per-person permission check before any row is stored.
 */
package world.respect.datalayer.db

import androidx.room.*
import kotlinx.serialization.json.*
import world.respect.datalayer.*
import world.respect.datalayer.db.school.*
import world.respect.datalayer.db.schooldirectory.*
import world.respect.datalayer.respect.model.*
import world.respect.datalayer.school.domain.*
import world.respect.datalayer.school.model.*
import world.respect.datalayer.schooldirectory.*
import world.respect.lib.primarykeygen.*
import world.respect.libxxhash.*

@Database(
    entities = [SchoolDirectoryEntity::class, SchoolDirectoryEntry::class, SchoolConfigEntity::class],
    version = 2, exportSchema = false,
)
abstract class RespectAppDatabase : RoomDatabase() {
    abstract fun schoolDirectoryDao(): SchoolDirectoryDao
}

@Database(
    entities = [Person::class, PersonPassword::class, AuthToken::class, Invite::class, SchoolPermissionGrant::class],
    version = 1, exportSchema = false,
)
abstract class RespectSchoolDatabase : RoomDatabase() {
    abstract fun schoolDao(): SchoolDao
}

// No schema change is shared by both databases yet.
fun <T : RoomDatabase> RoomDatabase.Builder<T>.addCommonMigrations() = this

class RespectAppDataSourceDb(
    respectAppDatabase: RespectAppDatabase,
    xxStringHasher: XXStringHasher,
    override val schoolDirectoryDataSource: SchoolDirectoryDataSourceLocal,
) : RespectAppDataSourceLocal {
    /**
     * Only finds entries stored under xxStringHasher.hash of their URL, which is how
     * SchoolDirectoryDataSourceDb.addServerManagedSchool keys them.
     */
    override val schoolDirectoryEntryDataSource = object : SchoolDirectoryEntryDataSource {
        override suspend fun getSchoolDirectoryEntryByUrl(url: String) =
            respectAppDatabase.schoolDirectoryDao().findEntryByUid(xxStringHasher.hash(url))
    }
}

class SchoolDataSourceDb(
    val db: RespectSchoolDatabase,
    val uidNumberMapper: UidNumberMapper,
    val accountPrincipalId: String,
    val checkPersonPermissionUseCase: CheckPersonPermissionUseCase,
    json: Json,
    manifestListUrl: String,
    primaryKeyGenerator: PrimaryKeyGenerator,
    schoolUrl: String,
) : SchoolDataSourceLocal {
    override suspend fun storePersons(persons: List<Person>) {
        // Every person is checked before anything is written, so one refused person throws
        // IllegalStateException and none of the batch is stored. A person passes if it is the
        // principal or the principal's child; only when both tests fail is the permission query
        // run.
        persons.forEach {
            check(
                it.guid == accountPrincipalId || it.parentGuid == accountPrincipalId ||
                    checkPersonPermissionUseCase(CheckPersonPermissionUseCase.PERSON_WRITE)
            ) { "No permission to write ${it.guid}" }
        }
        // The uid is always recomputed from guid, overwriting any uid the caller set, so rows are
        // later found with uidNumberMapper(guid).
        db.schoolDao().upsertPersons(persons.map { it.copy(uid = uidNumberMapper(it.guid)) })
    }
}
