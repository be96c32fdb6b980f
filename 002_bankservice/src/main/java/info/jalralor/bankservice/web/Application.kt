/*
 * Boots the Spring context and declares its beans. The configuration bean reads the common
 * configuration, halting the process on a ConfigException, and then schedules and starts the
 * Quartz jobs while the context is still being built. The manager and repository beans return the
 * instances held in fields. stop closes the context saved by main and shuts down the default
 * Quartz scheduler.
 */
package info.jalralor.bankservice.web

import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.web.alarms.AlarmsFileManager
import info.jalralor.bankservice.web.components.UserRepository
import info.jalralor.bankservice.web.config.ConfigException
import info.jalralor.bankservice.web.config.ConfigManager
import info.jalralor.bankservice.web.config.FeaturesManager
import org.quartz.impl.StdSchedulerFactory
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder

/**
 * Null until SpringApplication.run returns in main.
 */
var context: ConfigurableApplicationContext? = null

fun main(args: Array<String>) {
    context = SpringApplication.run(Application::class.java, *args)
}

fun stop(args: Array<String>) {
    SpringApplication.exit(context)
    // This is the shared default scheduler that QuartzServicesInitializer fills, so its jobs stop
    // here.
    StdSchedulerFactory.getDefaultScheduler().shutdown()
}

/**
 * Starts Spring.
 */
@SpringBootApplication
@ComponentScan
open class Application {

    /**
     * The bean methods below return these fields, giving one shared instance per type.
     */
    val userRepository = UserRepository()
    val configurationManager = ConfigManager()
    val featuresManager = FeaturesManager()
    val fileManager = AlarmsFileManager("conf/schedules/")
    val DATABASE_PATH = "db/userDB"

    @Bean
    open fun configuration(): CommonConfig {
        // Always replaced by the read configuration, since a failed read halts the process before
        // the scheduler ever sees this default.
        var config = CommonConfig()
        try {
            config = configurationManager.readConfiguration()
        } catch (e: ConfigException) {
            System.err.println(e.message)
            System.err.flush()
            // The exception code becomes the exit status (halt: exit would deadlock with Spring's shutdown hook).
            Runtime.getRuntime().halt(e.code)
        }
        // The initializer is not kept; the jobs live on in the shared default scheduler it starts.
        QuartzServicesInitializer().initializeServices(config)
        return config
    }

    @Bean
    open fun userRepository(): UserRepository {
        return userRepository
    }

    @Bean(name = arrayOf("features"))
    open fun features(): FeaturesConfig {
        return featuresManager.readConfiguration()
    }

    @Bean
    open fun fileManagerForConfiguration(): ConfigManager {
        return configurationManager
    }

    @Bean
    open fun fileManagerForFeatures(): FeaturesManager {
        return featuresManager
    }

    @Bean
    open fun fileManagerForSchedules(): AlarmsFileManager {
        return fileManager
    }

    @Bean(name = arrayOf("dataSource"))
    open fun dataSource(): DriverManagerDataSource {
        val driverManagerDataSource = DriverManagerDataSource()
        driverManagerDataSource.setDriverClassName("org.h2.Driver")
        // The directory and DATABASE_PATH are joined with no separator, so a directory of
        // /opt/app/ gives jdbc:h2:/opt/app/db/userDB.
        driverManagerDataSource.setUrl("jdbc:h2:" + CommonConfig.getProjectDirectory() + DATABASE_PATH)
        driverManagerDataSource.setUsername("application")
        driverManagerDataSource.setPassword("<DB_PASSWORD>")
        return driverManagerDataSource
    }

    @Bean(name = arrayOf("jdbcTemplate"))
    open fun jdbcTemplate() : JdbcTemplate {
        // Spring proxies this configuration class, so this dataSource() call returns the existing
        // bean rather than building a second data source.
        return JdbcTemplate(dataSource())
    }

    @Bean(name = arrayOf("passwordEncoder"))
    open fun passwordEncoder() : PasswordEncoder {
        return BCryptPasswordEncoder()
    }
}
