/*
 * App-database side of the school directory: directory rows, per-school config rows holding the
 * database location, and the DAO and data source that add a server-managed school.
 */
package world.respect.datalayer.db.schooldirectory

import androidx.room.*
import world.respect.datalayer.db.*
import world.respect.datalayer.respect.model.*
import world.respect.datalayer.schooldirectory.*
import world.respect.libxxhash.*

@Entity
data class SchoolDirectoryEntity(
    @PrimaryKey(autoGenerate = true) val uid: Long = 0, val url: String, val serverManaged: Boolean,
)

@Entity
data class SchoolConfigEntity(@PrimaryKey val uid: Long, val schoolUrl: String, val dbUrl: String)

@Dao
interface SchoolDirectoryDao {
    // Reads the row that AddServerManagedDirectoryCallback inserts when the app database is
    // created.
    @Query("SELECT uid FROM SchoolDirectoryEntity WHERE serverManaged")
    suspend fun findServerManagedDirectoryUid(): Long

    @Insert
    suspend fun insertEntry(entry: SchoolDirectoryEntry)

    @Insert
    suspend fun insertConfig(config: SchoolConfigEntity)

    @Query("SELECT * FROM SchoolDirectoryEntry WHERE uid = :uid")
    suspend fun findEntryByUid(uid: Long): SchoolDirectoryEntry?

    @Query("SELECT * FROM SchoolConfigEntity WHERE uid = :uid")
    suspend fun findConfigByUid(uid: Long): SchoolConfigEntity?
}

class SchoolDirectoryDataSourceDb(
    val respectAppDatabase: RespectAppDatabase,
    val xxStringHasher: XXStringHasher,
) : SchoolDirectoryDataSourceLocal {
    override suspend fun addServerManagedSchool(school: SchoolDirectoryEntry, dbUrl: String) {
        val dao = respectAppDatabase.schoolDirectoryDao()
        // The entry and its config share this uid, so both can be found from the URL alone. Adding
        // the same URL twice fails, because @Insert aborts on a primary-key clash.
        val uid = xxStringHasher.hash(school.schoolUrl)
        // The caller's uid and directoryUid are replaced: uid by the URL hash, and directoryUid by
        // the server-managed directory.
        dao.insertEntry(school.copy(uid = uid, directoryUid = dao.findServerManagedDirectoryUid()))
        dao.insertConfig(SchoolConfigEntity(uid, school.schoolUrl, dbUrl))
    }
}
