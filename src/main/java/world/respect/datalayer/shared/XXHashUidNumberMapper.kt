/*
 * Maps a string id to its XXStringHasher hash, so equal ids always give the same Long key.
 */
package world.respect.datalayer.shared

import world.respect.datalayer.*
import world.respect.libxxhash.*

class XXHashUidNumberMapper(val xxStringHasher: XXStringHasher) : UidNumberMapper {
    override fun invoke(uid: String) = xxStringHasher.hash(uid)
}
