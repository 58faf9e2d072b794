/*
 * Contracts for app-wide and per-school data access, each with a Local variant for the database
 * side; UidNumberMapper turns a string id into the Long key that rows are stored under.
 */
package world.respect.datalayer

import world.respect.datalayer.school.model.*
import world.respect.datalayer.schooldirectory.*

interface UidNumberMapper { operator fun invoke(uid: String): Long }

interface RespectAppDataSource { val schoolDirectoryEntryDataSource: SchoolDirectoryEntryDataSource }

interface RespectAppDataSourceLocal : RespectAppDataSource {
    val schoolDirectoryDataSource: SchoolDirectoryDataSourceLocal
}

interface SchoolDataSource { suspend fun storePersons(persons: List<Person>) }

interface SchoolDataSourceLocal : SchoolDataSource
