/*
 * Spring Validator for User forms that records error codes on Errors instead of throwing. validate
 * runs the username checks and then the password checks; the two removal checks are separate and
 * must be called directly. Each check returns at once when errors is null, and each casts target,
 * so a target of the wrong type throws ClassCastException.
 */
package info.jalralor.bankservice.web.components

import info.jalralor.bankservice.web.models.User
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import org.springframework.validation.Errors
import org.springframework.validation.ValidationUtils
import org.springframework.validation.Validator

@Component
class UserValidator() : Validator {
    @Autowired
    var userRepository: UserRepository? = null

    override fun supports(clazz: Class<*>?): Boolean {
        return User::class.java == clazz
    }

    override fun validate(target: Any?, errors: Errors?) {
        validateUsername(target, errors)
        validatePassword(target, errors)
    }

    fun validatePassword(target: Any?, errors: Errors?) {
        val user = target as User
        val errorsInner = errors ?: return
        ValidationUtils.rejectIfEmptyOrWhitespace(errorsInner, "password", "NotEmpty")
        // Allowed length is 8 through 32; an empty password is rejected twice, once as empty and
        // once as too short.
        if (user.password.length < 8 || user.password.length > 32) {
            errorsInner.rejectValue("password", "Size.userForm.password")
        }
        if (user.passwordConfirm != user.password) {
            errorsInner.rejectValue("passwordConfirm", "Diff.userForm.passwordConfirm")
        }
    }

    fun validateUsername(target: Any?, errors: Errors?) {
        val user = target as User
        val errorsInner = errors ?: return
        ValidationUtils.rejectIfEmptyOrWhitespace(errorsInner, "username", "NotEmpty")
        // Length must be 3 through 32, and any name already in the repository is rejected, so an
        // existing user's own name fails this check.
        if (user.username.length < 3 || user.username.length > 32) {
            errorsInner.rejectValue("username", "Size.userForm.username")
        }
        if (userRepository?.exists(user.username) ?: false) {
            errorsInner.rejectValue("username", "Duplicate.userForm.username")
        }
    }

    fun validateIsUserRemovingAvailable(target: Any?, errors: Errors?) {
        val name = target as String
        val errorsInner = errors ?: return
        val context = SecurityContextHolder.getContext()
        val auth: Authentication = context.authentication
        val authName = auth.name
        // Rejects removal only when the name equals the name of the currently authenticated
        // principal.
        if (name == authName) {
            errorsInner.rejectValue("username", "RemoveCurrentUser.userForm.username")
        }
    }

    fun validateIsAdminRoleRemovingAvailable(target: Any?, errors: Errors?) {
        val user = target as User
        val errorsInner = errors ?: return
        // Rejects clearing the admin flag when this user is the last remaining admin.
        if (!user.admin && (userRepository?.isLastAdmin(user.username) ?: false)) {
            errorsInner.rejectValue("admin", "UnableRole.userForm.admin")
        }
    }
}
