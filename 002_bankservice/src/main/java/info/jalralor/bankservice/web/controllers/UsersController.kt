/*
 * Manages users through four actions: a list page, a create form, an edit form and a delete
 * action. Creating a user runs the validator's full check. Editing validates the password only
 * when a password field is filled, and also checks whether an admin role may be removed. Deleting
 * checks whether the user may be removed. On any validation error the user_editor view is
 * re-rendered with the field errors and the isNewUser flag; on success the request redirects to
 * /users. The repository and validator are field-injected and called through ?., so a missing bean
 * silently skips those calls.
 */
package info.jalralor.bankservice.web.controllers

import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.web.components.UserRepository
import info.jalralor.bankservice.web.components.UserValidator
import info.jalralor.bankservice.web.models.User
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.validation.BindingResult
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

@Controller
@RequestMapping("/users")
class UsersController {
    val features: FeaturesConfig

    /**
     * These fields are injected after construction, so they are null inside the constructor.
     */
    @Autowired
    var userRepository: UserRepository? = null
    @Autowired
    private var userValidator: UserValidator? = null

    @Autowired
    constructor(features: FeaturesConfig) {
        this.features = features
    }

    @RequestMapping(method = arrayOf(RequestMethod.GET))
    fun showUsers(model: Model): String {
        model.addAllAttributes(mapOf("users" to userRepository?.findAll()))
        return "users_editor"
    }

    @RequestMapping(method = arrayOf(RequestMethod.GET), path = arrayOf("/create_user"))
    fun createUser(model: Model): String {
        model.addAllAttributes(mapOf(
                "user" to User(),
                "isNewUser" to true))
        return "user_editor"
    }

    @RequestMapping(method = arrayOf(RequestMethod.POST), path = arrayOf("/create_user"))
    fun createUser(model: Model,
                   user: User,
                   bindingResult: BindingResult): String {
        // validate records problems in bindingResult, and the hasErrors check below relies on
        // that.
        userValidator?.validate(user, bindingResult)
        if (bindingResult.hasErrors()) {
            model.addAllAttributes(mapOf(
                    "errors" to bindingResult.fieldErrors,
                    "isNewUser" to true))
            return "user_editor"
        }
        userRepository?.save(user)
        return "redirect:/users"
    }

    @RequestMapping(method = arrayOf(RequestMethod.GET), path = arrayOf("/{username}"))
    fun editUser(model: Model,
                 @PathVariable username: String): String {
        val user = userRepository?.findOne(username)
        model.addAllAttributes(mapOf(
                "user" to user,
                "isNewUser" to false))
        return "user_editor"
    }

    @RequestMapping(method = arrayOf(RequestMethod.POST), path = arrayOf("/{username}"))
    fun editUser(model: Model,
                 user: User,
                 @PathVariable username: String,
                 bindingResult: BindingResult): String {
        // If both password fields are blank, no password validation runs for the edit.
        if (needUpdatePassword(user)) userValidator?.validatePassword(user, bindingResult)
        userValidator?.validateIsAdminRoleRemovingAvailable(user, bindingResult)
        if (bindingResult.hasErrors()) {
            model.addAllAttributes(mapOf(
                    "errors" to bindingResult.fieldErrors,
                    "isNewUser" to false))
            return "user_editor"
        }
        userRepository?.save(user)
        return "redirect:/users"
    }

    /**
     * Example: password "" and passwordConfirm "x" gives true, so a half-filled pair is still
     * validated.
     */
    private fun needUpdatePassword(user: User) = user.password != "" || user.passwordConfirm != ""

    /**
     * Only the path username is checked and deleted. On failure the user is reloaded from the
     * repository so the editor can show it.
     */
    @RequestMapping(path = arrayOf("/remove_user/{username}"), method = arrayOf(RequestMethod.DELETE))
    fun removeUser(@PathVariable username: String,
                   user: User,
                   model: Model,
                   bindingResult: BindingResult): String {
        userValidator?.validateIsUserRemovingAvailable(username, bindingResult)
        if (bindingResult.hasErrors()) {
            model.addAllAttributes(mapOf(
                    "errors" to bindingResult.fieldErrors,
                    "user" to userRepository?.findOne(username),
                    "isNewUser" to false))
            return "user_editor"
        }
        userRepository?.delete(username)
        return "redirect:/users"
    }

    /**
     * Exposes features to every view this controller renders.
     */
    @ModelAttribute("features")
    fun setupFeaturesConfig(): FeaturesConfig {
        return features
    }

}
