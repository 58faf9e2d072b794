/*
 * End-to-end tests that start Koin with the server module over a temporary data directory, add one
 * school with an admin "pw" before each test, and exercise the resolved services. Each test
 * instance starts Koin in its initializer, and stop() ends it afterwards, because startKoin fails
 * while another Koin app is running.
 */
package world.respect.server

import io.ktor.server.config.*
import kotlin.io.path.*
import kotlin.test.*
import kotlinx.coroutines.*
import org.koin.core.context.*
import world.respect.datalayer.*
import world.respect.datalayer.db.*
import world.respect.datalayer.respect.model.*
import world.respect.datalayer.school.domain.*
import world.respect.datalayer.school.model.PersonRole.*
import world.respect.lib.primarykeygen.*
import world.respect.server.domain.school.add.*
import world.respect.shared.domain.account.child.*
import world.respect.shared.domain.account.gettokenanduser.*
import world.respect.shared.domain.account.invite.*
import world.respect.shared.domain.account.username.*
import world.respect.shared.domain.account.validateauth.*
import world.respect.shared.domain.createlink.*
import world.respect.shared.domain.navigation.deeplink.*
import world.respect.shared.util.di.*

class ServerTest {
    val dataDir = createTempDirectory().toFile()
    val koin = startKoin {
        modules(serverKoinModule(MapApplicationConfig("respect.school.directoryUrl" to "http://localhost/"), dataDir))
    }.koin
    val url = "https://school.example/"
    // Opened before the school exists; AddSchoolUseCase reuses this scope through getOrCreateScope
    // with the same URL id.
    val school = koin.getOrCreateScope<SchoolDirectoryEntry>(SchoolDirectoryEntryScopeId(url).toString())

    @BeforeTest
    fun addSchool() = runBlocking {
        koin.get<AddSchoolUseCase>()(SchoolDirectoryEntry(schoolUrl = url, name = "School"), "school.db", "admin", "pw")
    }

    @AfterTest
    fun stop() = stopKoin()

    private suspend fun redeem(code: String, username: String) =
        school.get<RedeemInviteUseCase>()(RedeemInviteRequest(code, username, "Given", "Family", "pw")).person

    @Test
    fun addsSchool() {
        // The folder name is the school URL run through sanitizedForFilename, and school.db is the
        // dbUrl passed in addSchool.
        assertTrue(dataDir.resolve("https___school.example_/school.db").exists())
        // A second add hits the "School already listed" check.
        assertFailsWith<IllegalStateException> { addSchool() }
        val unknown = koin.getOrCreateScope<SchoolDirectoryEntry>("https://unknown.example/")
        // A scope for an unlisted URL still opens, but resolving its database is expected to fail
        // with an IllegalStateException cause.
        assertIs<IllegalStateException>(assertFails { unknown.get<RespectSchoolDatabase>() }.cause)
    }

    @Test
    fun signsIn() = runBlocking<Unit> {
        val signIn = school.get<GetTokenAndUserProfileWithCredentialUseCase>()
        val (token, person, entry) = signIn(RespectPasswordCredential("admin", "pw"))
        val validate = school.get<ValidateAuthorizationUseCase>()
        // Checks that the token maps back to the admin's guid and that the response carries this
        // school's entry.
        assertEquals(person.guid to url, validate(token.token) to entry?.schoolUrl)
        // expires 1 is long past, so the expires > now filter hides this token.
        school.get<RespectSchoolDatabase>().schoolDao().insertToken(token.copy(token = "expired", expires = 1))
        assertNull(validate("expired"))
        assertFailsWith<IllegalArgumentException> { signIn(RespectPasswordCredential("admin", "wrong")) }
    }

    @Test
    fun redeemsInvites() = runBlocking<Unit> {
        val code = school.get<CreateInviteUseCase>()(TEACHER).code
        val link = koin.get<UrlToCustomDeepLinkUseCase>()(school.get<CreateInviteLinkUseCase>()(code))
        // The invite link's text before the first colon is swapped for the custom scheme.
        assertEquals("world.respect.app://school.example/invite?code=$code", link)
        assertEquals(TEACHER, school.get<GetInviteInfoUseCase>()(code).role)
        assertEquals(TEACHER, redeem(code, "teacher").role)
        // The invite still exists, but "teacher" is now taken, so the uniqueness require throws.
        assertFailsWith<IllegalArgumentException> { redeem(code, "teacher") }
        // Code "0" is expected to match no invite row.
        assertFailsWith<IllegalArgumentException> { redeem("0", "other") }
    }

    @Test
    fun suggestsUsernames() = runBlocking<Unit> {
        // "Ad-Min!" filters to "admin", which the seeded admin holds, so the counter gives
        // "admin1".
        assertEquals("admin1", school.get<UsernameSuggestionUseCase>()("Ad-Min!"))
    }

    @Test
    fun checksPermissionsAndAddsChildren() = runBlocking<Unit> {
        val parent = redeem(school.get<CreateInviteUseCase>()(PARENT).code, "parent")
        val account = school.get<ServerAccountScopeManager>().getOrCreateAccountScope(parent)
        // The PARENT mask 1 allows PERSON_READ (1) but not PERSON_WRITE (2).
        assertEquals(listOf(true, false), listOf(1L, 2L).map { account.get<CheckPersonPermissionUseCase>()(it) })
        assertTrue(account.get<GetPermissionLastModifiedUseCase>()() > 0)
        val child = account.get<AddChildAccountUseCase>()("Child", "Family")
        val uid = koin.get<UidNumberMapper>()(child.guid)
        // Reading by the hashed guid confirms the stored uid came from the guid and that the
        // parent link was kept.
        assertEquals(parent.guid, school.get<RespectSchoolDatabase>().schoolDao().findPersonByUid(uid)?.parentGuid)
        val stranger = listOf(child.copy(guid = "1", parentGuid = null))
        // Guid "1" is neither the parent nor its child, and PARENT lacks PERSON_WRITE, so
        // storePersons throws.
        assertFailsWith<IllegalStateException> { account.get<SchoolDataSourceLocal>().storePersons(stranger) }
    }

    @Test
    fun parsesScopeIdsAndTableIds() {
        assertEquals(RespectAccountScopeId(url, "1"), RespectAccountScopeId.parse("1@$url"))
        // The bare URL has no '@', and the ftp URL fails the http(s) pattern.
        for (id in listOf(url, "1@ftp://school")) {
            assertFailsWith<IllegalArgumentException> { RespectAccountScopeId.parse(id) }
        }
        assertFailsWith<IllegalArgumentException> { PrimaryKeyGenerator(listOf(1)).nextId(2) }
    }
}
