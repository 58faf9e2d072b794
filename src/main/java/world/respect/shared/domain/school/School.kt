/*
 * Table ids for the school's PrimaryKeyGenerator, with PERSON as the only one; RespectSchoolPath
 * wraps a file-system path.
 */
package world.respect.shared.domain.school

import kotlinx.io.files.*
import world.respect.lib.primarykeygen.*

class SchoolPrimaryKeyGenerator(val primaryKeyGenerator: PrimaryKeyGenerator) {
    companion object {
        const val PERSON = 1
        val TABLE_IDS = listOf(PERSON)
    }
}

data class RespectSchoolPath(val path: Path)
