/*
 * Builds a User either from a JDBC ResultSet or from a column map, reading only username, password
 * and enabled. Admin and passwordConfirm keep their defaults.
 */
package info.jalralor.bankservice.web.models

import java.sql.ResultSet

import org.springframework.jdbc.core.ResultSetExtractor

class UserSetExtractor : ResultSetExtractor<User> {

    override fun extractData(rs: ResultSet?): User {
        // the cursor starts before the first row
        if (rs == null || !rs.next())
            // A null or empty result gives a blank default User rather than null.
            return User()

        val username = rs.getString("username")
        val password = rs.getString("password")
        val enabled = rs.getBoolean("enabled")

        return User(username, password, enabled)
    }

    fun extractData(record: Map<String, Any?>): User {
        val username = record["username"] as String
        val password = record["password"] as String
        // Goes through text, so 1 gives true and 0 gives false, while a value such as "true" or
        // null makes toInt throw.
        val enabled = record["enabled"].toString().toInt() == 1

        return User(username, password, enabled)
    }
}
