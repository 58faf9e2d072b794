/*
 * Room-backed permission logic: default grants are stored per role, and both the check and the
 * last-modified lookup find the principal's grant through that person's role.
 */
package world.respect.datalayer.db.school.domain

import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.datalayer.school.domain.*
import world.respect.datalayer.school.model.*
import world.respect.datalayer.school.model.PersonRole.*

class AddDefaultSchoolPermissionGrantsUseCase(val db: RespectSchoolDatabase, val uidNumberMapper: UidNumberMapper) {
    suspend operator fun invoke() {
        val now = System.currentTimeMillis()
        // Masks combine the flags of CheckPersonPermissionUseCase: 3 is PERSON_READ plus
        // PERSON_WRITE, 1 is read only, 0 is none. Each grant's key is the hash of its role name,
        // so a rerun replaces the four rows.
        db.schoolDao().upsertGrants(
            mapOf(ADMIN to 3L, TEACHER to 3L, PARENT to 1L, STUDENT to 0L).map { (role, permissions) ->
                SchoolPermissionGrant(uidNumberMapper(role.name), role, permissions, lastModified = now)
            }
        )
    }
}

class CheckPersonPermissionUseCaseDbImpl(
    val accountPrincipalId: String,
    val db: RespectSchoolDatabase,
    val uidNumberMapper: UidNumberMapper,
) : CheckPersonPermissionUseCase {
    override suspend fun invoke(permission: Long): Boolean {
        val grant = db.schoolDao().findGrantForPerson(uidNumberMapper(accountPrincipalId))
        // Every requested bit must be set. With the PARENT mask 1, PERSON_READ gives 1 and 1 == 1,
        // but PERSON_WRITE gives 1 and 2 == 0. No grant counts as mask 0.
        return ((grant?.permissions ?: 0) and permission) == permission
    }
}

class GetPermissionLastModifiedUseCaseDbImpl(
    val db: RespectSchoolDatabase,
    val uidNumberMapper: UidNumberMapper,
    val accountPrincipalId: String,
) : GetPermissionLastModifiedUseCase {
    /**
     * Returns 0 when the principal has no grant.
     */
    override suspend fun invoke() =
        db.schoolDao().findGrantForPerson(uidNumberMapper(accountPrincipalId))?.lastModified ?: 0
}
