/*
 * Hands out increasing Long ids for each registered table id, and throws IllegalArgumentException
 * for unknown table ids.
 */
package world.respect.lib.primarykeygen

class PrimaryKeyGenerator(list: List<Int>) {
    private val lastIds = list.associateWith { 0L }.toMutableMap()

    @Synchronized
    fun nextId(tableId: Int): Long {
        val last = lastIds[tableId] ?: throw IllegalArgumentException("Unknown table id $tableId")
        // Takes the larger of last+1 and the current millis times 4096. For example, two calls at
        // millis 1000 give 4096000 and then 4096001.
        return maxOf(last + 1, System.currentTimeMillis() shl 12).also { lastIds[tableId] = it }
    }
}
