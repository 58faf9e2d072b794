/*
 * Runs xxHash from net.openhft.hashing over the string's chars, so the same text always gives the
 * same Long.
 */
package world.respect.libxxhash.jvmimpl

import net.openhft.hashing.*
import world.respect.libxxhash.*

class XXStringHasherCommonJvm : XXStringHasher {
    override fun hash(string: String) = LongHashFunction.xx().hashChars(string)
}
