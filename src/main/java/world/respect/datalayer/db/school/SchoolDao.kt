/*
 * Room queries for the school database. Person-linked keys are the Long that UidNumberMapper
 * derives from a guid; AuthToken instead stores the guid text.
 */
package world.respect.datalayer.db.school

import androidx.room.*
import world.respect.datalayer.school.model.*

@Dao
interface SchoolDao {
    @Upsert
    suspend fun upsertPersons(persons: List<Person>)

    @Query("SELECT * FROM Person WHERE uid = :uid")
    suspend fun findPersonByUid(uid: Long): Person?

    @Query("SELECT * FROM Person WHERE username = :username")
    suspend fun findPersonByUsername(username: String): Person?

    @Upsert
    suspend fun upsertPassword(password: PersonPassword)

    @Query("SELECT passwordHash FROM PersonPassword WHERE personUid = :personUid")
    suspend fun findPasswordHash(personUid: Long): String?

    @Insert
    suspend fun insertToken(token: AuthToken)

    // Matches only tokens whose expires is strictly after the given now, so a token with expires 1
    // never validates.
    @Query("SELECT personGuid FROM AuthToken WHERE token = :token AND expires > :now")
    suspend fun findPersonGuidByToken(token: String, now: Long): String?

    @Insert
    suspend fun insertInvite(invite: Invite)

    @Query("SELECT * FROM Invite WHERE uid = :uid")
    suspend fun findInviteByUid(uid: Long): Invite?

    @Upsert
    suspend fun upsertGrants(grants: List<SchoolPermissionGrant>)

    // Joins on role, so a grant covers everyone holding that role; with no matching person or
    // grant the result is null.
    @Query(
        "SELECT SchoolPermissionGrant.* FROM SchoolPermissionGrant JOIN Person " +
            "ON Person.role = SchoolPermissionGrant.role WHERE Person.uid = :personUid"
    )
    suspend fun findGrantForPerson(personUid: Long): SchoolPermissionGrant?
}
