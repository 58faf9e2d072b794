/*
 * Room entities for a school: people, password hashes, sign-in tokens, invites and role grants.
 * Person and PersonPassword join on the Long derived from the guid, while AuthToken holds the guid
 * string.
 */
package world.respect.datalayer.school.model

import androidx.room.*

enum class PersonRole { ADMIN, TEACHER, STUDENT, PARENT }

@Entity
data class Person(
    @PrimaryKey val uid: Long = 0,
    val guid: String,
    val username: String?,
    val givenName: String,
    val familyName: String,
    val role: PersonRole,
    val parentGuid: String? = null,
)

@Entity
data class PersonPassword(@PrimaryKey val personUid: Long, val passwordHash: String)

@Entity
data class AuthToken(@PrimaryKey val token: String, val personGuid: String, val expires: Long)

@Entity
data class Invite(@PrimaryKey val uid: Long, val code: String, val role: PersonRole)

@Entity
data class SchoolPermissionGrant(
    @PrimaryKey val uid: Long, val role: PersonRole, val permissions: Long, val lastModified: Long,
)
