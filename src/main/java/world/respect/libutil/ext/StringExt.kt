/*
 * Replaces each character outside ASCII letters, digits, dot, underscore and hyphen with an
 * underscore.
 */
package world.respect.libutil.ext

/**
 * For example, "my school/1" becomes "my_school_1".
 */
fun String.sanitizedForFilename() = replace(Regex("[^A-Za-z0-9._-]"), "_")
