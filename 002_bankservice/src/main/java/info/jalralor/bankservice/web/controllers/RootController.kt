/*
 * Makes the group list the landing page by redirecting every GET of / to /groups.
 */
package info.jalralor.bankservice.web.controllers

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

@Controller
open class RootController {
    @RequestMapping(method = arrayOf(RequestMethod.GET), value = arrayOf("/"))
    open fun getDefaultView() : String {
        return "redirect:/groups"
    }
}
