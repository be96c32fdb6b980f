/*
 * Spring Security setup that picks one of two request policies from the autowired features flag.
 * With authorization on, it requires form login, limits /users to admins and leaves static assets
 * open. With it off, it opens everything except login, logout and user pages, which are denied.
 * Users and roles are loaded from the injected DataSource.
 */
package info.jalralor.bankservice.web.config

import info.jalralor.bankservice.config.FeaturesConfig
import javax.sql.DataSource
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter
import org.springframework.security.crypto.password.PasswordEncoder

@Configuration
@EnableWebSecurity
open class WebSecurityConfig : WebSecurityConfigurerAdapter() {

    /**
     * Injection goes through the backing field, so the private setter doesn't block Spring while
     * other code can only read the value.
     */
    @Autowired
    var features: FeaturesConfig? = null
        private set

    @Autowired
    var dataSource: DataSource? = null

    @Autowired
    var passwordEncoder: PasswordEncoder? = null

    override fun configure(http: HttpSecurity) {
        // A null features object or a null authorization flag falls back to the open policy.
        if(features?.authorization ?: false) {
            configureWithAuthentication(http)
        } else {
            configureWithoutAuthentication(http)
        }
    }

    private fun configureWithAuthentication(http: HttpSecurity) {
        // The first matching matcher wins, so the /users rule must precede anyRequest.
        // hasRole("ADMIN") expects the authority ROLE_ADMIN.
        http
                .authorizeRequests()
                .antMatchers("/users/**").hasRole("ADMIN")
                .antMatchers("/js/**", "/css/**").permitAll()
                .anyRequest().authenticated()
                .and()
                .formLogin()
                .loginPage("/login")
                .permitAll()
                .and()
                .logout()
                .logoutSuccessUrl("/login")
                .and()
                .exceptionHandling()
                .accessDeniedPage("/access_denied")
    }

    private fun configureWithoutAuthentication(http: HttpSecurity) {
        http
                .authorizeRequests()
                .antMatchers("/login/**", "/logout/**", "/users/**").denyAll()
                .anyRequest().permitAll()

        // CSRF protection is disabled only in the open policy.
        http.csrf().disable()
    }

    /**
     * Spring calls this autowired method with the global builder. The user query must return
     * username, password and enabled, and the role query must return username and authority.
     */
    @Autowired
    @Throws(Exception::class)
    fun configureGlobal(auth: AuthenticationManagerBuilder) {
        auth.jdbcAuthentication().passwordEncoder(passwordEncoder)

                .dataSource(dataSource)
                .usersByUsernameQuery(
                        "select username, password, enabled from users where username=?")
                .authoritiesByUsernameQuery(
                        "select username, role from user_roles where username=?")
    }
}
