// Stand-in for sqlite-bundled-jvm, which is not served: runs androidx.sqlite's driver API over sqlite-jdbc.
package androidx.sqlite.driver.bundled

import androidx.sqlite.*
import java.sql.*

class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        JdbcConnection(DriverManager.getConnection("jdbc:sqlite:$fileName"))
}

private class JdbcConnection(val connection: Connection) : SQLiteConnection {
    private var inTransaction = false

    /**
     * In this stub the flag is guessed from the SQL text passed to prepare, unlike the bundled
     * driver, which asks SQLite itself whether a transaction is open.
     */
    override fun inTransaction() = inTransaction

    override fun prepare(sql: String): SQLiteStatement {
        val command = sql.trim().uppercase()
        if (command.startsWith("BEGIN")) inTransaction = true
        // Room's "ROLLBACK TRANSACTION TO SAVEPOINT" ends no transaction.
        if (listOf("COMMIT", "END", "ROLLBACK").any { command.startsWith(it) } && " TO " !in command) {
            inTransaction = false
        }
        return JdbcStatement(connection.prepareStatement(sql))
    }

    override fun close() = connection.close()
}

private class JdbcStatement(val statement: PreparedStatement) : SQLiteStatement {
    // Read once: sqlite-jdbc forgets them when a result set closes, and throws when there are none.
    private val columnNames = runCatching {
        statement.metaData.let { metaData -> List(metaData.columnCount) { metaData.getColumnName(it + 1) } }
    }.getOrDefault(emptyList())
    private var results: ResultSet? = null

    override fun bindBlob(index: Int, value: ByteArray) = statement.setBytes(index, value)
    override fun bindDouble(index: Int, value: Double) = statement.setDouble(index, value)
    override fun bindLong(index: Int, value: Long) = statement.setLong(index, value)
    override fun bindText(index: Int, value: String) = statement.setString(index, value)
    override fun bindNull(index: Int) = statement.setNull(index, Types.NULL)
    override fun getBlob(index: Int): ByteArray = results!!.getBytes(index + 1)
    override fun getDouble(index: Int) = results!!.getDouble(index + 1)
    override fun getLong(index: Int) = results!!.getLong(index + 1)
    override fun getText(index: Int): String = results!!.getString(index + 1)
    override fun isNull(index: Int) = results!!.getObject(index + 1) == null
    override fun getColumnCount() = columnNames.size
    override fun getColumnName(index: Int) = columnNames[index]
    /**
     * Always throws in this stub, unlike the bundled driver, which returns the column's SQLite
     * data type.
     */
    override fun getColumnType(index: Int) = throw UnsupportedOperationException("Room does not call this")

    override fun step(): Boolean {
        if (results == null && statement.execute()) results = statement.resultSet
        return results?.next() ?: false
    }

    override fun reset() {
        results?.close()
        results = null
    }

    override fun clearBindings() = statement.clearParameters()
    override fun close() = statement.close()
}
