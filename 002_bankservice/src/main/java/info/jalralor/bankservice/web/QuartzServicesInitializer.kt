/*
 * Schedules the service jobs on the process-wide default Quartz scheduler and replaces them when
 * the configuration changes. initializeServices builds one job data map holding the configuration
 * and the scheduler. It registers each job in group "service" with a trigger of the same name,
 * then starts the scheduler and adds a shutdown hook. Each update method puts the scheduler in
 * standby, deletes the old job and schedules a new one that carries the new configuration. It
 * restarts the scheduler even when that fails. Every instance fetches the same default scheduler,
 * so an instance other than the one that called initializeServices can run the updates.
 */
package info.jalralor.bankservice.web

import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.providers.AlarmProvider
import info.jalralor.bankservice.services.CurrencyRateSynchronizationService
import info.jalralor.bankservice.services.LicenseCheckService
import info.jalralor.bankservice.services.PetrolPriceSynchronizationService
import info.jalralor.bankservice.services.PollingService
import info.jalralor.bankservice.web.config.ConfigException
import info.jalralor.bankservice.web.config.ConfigManager
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.SchedulerException
import org.quartz.SimpleScheduleBuilder
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher
import org.slf4j.LoggerFactory
import java.util.ArrayList
import java.util.regex.Pattern

class QuartzServicesInitializer {

    private val logger = LoggerFactory.getLogger(ConfigManager::class.java)
    /**
     * Every job's data map carries the configuration and the scheduler under these keys, so jobs
     * must read them under these exact strings.
     */
    private val CONFIG_KEY = "configuration"
    private val SCHEDULER_KEY = "scheduler"
    /**
     * StdSchedulerFactory returns one shared default scheduler, the same one that Application's
     * stop shuts down.
     */
    private val scheduler = StdSchedulerFactory.getDefaultScheduler()

    @Throws(SchedulerException::class)
    fun initializeServices(config: CommonConfig): Scheduler {

        // One map is handed to every job, so all of them see the same config and scheduler
        // objects.
        val data = createJobDataMap(config, scheduler)

        initializePollingService(config, data)
        initializeLicenseCheckService(config, data)
        initializeCurrencyRateProviderService(config, data)
        initializePetrolPriceProviderService(config, data)
        initializeAlarmProviderServices(config, data)

        // Started only after all jobs are scheduled, so no trigger fires before the full set
        // exists.
        scheduler.start()

        // A hook is added on every call; a shutdown failure is rethrown as a ConfigException with
        // code 110.
        Runtime.getRuntime().addShutdownHook(Thread {
            try {
                scheduler.shutdown()
            } catch (e: SchedulerException) {
                throw ConfigException(e, 110)
            }
        })

        return scheduler
    }

    @Throws(SchedulerException::class)
    private fun initializePollingService(config: CommonConfig, dataMap: JobDataMap) {
        scheduler.scheduleJob(
                JobBuilder.newJob(PollingService::class.java).withIdentity("pollingService", "service").usingJobData(dataMap).build(),
                createRepeatingTrigger("pollingService", config.devicePollingPeriod)
        )
    }

    @Throws(SchedulerException::class)
    private fun initializeCurrencyRateProviderService(config: CommonConfig, dataMap: JobDataMap) {
        scheduler.scheduleJob(
                JobBuilder.newJob(CurrencyRateSynchronizationService::class.java).withIdentity("CurrencyRateSynchronizationService", "service").usingJobData(dataMap).build(),
                createRepeatingTrigger("CurrencyRateSynchronizationService", config.providersPollingPeriod)
        )
    }

    @Throws(SchedulerException::class)
    private fun initializePetrolPriceProviderService(config: CommonConfig, dataMap: JobDataMap) {
        scheduler.scheduleJob(
                JobBuilder.newJob(PetrolPriceSynchronizationService::class.java).withIdentity("PetrolPriceSynchronizationService", "service").usingJobData(dataMap).build(),
                createRepeatingTrigger("PetrolPriceSynchronizationService", config.providersPollingPeriod)
        )
    }

    @Throws(SchedulerException::class)
    private fun initializeLicenseCheckService(config: CommonConfig, dataMap: JobDataMap) {
        // No job is scheduled when no device has a limited-time license.
        if (config.devicesWithLimitedTimeLicense.isEmpty()) return

        /** every 24 hours */
        scheduler.scheduleJob(
                JobBuilder.newJob(LicenseCheckService::class.java).withIdentity("licenseCheckService", "service").usingJobData(dataMap).build(),
                createRepeatingTrigger("licenseCheckService", 24 * 60 * 60)
        )
    }

    @Throws(SchedulerException::class)
    private fun initializeAlarmProviderServices(config: CommonConfig, dataMap: JobDataMap) {

        scheduler.scheduleJob(
                JobBuilder.newJob(AlarmProvider::class.java).withIdentity("alarmProviderService", "service").usingJobData(dataMap).build(),
                createRepeatingTrigger("alarmProviderService", config.providersPollingPeriod)
        )
    }

