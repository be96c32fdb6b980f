/*
 * Quartz job that sends the alarm signal to the devices returned by getDevicesWithAlarm in each
 * subgroup of a group stored in the job's data map. createJobDataMap puts that group under the
 * same key that execute reads, so a job scheduled with that map finds its group. Devices are
 * signalled one at a time, and a failure on one device is handled or logged without stopping the
 * rest.
 */
package info.jalralor.bankservice.services;

import com.google.common.base.Throwables;

import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.Group;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmJob implements Job {

    private static final String GROUP_KEY = "group";
    private Logger logger = LoggerFactory.getLogger(Device.class);


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        Group baseGroup = (Group) context.getJobDetail().getJobDataMap().get(GROUP_KEY);
        // A job whose data map has no group entry does nothing.
        if (baseGroup == null) return;
        for(Group group : baseGroup.getSubgroups()) {
            List<Device> devices = group.getDevicesWithAlarm();
            logger.info("Sending alarm signal to devices {}", devices);
            devices.forEach(device -> {
                try {
                    device.getPanel().triggerAlarmSignal();
                } catch (NullPointerException npe) {
                    // A null met while reaching or signalling the panel is passed to the device's
                    // own handler, and the loop goes on to the next device.
                    device.handleNullPointerExceptionWithDevice(npe);
                } catch(Exception e) {
                    logger.error("Exception during signal sending:\n{}", Throwables.getStackTraceAsString(e));
                }
            });
        }
    }

    public static JobDataMap createJobDataMap(Group group) {
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(GROUP_KEY, group);
        return jobDataMap;
    }
}
