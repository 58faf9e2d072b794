/*
 * Koin scope ids as text. A school scope is named by its URL and an account scope by
 * principal@url; parse checks the format and rebuilds the id.
 */
package world.respect.shared.util.di

data class SchoolDirectoryEntryScopeId(val schoolUrl: String) {
    override fun toString() = schoolUrl

    companion object {
        fun parse(id: String): SchoolDirectoryEntryScopeId {
            require(id.matches(Regex("https?://.+"))) { "Not a school URL: $id" }
            return SchoolDirectoryEntryScopeId(id)
        }
    }
}

data class RespectAccountScopeId(val schoolUrl: String, val accountPrincipalId: String) {
    override fun toString() = "$accountPrincipalId@$schoolUrl"

    companion object {
        fun parse(id: String): RespectAccountScopeId {
            require('@' in id) { "Not an account scope id: $id" }
            val schoolUrl = SchoolDirectoryEntryScopeId.parse(id.substringAfter('@')).schoolUrl
            return RespectAccountScopeId(schoolUrl, accountPrincipalId = id.substringBefore('@'))
        }
    }
}
