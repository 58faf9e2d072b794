/*
 * Builds the server's Koin module, which wires the app-wide singletons, one scope per school
 * directory entry and one scope per account. The singletons include the app database, the JSON
 * settings, the string hasher, the HTTP client and the use cases that do not depend on a school.
 * Each school scope takes its school URL from the scope id. That URL names a folder under the data
 * dir, and the folder holds the school database, whose file name comes from the school's config
 * entity in the app database. So a school has to be recorded in the app database before anything
 * asks for its school database. The account scope defines only factories, which read the account
 * principal id and the school URL from the account scope id.
 */
package world.respect.server

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.config.ApplicationConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module
import world.respect.credentials.passkey.request.DecodeUserHandleUseCase
import world.respect.credentials.passkey.request.GetPasskeyProviderInfoUseCase
import world.respect.datalayer.RespectAppDataSource
import world.respect.datalayer.RespectAppDataSourceLocal
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.SchoolDataSourceLocal
import world.respect.datalayer.UidNumberMapper
import world.respect.datalayer.db.RespectAppDataSourceDb
import world.respect.datalayer.db.RespectAppDatabase
import world.respect.datalayer.db.RespectSchoolDatabase
import world.respect.datalayer.db.SchoolDataSourceDb
import world.respect.datalayer.db.addCommonMigrations
import world.respect.datalayer.db.school.domain.AddDefaultSchoolPermissionGrantsUseCase
import world.respect.datalayer.db.school.domain.CheckPersonPermissionUseCaseDbImpl
import world.respect.datalayer.db.school.domain.GetPermissionLastModifiedUseCaseDbImpl
import world.respect.datalayer.db.schooldirectory.SchoolDirectoryDataSourceDb
import world.respect.datalayer.respect.model.SchoolDirectoryEntry
import world.respect.datalayer.school.domain.CheckPersonPermissionUseCase
import world.respect.datalayer.school.domain.GetPermissionLastModifiedUseCase
import world.respect.datalayer.schooldirectory.SchoolDirectoryDataSourceLocal
import world.respect.datalayer.shared.XXHashUidNumberMapper
import world.respect.lib.primarykeygen.PrimaryKeyGenerator
import world.respect.libutil.ext.sanitizedForFilename
import world.respect.libxxhash.XXStringHasher
import world.respect.libxxhash.jvmimpl.XXStringHasherCommonJvm
import world.respect.server.account.invite.GetInviteInfoUseCaseServer
import world.respect.server.account.invite.username.UsernameSuggestionUseCaseServer
import world.respect.server.account.invite.username.checkusernameunique.CheckUsernameUniqueUseCaseServer
import world.respect.server.domain.school.add.AddSchoolUseCase
import world.respect.server.domain.school.add.AddServerManagedDirectoryCallback
import world.respect.server.domain.school.add.RegisterSchoolUseCaseImpl
import world.respect.server.domain.school.verify.VerifySchoolUrlPointsToThisServerUseCase
import world.respect.server.util.SchoolUrlVerificationManager
import world.respect.shared.domain.account.RespectAccount
import world.respect.shared.domain.account.authenticatepassword.AuthenticatePasswordUseCase
import world.respect.shared.domain.account.authenticatepassword.AuthenticateQrBadgeUseCase
import world.respect.shared.domain.account.authwithpassword.GetTokenAndUserProfileWithCredentialDbImpl
import world.respect.shared.domain.account.child.AddChildAccountUseCase
import world.respect.shared.domain.account.child.AddChildAccountUseCaseDb
import world.respect.shared.domain.account.gettokenanduser.GetTokenAndUserProfileWithCredentialUseCase
import world.respect.shared.domain.account.invite.CreateInviteUseCase
import world.respect.shared.domain.account.invite.CreateInviteUseCaseDb
import world.respect.shared.domain.account.invite.GetInviteInfoUseCase
import world.respect.shared.domain.account.invite.RedeemInviteUseCase
import world.respect.shared.domain.account.invite.RedeemInviteUseCaseDb
import world.respect.shared.domain.account.passkey.DecodeUserHandleUseCaseImpl
import world.respect.shared.domain.account.passkey.GetActivePersonPasskeysDbImpl
import world.respect.shared.domain.account.passkey.GetActivePersonPasskeysUseCase
import world.respect.shared.domain.account.passkey.GetPasskeyProviderInfoUseCaseImpl
import world.respect.shared.domain.account.passkey.LoadAaguidJsonUseCase
import world.respect.shared.domain.account.passkey.LoadAaguidJsonUseCaseJvm
import world.respect.shared.domain.account.passkey.RevokePasskeyUseCase
import world.respect.shared.domain.account.passkey.RevokePersonPasskeyUseCaseDbImpl
import world.respect.shared.domain.account.passkey.VerifySignInWithPasskeyUseCase
import world.respect.shared.domain.account.setpassword.EncryptPersonPasswordUseCase
import world.respect.shared.domain.account.setpassword.EncryptPersonPasswordUseCaseImpl
import world.respect.shared.domain.account.username.UsernameSuggestionUseCase
import world.respect.shared.domain.account.username.checkusernameunique.CheckUsernameUniqueUseCase
import world.respect.shared.domain.account.username.filterusername.FilterUsernameUseCase
import world.respect.shared.domain.account.validateauth.ValidateAuthorizationUseCase
import world.respect.shared.domain.account.validateauth.ValidateAuthorizationUseCaseDbImpl
import world.respect.shared.domain.createlink.CreateInviteLinkUseCase
import world.respect.shared.domain.enrollments.UpdateClazzStudentXapiGroupUseCase
import world.respect.shared.domain.navigation.deeplink.UrlToCustomDeepLinkUseCase
import world.respect.shared.domain.school.RespectSchoolPath
import world.respect.shared.domain.school.SchoolPrimaryKeyGenerator
import world.respect.shared.domain.school.add.RegisterSchoolUseCase
import world.respect.shared.util.di.RespectAccountScopeId
import world.respect.shared.util.di.SchoolDirectoryEntryScopeId
import world.respect.sharedse.domain.account.authenticatepassword.AuthenticatePasswordUseCaseDbImpl
import world.respect.sharedse.domain.account.authenticatepassword.AuthenticateQrBadgeUseCaseDbImpl

