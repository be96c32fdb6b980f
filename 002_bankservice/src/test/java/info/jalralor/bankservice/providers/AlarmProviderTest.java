/*
 * Runs AlarmProvider's job body directly against a Quartz scheduler from StdSchedulerFactory. A
 * schedule file with two cron alarms is written, and a group's alarm source points at it. Each run
 * must leave one job per alarm, and the second run must give new job names. The scheduler is never
 * started, so the jobs are only stored and never fire. A second test checks that two
 * AlarmProviderConfig objects with the same path count as one in a HashSet.
 */
package info.jalralor.bankservice.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.jalralor.bankservice.config.AlarmProviderConfig;
import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.web.alarms.Alarm;
import info.jalralor.bankservice.web.alarms.AlarmSchedule;
import info.jalralor.bankservice.web.alarms.AlarmsFileManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

class AlarmProviderTest {

    @Test
    void schedulesAJobPerAlarmAndReplacesThemOnTheNextRun() throws Exception {
        // Files go under the project directory in conf/alarm-provider-test/; the manager adds
        // .json to "two".
        AlarmsFileManager files = new AlarmsFileManager("conf/alarm-provider-test/");
        AlarmSchedule schedule = new AlarmSchedule();
        schedule.add(new Alarm("Открытие", "0 0 9 ? * MON-FRI"));
        schedule.add(new Alarm("Закрытие", "0 0 18 ? * MON-FRI"));
        files.writeFile("two", schedule);
        CommonConfig config = new CommonConfig();
        // The group's alarm source is the relative path conf/alarm-provider-test/two.json; the
        // group's other configs are null.
        config.addGroup(new Group(null, null, "g", null, null, new AlarmProviderConfig(files.getLocalPathToFile("two")), null, null, null));

        Properties properties = new Properties();
        // Quartz keeps schedulers by instance name, so a name of its own keeps this one apart from
        // others in the JVM; one thread is enough because nothing fires.
        properties.setProperty("org.quartz.scheduler.instanceName", "AlarmProviderTest");
        properties.setProperty("org.quartz.threadPool.threadCount", "1");
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        try {
            Map<String, String> first = run(scheduler, config);
            // Job names are generated, so only the cron expressions are compared, as a set.
            assertEquals(Set.of("0 0 9 ? * MON-FRI", "0 0 18 ? * MON-FRI"), Set.copyOf(first.values()));
            // the names QuartzServicesInitializer.deleteAlarmJobs removes
            first.keySet().forEach(name -> assertTrue(name.matches("^alarmJob(([0-9a-z-])+)$"), name));

            // The second run must replace the first run's jobs rather than add to them: there are
            // still two jobs, and none has an old name.
            Map<String, String> second = run(scheduler, config);
            assertEquals(2, second.size());
            assertTrue(Collections.disjoint(first.keySet(), second.keySet()));
        } finally {
            // Shutdown releases the thread pool even when an assertion fails.
            scheduler.shutdown();
        }
    }

    @Test
    void equalSourcesAreOneInAHashSet() {
        // The set holds one entry, so the two configs are equal and have the same hash code.
        assertEquals(1, new HashSet<>(List.of(new AlarmProviderConfig("conf/schedules/a.json"),
                new AlarmProviderConfig("conf/schedules/a.json"))).size());
    }

    /** One run of the provider job; gives the scheduled jobs' names and cron expressions */
    private static Map<String, String> run(Scheduler scheduler, CommonConfig config) throws Exception {
        // The provider reads the CommonConfig from the job data under "configuration".
        JobDataMap data = new JobDataMap();
        data.put("configuration", config);
        // A fired bundle around an unused trigger makes a context without the scheduler firing;
        // passing the scheduler lets the provider add and remove jobs.
        TriggerFiredBundle fired = new TriggerFiredBundle(JobBuilder.newJob(AlarmProvider.class).usingJobData(data).build(),
                (OperableTrigger) TriggerBuilder.newTrigger().build(), null, false, null, null, null, null);
        new AlarmProvider().execute(new JobExecutionContextImpl(scheduler, fired, new AlarmProvider()));

        Map<String, String> jobs = new HashMap<>();
        // Each job must have at least one trigger, and the first must be a CronTrigger, or the
        // cast throws.
        for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            jobs.put(key.getName(), ((CronTrigger) scheduler.getTriggersOfJob(key).get(0)).getCronExpression());
        }
        return jobs;
    }
}
