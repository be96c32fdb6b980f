/*
 * Runs as a Quartz job that rebuilds alarm jobs on each run. It first deletes every job in the
 * "alarms" group. Then, for each group from the configuration that has an alarm source, it reads
 * the group's JSON schedule and schedules one AlarmJob per alarm with a cron trigger. The
 * configuration comes from the merged job data map under "configuration". When a group's schedule
 * fails to load or schedule, the error is logged and later groups are still handled.
 */
package info.jalralor.bankservice.providers;

import com.google.gson.Gson;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.services.AlarmJob;
import info.jalralor.bankservice.web.alarms.Alarm;
import info.jalralor.bankservice.web.alarms.AlarmSchedule;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Периодически читает файлы расписаний тревог групп и ставит по заданию AlarmJob на каждую тревогу
 * (по её cron-выражению), заменяя задания предыдущего запуска.
 */
public class AlarmProvider implements Job {

    private static final String CONFIG_KEY = "configuration";
    private static final String ALARM_JOBS_GROUP = "alarms";
    private static final Logger logger = LoggerFactory.getLogger(AlarmProvider.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Whoever schedules this job must put the CommonConfig under CONFIG_KEY in its data map,
        // or the loop below has nothing to read.
        CommonConfig config = (CommonConfig) context.getMergedJobDataMap().get(CONFIG_KEY);
        Scheduler scheduler = context.getScheduler();
        try {
            // Deleting first keeps job names free for this run, since Quartz refuses a job whose
            // name already exists, and it stops alarms removed from a file. The key Set is copied
            // into the List that deleteJobs takes.
            scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(ALARM_JOBS_GROUP))));
        } catch (SchedulerException e) {
            // A failed delete ends the run before any new alarms are scheduled.
            throw new JobExecutionException(e);
        }
        for (Group group : config.getGroupsByAlarmSource()) {
            if (group.getAlarmProviderConfig() != null) {
                scheduleAlarms(scheduler, group);
            }
        }
    }

    /**
     * Имена заданий - "alarmJob" + ID базовой группы + "-" + номер тревоги, как их ищет
     * QuartzServicesInitializer.deleteAlarmJobs
     */
    private void scheduleAlarms(Scheduler scheduler, Group group) {
        String url = group.getAlarmProviderConfig().getUrl();
        // The url may be a local file path or a URL, as JsonDataProvider.open decides; the content
        // is read as UTF-8.
        try (Reader reader = new InputStreamReader(JsonDataProvider.open(url), StandardCharsets.UTF_8)) {
            AlarmSchedule schedule = new Gson().fromJson(reader, AlarmSchedule.class);
            for (int i = 0; i < schedule.countAlarms(); i++) {
                Alarm alarm = schedule.get(i);
                // E.g. group ID 5, alarm 2 gives "alarmJob5-2"; the job and its trigger share this
                // name in the same group.
                String name = "alarmJob" + group.getID() + "-" + i;
                scheduler.scheduleJob(
                        JobBuilder.newJob(AlarmJob.class).withIdentity(name, ALARM_JOBS_GROUP).usingJobData(AlarmJob.createJobDataMap(group)).build(),
                        TriggerBuilder.newTrigger().withIdentity(name, ALARM_JOBS_GROUP).withSchedule(CronScheduleBuilder.cronSchedule(alarm.getValue())).build());
                logger.info("Alarm '{}' ({}) scheduled for {}", alarm.getName(), alarm.getValue(), group.getSubgroups());
            }
        } catch (Exception e) {
            logger.error("Cannot schedule alarms from {}", url, e);
        }
    }
}