    private fun createJobDataMap(config: CommonConfig, scheduler: Scheduler): JobDataMap {
        val map = JobDataMap()
        map.put(CONFIG_KEY, config)
        map.put(SCHEDULER_KEY, scheduler)
        return map
    }

    /**
     * The first firing happens at once and then repeats every periodSeconds with no end; for
     * example, a period of 300 fires at 0, 300, 600 seconds and so on. The trigger name equals the
     * job name but sits in the default trigger group.
     */
    private fun createRepeatingTrigger(identity: String, periodSeconds: Int): Trigger {
        return TriggerBuilder.newTrigger()
                .withIdentity(identity)
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(periodSeconds).repeatForever())
                .build()
    }

    @Throws(SchedulerException::class)
    fun updatePollingService(config: CommonConfig) {

        val data = createJobDataMap(config, scheduler)

        // Standby holds back trigger firings while the job is swapped; jobs that are already
        // running are not interrupted.
        this.scheduler.standby()

        try {
            // The old job must go first. Scheduling a job under a key that already exists raises
            // an exception, and deleting a job also removes its trigger, so the new trigger can
            // reuse the name.
            deleteJobByNameAndGroup("pollingService", "service")

            this.scheduler.scheduleJob(
                    JobBuilder.newJob(PollingService::class.java).withIdentity("pollingService", "service").usingJobData(data).build(),
                    createRepeatingTrigger("pollingService", config.devicePollingPeriod)
            )
        } finally {
            // started again even when scheduling fails, so the other jobs keep firing
            this.scheduler.start()
        }
    }

    @Throws(SchedulerException::class)
    fun updateCurrencyRateProviderService(config: CommonConfig) {

        val data = createJobDataMap(config, scheduler)

        this.scheduler.standby()

        try {
            // This is the same delete-then-schedule swap as updatePollingService, but it uses the
            // provider polling period.
            deleteJobByNameAndGroup("CurrencyRateSynchronizationService", "service")

            this.scheduler.scheduleJob(
                    JobBuilder.newJob(CurrencyRateSynchronizationService::class.java).withIdentity("CurrencyRateSynchronizationService", "service").usingJobData(data).build(),
                    createRepeatingTrigger("CurrencyRateSynchronizationService", config.providersPollingPeriod)
            )
        } finally {
            this.scheduler.start()
        }
    }

    @Throws(SchedulerException::class)
    fun updatePetrolPriceProviderService(config: CommonConfig) {

        val data = createJobDataMap(config, scheduler)

        this.scheduler.standby()

        try {
            deleteJobByNameAndGroup("PetrolPriceSynchronizationService", "service")

            this.scheduler.scheduleJob(
                    JobBuilder.newJob(PetrolPriceSynchronizationService::class.java).withIdentity("PetrolPriceSynchronizationService", "service").usingJobData(data).build(),
                    createRepeatingTrigger("PetrolPriceSynchronizationService", config.providersPollingPeriod)
            )
        } finally {
            this.scheduler.start()
        }
    }

    @Throws(SchedulerException::class)
    fun updateAlarmProviderServices(config: CommonConfig) {

        val data = createJobDataMap(config, scheduler)

        this.scheduler.standby()

        try {
            // Alarm jobs in any group are removed along with the provider job, and only the
            // provider job is scheduled again.
            deleteAlarmJobs()
            deleteJobByNameAndGroup("alarmProviderService", "service")

            this.scheduler.scheduleJob(
                    JobBuilder.newJob(AlarmProvider::class.java).withIdentity("alarmProviderService", "service").usingJobData(data).build(),
                    createRepeatingTrigger("alarmProviderService", config.providersPollingPeriod)
            )
        } finally {
            this.scheduler.start()
        }
    }

    /**
     * Scans the group's keys for a matching name; when none matches, nothing is deleted and no
     * error is raised.
     */
    private fun deleteJobByNameAndGroup(jobName: String, group: String) {
        val jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))
        var jobKey: JobKey? = null

        for (key in jobKeys) {
            if (key.name == jobName) {
                jobKey = key
                break
            }
        }

        if (jobKey != null) {
            scheduler.deleteJob(jobKey)
        }

    }

    private fun deleteAlarmJobs() {
        val alarmKeys = ArrayList<JobKey>()
        // Matches names made of alarmJob followed by one or more lowercase letters, digits or
        // hyphens: alarmJob3f-a1 matches, while alarmJob alone or alarmJobX does not.
        val pattern = Pattern.compile("^alarmJob(([0-9a-z-])+)$")

        // Every group is searched, so matching jobs are found whatever group they were scheduled
        // in.
        for (groupName in scheduler.jobGroupNames) {
            val jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))
            for (key in jobKeys) {
                if (pattern.matcher(key.name).matches()) {
                    alarmKeys.add(key)
                }
            }
        }

        // All matches are removed in one call after the scan, so no key set is changed while it is
        // being iterated.
        scheduler.deleteJobs(alarmKeys)

    }
}
