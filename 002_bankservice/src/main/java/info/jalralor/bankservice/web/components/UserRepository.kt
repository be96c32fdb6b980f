/*
 * Reads and writes user accounts through JdbcTemplate against a users table and a user_roles table
 * whose role values carry the ROLE_ prefix. The admin flag is not stored on the users row; it is
 * derived by looking for the prefixed ADMIN role, and save keeps that role in step with the flag.
 * Saving chooses update or insert by checking existence first, and deletes clear role rows before
 * the user row. Without an injected jdbcTemplate, writes do nothing and reads come back empty.
 */
package info.jalralor.bankservice.web.components

import info.jalralor.bankservice.web.models.Role
import info.jalralor.bankservice.web.models.User
import info.jalralor.bankservice.web.models.UserSetExtractor
import javassist.NotFoundException
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Component

@Component
class UserRepository() {
    private val rolePrefix = "ROLE_"

    @Autowired
    var jdbcTemplate: JdbcTemplate? = null

    @Autowired
    var passwordEncoder: PasswordEncoder? = null

    private val userSetExtractor = UserSetExtractor()


    /**
     * Only the first matching row is used, and the admin flag comes from a separate roles query.
     * No row, or no injected jdbcTemplate, ends in NotFoundException.
     */
    fun findOne(name: String): User {
        val query:String = "SELECT * FROM users WHERE username = ?"
        jdbcTemplate?.queryForList(query, name)?.firstOrNull()?.let {
            val user = userSetExtractor.extractData(it)
            user.admin = isAdmin(user.username)
            return user
        }
        throw NotFoundException("User with name $name not found")
    }

    fun exists(name: String): Boolean {
        val query:String = "SELECT * FROM users WHERE username = ?"
        // Counts every matching row and treats a missing template as zero, so the result is true
        // only when there is at least one row.
        return jdbcTemplate?.queryForList(query, name)?.size ?: 0 > 0
    }

    fun count(): Long {
        val query = "SELECT * FROM users"
        // Fetches every row and counts them in memory.
        return (jdbcTemplate?.queryForList(query)?.size ?: 0).toLong()
    }

    /**
     * Existing names are updated and new ones inserted; the given object is returned.
     */
    fun <S : User> save(user: S): S {
        val username: String = user.username
        if (exists(username))
            updateUser(user)
        else
            createUser(user)
        return user
    }

    private fun updateUser(user: User) {
        // A new hash is written when either password field is non-empty; with both empty, the
        // stored password is kept.
        if (needUpdatePassword(user))
            updateUserWithPassword(user)
        else {
            updateUserWithoutPassword(user)
        }
        // Compares the stored role with the flag: an admin whose flag is now false loses the role,
        // and a non-admin whose flag is true gains it.
        if (isAdmin(user.username) && !user.admin)
            removeRole(user, Role.ADMIN)
        if (!isAdmin(user.username) && user.admin)
            addRole(user, Role.ADMIN)
    }

    private fun removeRole(user: User, role: Role) {
        val query = "DELETE FROM user_roles WHERE username = ? AND role = ?"
        jdbcTemplate?.update(query, user.username, rolePrefix + role.name)
    }

    private fun needUpdatePassword(user: User) = user.password != "" || user.passwordConfirm != ""

    private fun createUser(user: User) {
        // The password is encoded before storage; every new user gets USER, and gets ADMIN only
        // when flagged.
        jdbcTemplate?.update("INSERT INTO users (username, password, enabled) values (?, ?, ?)", user.username, passwordEncoder?.encode(user.password), user.enabled)
        addRole(user, Role.USER)
        if (user.admin)
            addRole(user, Role.ADMIN)
    }

    private fun addRole(user: User, role: Role) {
        val query = "INSERT INTO user_roles (username, role) VALUES (?, ?)"
        jdbcTemplate?.update(query, user.username, rolePrefix + role.name)
    }

    private fun updateUserWithPassword(user: User) {
        val query = "UPDATE users SET username = ?, password = ?,enabled = ? WHERE username = ?"
        jdbcTemplate?.update(query, user.username, passwordEncoder?.encode(user.password), user.enabled, user.username)
    }

    private fun updateUserWithoutPassword(user: User) {
        val query = "UPDATE users SET username = ?,enabled = ? WHERE username = ?"
        jdbcTemplate?.update(query, user.username, user.enabled, user.username)
    }

    fun <S : User> save(users: Iterable<S>): Iterable<S> {
        users.forEach { save(it) }
        return users
    }

    fun findAll(): Iterable<User> {
        val query: String = "SELECT username, enabled FROM users"
        val list: MutableList<MutableMap<String, Any>>? = jdbcTemplate?.queryForList(query)
        val users = ArrayList<User>()
        // enabled counts as true only when its text form parses to 1; password is not selected
        // here.
        list?.forEach { users.add(User(username = it["username"].toString(), enabled = it["enabled"].toString().toInt() == 1, admin = isAdmin(it["username"].toString()))) }
        return users
    }

    private fun isAdmin(username: String): Boolean {
        val query = "SELECT role FROM user_roles WHERE username = ?"
        // Scans every role row for the name and returns true at the first one equal to ROLE_ADMIN.
        jdbcTemplate?.queryForList(query, username)?.forEach { if (it["role"].toString() == rolePrefix + Role.ADMIN.name) return true }
        return false
    }

    private fun adminCount(): Int = findAllByRole(Role.ADMIN).count()

    fun isLastAdmin(username: String):Boolean {
        // True only for an admin when exactly one admin row exists, e.g. the sole admin among two
        // users.
        return isAdmin(username) && adminCount() == 1
    }

    /**
     * Names that are not found are printed and skipped, so the result can be shorter than the
     * input; any other error is passed on.
     */
    fun findAll(names: Iterable<String>): Iterable<User> {
        val users = ArrayList<User>()
        names.forEach {
            try {
                users.add(findOne(it))
            } catch (ex: NotFoundException) {
                println(ex.message)
            }
        }
        return users
    }

    fun delete(username: String) {
        // Role rows are removed first, so none remain for the removed name.
        removeAllRoles(username)
        val query = "DELETE FROM users WHERE username = ?"
        jdbcTemplate?.update(query, username)
    }

    fun delete(entity: User) {
        delete(entity.username)
    }

    fun delete(entities: MutableIterable<User>) {
        for (user in entities)
            delete(user)
    }

    fun deleteAll() {
        // Lists all users first, then deletes each one together with its roles.
        for (user in findAll())
            delete(user)
    }

    private fun removeAllRoles(username: String) {
        val query = "DELETE FROM user_roles WHERE username = ?"
        jdbcTemplate?.update(query, username)
    }

    fun findAllByRole(role: Role): Iterable<User> {
        val query = "SELECT users.username, enabled FROM users, user_roles WHERE role = ? AND users.username = user_roles.username"
        // The role argument is prefixed the same way as stored roles; admin is set from the
        // requested role rather than queried.
        val list: MutableList<MutableMap<String, Any>>? = jdbcTemplate?.queryForList(query, rolePrefix + role)
        val users = ArrayList<User>()
        list?.forEach { users.add(User(username = it["username"].toString(), enabled = it["enabled"].toString().toInt() == 1, admin = role == Role.ADMIN)) }
        return users
    }
}
