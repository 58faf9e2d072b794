/*
 * Permissions are bit masks: each flag is one bit, and a grant's permissions value is the OR of
 * the flags it allows.
 */
package world.respect.datalayer.school.domain

interface CheckPersonPermissionUseCase {
    suspend operator fun invoke(permission: Long): Boolean

    companion object {
        const val PERSON_READ = 1L
        const val PERSON_WRITE = 2L
    }
}

interface GetPermissionLastModifiedUseCase { suspend operator fun invoke(): Long }
