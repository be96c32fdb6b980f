/*
 * Lists the two access roles, USER and ADMIN, each given a role string.
 */
package info.jalralor.bankservice.web.models

enum class Role(name: String) {
    USER("ROLE_USER"),
    ADMIN("ROLE_ADMIN");
}
