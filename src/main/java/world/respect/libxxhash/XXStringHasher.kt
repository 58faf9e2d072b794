/*
 * Abstracts a string-to-Long hash so callers can derive stable numeric keys from text ids.
 */
package world.respect.libxxhash

interface XXStringHasher { fun hash(string: String): Long }
