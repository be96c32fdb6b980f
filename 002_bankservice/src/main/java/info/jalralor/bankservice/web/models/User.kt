/*
 * A mutable user record in which every field has a default, so User() gives an empty, enabled,
 * non-admin user. Fields are exposed both as plain JVM fields through @JvmField and through
 * explicit bean-style getters and setters. The confirmation field is kept beside the password, and
 * toString shows only the name and the enabled state.
 */
package info.jalralor.bankservice.web.models

class User(@JvmField var username: String = "",
           @JvmField var password: String = "",
           @JvmField var enabled: Boolean = true,
           @JvmField var passwordConfirm: String = "",
           @JvmField var admin: Boolean = false) {

    fun getUsername(): String {
        return username
    }

    fun getPassword(): String {
        return password
    }

    fun getEnabled(): Boolean {
        return enabled
    }

    fun getAdmin(): Boolean {
        return admin
    }

    fun setUsername(username: String) {
        this.username = username
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setAdmin(admin: Boolean) {
        this.admin = admin
    }

    fun getPasswordConfirm(): String {
        return passwordConfirm
    }

    fun setPasswordConfirm(passwordConfirm: String) {
        this.passwordConfirm = passwordConfirm
    }

    /**
     * Leaves out both passwords, giving for example "user1 disabled".
     */
    override fun toString(): String {
        return username + " " + (if (enabled) "enabled" else "disabled")
    }
}
