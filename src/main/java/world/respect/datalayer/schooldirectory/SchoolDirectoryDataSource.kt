/*
 * Directory contracts: one adds a server-managed school with its database location, and the other
 * finds an entry by URL, giving null when the URL is unlisted.
 */
package world.respect.datalayer.schooldirectory

import world.respect.datalayer.respect.model.*

interface SchoolDirectoryDataSourceLocal {
    suspend fun addServerManagedSchool(school: SchoolDirectoryEntry, dbUrl: String)
}

interface SchoolDirectoryEntryDataSource {
    suspend fun getSchoolDirectoryEntryByUrl(url: String): SchoolDirectoryEntry?
}
