/*
 * Serves the login page, logout and the access-denied page. Logout takes the current
 * Authentication from SecurityContextHolder and, when one exists, runs Spring Security's
 * SecurityContextLogoutHandler, which by default invalidates the HTTP session and clears the
 * security context. The redirect to /login happens either way. Every view also receives "features"
 * through the model attribute method.
 */
package info.jalralor.bankservice.web.controllers

import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.web.config.ConfigManager

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

@Controller
class LoginController
@Autowired
constructor(
        val config: CommonConfig,
        val configManager: ConfigManager,
        val features: FeaturesConfig
) {
    @RequestMapping(path = arrayOf("/login"), method = arrayOf(RequestMethod.GET))
    fun showLoginPage(model: Model) : String {
        return "login"
    }

    @RequestMapping(method = arrayOf(RequestMethod.GET), value = arrayOf("/logout"))
    fun logoutPage(request: HttpServletRequest, response: HttpServletResponse) : String {
        val context = SecurityContextHolder.getContext()
        val auth = context.authentication
        // A request with no authentication skips the handler and still gets the redirect.
        if (auth != null) {
            SecurityContextLogoutHandler().logout(request, response, auth)
        }
        return "redirect:/login"
    }

    // No method is specified, so this mapping answers any HTTP method.
    @RequestMapping(value = arrayOf("/access_denied"))
    fun accessDenied(model: Model) : String {
        return "errors/access_denied"
    }

    @ModelAttribute("features")
    fun setupFeaturesConfig(): FeaturesConfig {
        return features
    }
}
