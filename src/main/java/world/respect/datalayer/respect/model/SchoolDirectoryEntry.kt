package world.respect.datalayer.respect.model

import androidx.room.*

@Entity
data class SchoolDirectoryEntry(
    @PrimaryKey val uid: Long = 0, val schoolUrl: String, val name: String, val directoryUid: Long = 0,
)