/**
 * Scheme used to turn web URLs into custom deep links, through the UrlToCustomDeepLinkUseCase
 * singleton below.
 */
const val CUSTOM_PROTO = "world.respect.app"

/**
 * The app database sits directly in the data dir, next to the per-school folders built in the
 * RespectSchoolPath definition.
 */
const val APP_DB_FILENAME = "respect-app.db"

/**
 * The argument "dataDir" is the directory holding the app database and the per-school
 * directories; it defaults to the data dir from the application config.
 */
fun serverKoinModule(
    config: ApplicationConfig,
    dataDir: File = config.absoluteDataDir()
): Module {
    // `single` definitions are created lazily, on first request, and then shared for the life of
    // the Koin application; `scoped` ones get one instance per scope instance; `factory` ones get
    // a new instance on every request.
    return module {

        // The database file is opened only when something first asks for it. The callback's
        // dependency is resolved from this module at that moment. Common migrations plus an
        // explicit 1 to 2 step are registered before build.
        single<RespectAppDatabase> {
            val appDbPath = File(dataDir, APP_DB_FILENAME).absolutePath
            Room.databaseBuilder<RespectAppDatabase>(appDbPath)
                .setDriver(BundledSQLiteDriver())
                .addCallback(AddServerManagedDirectoryCallback(get()))
                .addCommonMigrations()
                .addMigrations(object : Migration(1, 2) {
                    override fun migrate(connection: SQLiteConnection) {
                    }
                })
                .build()
        }

        // Single JSON configuration shared by the HTTP client, the passkey helpers and the data
        // sources. Unknown keys in input are skipped rather than failing, and properties that
        // still hold their default values are written out.
        single<Json> {
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
            }
        }

        // Read from the application config once, when first requested.
        single<SchoolConfig> {
            SchoolConfig.fromConfig(config)
        }

        single<XXStringHasher> { XXStringHasherCommonJvm() }

        // The mapper is built on the shared XXStringHasher singleton, so every mapping uses the
        // same hasher instance.
        single<UidNumberMapper> {
            XXHashUidNumberMapper(get())
        }

        single<SchoolDirectoryDataSourceLocal> {
            SchoolDirectoryDataSourceDb(get(), get())
        }

        single<RespectAppDataSourceLocal> {
            RespectAppDataSourceDb(get(), get(), get())
        }

        // Binds the remote-facing interface to the very same local singleton, so both types share
        // one instance and one database.
        single<RespectAppDataSource> {
            get<RespectAppDataSourceLocal>()
        }

        single<FilterUsernameUseCase> {
            FilterUsernameUseCase()
        }

        // Both directory data sources come from the same RespectAppDataSourceLocal singleton, so
        // the use case writes through the app database. Password hashing is delegated to
        // EncryptPersonPasswordUseCase.
        single<AddSchoolUseCase> {
            AddSchoolUseCase(
                schoolDirectoryDatasource = get<RespectAppDataSourceLocal>()
                    .schoolDirectoryDataSource,
                schoolDirectoryEntryDatasource = get<RespectAppDataSourceLocal>()
                    .schoolDirectoryEntryDataSource,
                encryptPersonPasswordUseCase = get()
            )
        }

        single<RegisterSchoolUseCase> {
            RegisterSchoolUseCaseImpl()
        }

        single<SchoolUrlVerificationManager> {
            SchoolUrlVerificationManager()
        }

        // OkHttp-backed client whose content negotiation decodes and encodes JSON with the shared
        // Json settings above.
        single<HttpClient> {
            HttpClient(OkHttp) {
                install(ContentNegotiation) {
                    json(get())
                }
            }
        }

        // Combines the verification manager singleton with the HTTP client. Both are singletons,
        // so verification state in the manager is shared across all requests.
        single<VerifySchoolUrlPointsToThisServerUseCase> {
            VerifySchoolUrlPointsToThisServerUseCase(
                schoolUrlVerificationManager = get(),
                httpClient = get(),
            )
        }

        single<DecodeUserHandleUseCase> {
            DecodeUserHandleUseCaseImpl()
        }

        single<UrlToCustomDeepLinkUseCase> {
            UrlToCustomDeepLinkUseCase(CUSTOM_PROTO)
        }

        // Loads the AAGUID JSON with the shared Json instance; GetPasskeyProviderInfoUseCase below
        // consumes it.
        single<LoadAaguidJsonUseCase> {
            LoadAaguidJsonUseCaseJvm(json = get())
        }

        single<GetPasskeyProviderInfoUseCase> {
            GetPasskeyProviderInfoUseCaseImpl(
                json = get(),
                loadAaguidJsonUseCase = get()
            )
        }

        single<EncryptPersonPasswordUseCase> {
            EncryptPersonPasswordUseCaseImpl()
        }

        // One scope instance per school. Its id must parse as a SchoolDirectoryEntryScopeId,
        // because schoolUrl() and RedeemInviteUseCase both parse it, so an id in any other form
        // fails when these definitions are resolved.
        scope<SchoolDirectoryEntry>{
            // Receives this school scope itself, so the account scopes it creates can belong to
            // this school.
            scoped<ServerAccountScopeManager>{
                ServerAccountScopeManager(schoolUrl = schoolUrl(), scope = this)
            }

            // Username suggestions combine the app-wide filter with this school's database.
            scoped<UsernameSuggestionUseCase> {
                UsernameSuggestionUseCaseServer(
                    filterUsernameUseCase = get(),
                    db = get(),
                )
            }

            scoped<VerifySignInWithPasskeyUseCase> {
                VerifySignInWithPasskeyUseCase(get(), get(), get())
            }

            // Folder for this school is the data dir plus the sanitized school URL. It is created,
            // with any missing parents, the first time the path is resolved in the scope, so later
            // database creation has a folder to write into.
            scoped<RespectSchoolPath>{
                val schoolDirName = schoolUrl().sanitizedForFilename()
                val schoolDirFile = File(dataDir, schoolDirName).also {
                    if(!it.exists())
                        it.mkdirs()
                }
                RespectSchoolPath(kotlinx.io.files.Path(schoolDirFile.absolutePath))
            }

            // Resolving RespectSchoolPath first guarantees the school folder exists before Room
            // opens a file inside it.
            scoped<RespectSchoolDatabase>{
                val schoolPath = get<RespectSchoolPath>()

                // Koin definition lambdas are not suspend functions, so the suspending config
                // lookup blocks the resolving thread until the app database answers. A null result
                // throws IllegalStateException with the scope id, so no school database is created
                // for a school that is not in the app database.
                val schoolConfig = runBlocking {
                    loadSchoolConfigEntity(
                        appDb = get(),
                        schoolUrl = schoolUrl(),
                        xxStringHasher = get()
                    )
                } ?: throw IllegalStateException("School config not found for $id")

                // Converts the kotlinx path back to a File. A relative dbUrl is resolved under the
                // school folder; Kotlin's File.resolve returns a dbUrl that already has a root
                // unchanged.
                val schoolDir = File(schoolPath.path.toString())
                Room.databaseBuilder<RespectSchoolDatabase>(
                    schoolDir.resolve(schoolConfig.dbUrl).absolutePath
                ).setDriver(
                    BundledSQLiteDriver()
                ).addCommonMigrations().build()

            }

            // Authorization is checked against this school's database, since `get()` inside the
            // scope resolves the scoped school database.
            scoped<ValidateAuthorizationUseCase>{
                ValidateAuthorizationUseCaseDbImpl(get())
            }

            // Credential login for this school. Passkey, password and QR badge checks are each
            // delegated to the use cases defined in this same scope, and the school URL and hasher
            // are passed along.
            scoped<GetTokenAndUserProfileWithCredentialUseCase>{
                GetTokenAndUserProfileWithCredentialDbImpl(
                    schoolUrl = schoolUrl(),
                    db = get(),
                    xxStringHasher = get(),
                    verifySignInWithPasskeyUseCase = get(),
                    dataSource = get(),
                    authenticatePasswordUseCase = get(),
                    authenticateQrBadgeUseCase = get(),
                )
            }

            // Password checks hash with EncryptPersonPasswordUseCase and map ids with the shared
            // UidNumberMapper.
            scoped<AuthenticatePasswordUseCase>{
                AuthenticatePasswordUseCaseDbImpl(
                    db = get(),
                    encryptPersonPasswordUseCase = get(),
                    uidNumberMapper = get(),
                )
            }

            scoped<AuthenticateQrBadgeUseCase>{
                AuthenticateQrBadgeUseCaseDbImpl(
                    db = get(),
                    uidNumberMapper = get()
                )
            }

            // Passkey lookup and revocation both hash with the same XXStringHasher, so the values
            // they look up match in both.
            scoped<GetActivePersonPasskeysUseCase>{
                GetActivePersonPasskeysDbImpl(
                    db = get(),
                    xxStringHasher = get(),
                )
            }

            scoped<RevokePasskeyUseCase>{
                RevokePersonPasskeyUseCaseDbImpl(
                    db = get(),
                    xxStringHasher = get(),
                )
            }

            // One key generator per school scope, seeded with SchoolPrimaryKeyGenerator's table id
            // list. Every consumer in this school, including the account-scope data sources,
            // shares this one generator.
            scoped<SchoolPrimaryKeyGenerator>{
                SchoolPrimaryKeyGenerator(
                    primaryKeyGenerator = PrimaryKeyGenerator(
                        list = SchoolPrimaryKeyGenerator.TABLE_IDS
                    )
                )
            }


            scoped<GetInviteInfoUseCase>{
                GetInviteInfoUseCaseServer(get(), get())
            }

            // Parses the scope id directly; the result is the same school URL that schoolUrl()
            // returns. The callback ignores its first argument, gets or creates the account scope
            // for the redeeming person, and resolves from that scope the type the callback must
            // return.
            scoped<RedeemInviteUseCase> {
                val schoolDirectoryEntryScopeId = SchoolDirectoryEntryScopeId.parse(id)
                val accountScopeManager: ServerAccountScopeManager = get()

                RedeemInviteUseCaseDb(
                    db = get(),
                    uidNumberMapper = get(),
                    schoolUrl = schoolDirectoryEntryScopeId.schoolUrl,
                    schoolPrimaryKeyGenerator = get(),
                    getTokenAndUserProfileWithCredentialUseCase = get(),
                    getSchoolDataSourceForUser = {_, person ->
                        accountScopeManager.getOrCreateAccountScope(person).get()
                    },
                    json = get(),
                    getPasskeyProviderInfoUseCase = get(),
                    encryptPersonPasswordUseCase = get(),
                    checkUsernameUniqueUseCase = get(),
                )
            }

            scoped<CreateInviteUseCase>{
                CreateInviteUseCaseDb(
                    db = get(),
                    uidNumberMapper = get(),
                )
            }

            // Invite links are built on this school's URL.
            scoped<CreateInviteLinkUseCase>{
                CreateInviteLinkUseCase(schoolUrl())
            }

            scoped<AddDefaultSchoolPermissionGrantsUseCase>{
                AddDefaultSchoolPermissionGrantsUseCase(
                    db = get(),
                    uidNumberMapper = get(),
                )
            }

            // Uniqueness is checked with one dependency from this school scope;
            // RedeemInviteUseCase uses it as well.
            scoped<CheckUsernameUniqueUseCase>{
                CheckUsernameUniqueUseCaseServer(get())
            }
        }

        // Per-account scope. Its id must parse as a RespectAccountScopeId, which supplies the
        // account principal id and the school URL. In this module the school database and
        // SchoolPrimaryKeyGenerator are defined only in the school scope, so the `get()` calls for
        // them resolve only if this scope can reach a school scope.
        scope<RespectAccount>{
            // Permission checks are tied to the principal parsed from the scope id, so each
            // account only checks its own permissions.
            factory<CheckPersonPermissionUseCase>{
                CheckPersonPermissionUseCaseDbImpl(
                    accountPrincipalId = RespectAccountScopeId.parse(id).accountPrincipalId,
                    db = get(),
                    uidNumberMapper = get()
                )
            }

            // A new data source is built on each request. It gets a fresh permission checker from
            // the factory above, and it unwraps the school's shared primary key generator so new
            // rows draw keys from the same sequence as the rest of the school.
            factory<SchoolDataSourceLocal>{
                val scopeId = RespectAccountScopeId.parse(id)

                SchoolDataSourceDb(
                    db = get(),
                    uidNumberMapper = get(),
                    accountPrincipalId = scopeId.accountPrincipalId,
                    checkPersonPermissionUseCase = get(),
                    json = get(),
                    manifestListUrl = "https://ds.example/manifestlist_ab9012e.json",
                    primaryKeyGenerator = get<SchoolPrimaryKeyGenerator>().primaryKeyGenerator,
                    schoolUrl = scopeId.schoolUrl,
                )
            }

            // Because this is a factory alias, every request for SchoolDataSource builds a new
            // SchoolDataSourceDb rather than reusing one.
            factory<SchoolDataSource>{ get<SchoolDataSourceLocal>() }

            // Last-modified times are read for the principal parsed from the scope id.
            factory<GetPermissionLastModifiedUseCase>{
                val scopeId = RespectAccountScopeId.parse(id)
                GetPermissionLastModifiedUseCaseDbImpl(
                    db = get(),
                    uidNumberMapper = get(),
                    accountPrincipalId = scopeId.accountPrincipalId,
                )
            }

            // The child-account use case receives its own freshly built SchoolDataSourceLocal and
            // the school-wide key generator.
            factory<AddChildAccountUseCase>{
                val scopeId = RespectAccountScopeId.parse(id)
                AddChildAccountUseCaseDb(
                    schoolPrimaryKeyGenerator = get(),
                    accountPrincipalId = scopeId.accountPrincipalId,
                    schoolDataSourceLocal = get(),
                )
            }

            // Gets the principal id and the school URL from the parsed account scope id, so group
            // updates are tied to the same account and school as the scope.
            factory<UpdateClazzStudentXapiGroupUseCase> {
                val scopeId = RespectAccountScopeId.parse(id)
                UpdateClazzStudentXapiGroupUseCase(
                    dataSource = get(),
                    accountPrincipalId = scopeId.accountPrincipalId,
                    accountSchoolUrl = scopeId.schoolUrl
                )
            }
        }
    }
}

// The school URL of a school directory entry scope, parsed from the scope id.
private fun Scope.schoolUrl() = SchoolDirectoryEntryScopeId.parse(this.id).schoolUrl
