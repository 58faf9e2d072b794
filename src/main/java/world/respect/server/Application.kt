/*
 * Server entry point and helpers. Ktor calls module, which starts Koin from the application config
 * and opens the app database. The helpers read config values, find a school's config row by URL
 * hash, and create per-account Koin scopes linked to a school scope.
 */
package world.respect.server

import androidx.room.*
import io.ktor.server.application.*
import io.ktor.server.cio.*
import io.ktor.server.config.*
import java.io.*
import kotlinx.coroutines.*
import org.koin.core.context.*
import org.koin.core.scope.*
import world.respect.datalayer.db.*
import world.respect.datalayer.school.model.*
import world.respect.libxxhash.*
import world.respect.shared.domain.account.*
import world.respect.shared.util.di.*

fun main(args: Array<String>) = EngineMain.main(args)

fun Application.module() {
    val koin = startKoin { modules(serverKoinModule(environment.config)) }.koin
    // Room opens the database lazily: this creates it now.
    runBlocking { koin.get<RespectAppDatabase>().useReaderConnection { } }
}

class SchoolConfig(val directoryUrl: String) {
    companion object {
        fun fromConfig(config: ApplicationConfig) =
            SchoolConfig(config.property("respect.school.directoryUrl").getString())
    }
}

/**
 * Resolves respect.dataDir to an absolute path, creating it and any missing parents.
 */
fun ApplicationConfig.absoluteDataDir(): File =
    File(property("respect.dataDir").getString()).absoluteFile.also { it.mkdirs() }

suspend fun loadSchoolConfigEntity(appDb: RespectAppDatabase, schoolUrl: String, xxStringHasher: XXStringHasher) =
    appDb.schoolDirectoryDao().findConfigByUid(xxStringHasher.hash(schoolUrl))

class ServerAccountScopeManager(val schoolUrl: String, val scope: Scope) {
    fun getOrCreateAccountScope(person: Person): Scope {
        // The id is principal@schoolUrl, so a person keeps one scope per school, which later calls
        // reuse. Linking gives the account scope access to the school scope's definitions.
        val id = RespectAccountScopeId(schoolUrl, person.guid).toString()
        return scope.getKoin().getScopeOrNull(id)
            ?: scope.getKoin().createScope<RespectAccount>(id).also { it.linkTo(scope) }
    }
}
