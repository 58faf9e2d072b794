/*
 * Creates a child under the principal: a STUDENT with no username whose parentGuid is the
 * principal, saved through the school data source.
 */
package world.respect.shared.domain.account.child

import world.respect.datalayer.*
import world.respect.datalayer.school.model.*
import world.respect.shared.domain.school.*

interface AddChildAccountUseCase { suspend operator fun invoke(givenName: String, familyName: String): Person }

class AddChildAccountUseCaseDb(
    val schoolPrimaryKeyGenerator: SchoolPrimaryKeyGenerator,
    val accountPrincipalId: String,
    val schoolDataSourceLocal: SchoolDataSourceLocal,
) : AddChildAccountUseCase {
    override suspend fun invoke(givenName: String, familyName: String): Person {
        val guid = schoolPrimaryKeyGenerator.primaryKeyGenerator.nextId(SchoolPrimaryKeyGenerator.PERSON).toString()
        val child = Person(
            guid = guid, username = null, givenName = givenName, familyName = familyName,
            role = PersonRole.STUDENT, parentGuid = accountPrincipalId,
        )
        // storePersons admits the child through its parentGuid rule when that source shares this
        // principal. It sets uid from the guid in what it stores, but the returned Person keeps
        // uid 0.
        return child.also { schoolDataSourceLocal.storePersons(listOf(it)) }
    }
}
