/*
 * Quartz job that pushes petrol prices to device panels. execute reads the shared configuration
 * from the merged job data map. For each group with a petrol provider config, it creates a
 * provider that gets uploadPetrolPricesOnDevices as its callback, then calls loadData on that
 * provider. The upload narrows the full price list to the petrol marks each device lists and sends
 * them. Success and error results are reported back to the device.
 */
package info.jalralor.bankservice.services;

import com.google.common.base.Throwables;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.providers.InfoProvider;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.bankservice.web.petrol.PetrolMark;

import java.util.ArrayList;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PetrolPriceSynchronizationService implements Job {

    private static final String CONFIG_KEY = "configuration";
    private static Logger logger = LoggerFactory.getLogger(Device.class);


    /**
     * Takes the prices and base group handed to the provider's callback, and does nothing when the
     * group is null. Each device is handled in its own try block, so one failing panel does not
     * stop the others.
     */
    private void uploadPetrolPricesOnDevices(List<Petrol> petrols, Group baseGroup) {
        if (baseGroup == null) return;
        for(Group group : baseGroup.getSubgroups()) {
            List<Device> devices = group.getDevicesWithPetrolPanel();
            logger.info("Setting petrol prices {} on devices {}", petrols, devices);
            for(Device device : devices) {
                List<Petrol> devicePetrols = preparePetrolListForDevice(device, petrols);
                logger.info("Setting petrols {} on device {}", devicePetrols, device);
                try {
                    device.getPanel().updatePetrolPrices(devicePetrols,
                            packet -> {
                                logger.info("Device: {}, set petrol prices: {}", device, devicePetrols);
                                device.handleSuccess(packet);
                            },
                            device::handleError);
                } catch (NullPointerException npe) {
                    // A null met while reaching or updating the panel goes to the device's own
                    // handler instead of ending the loop.
                    device.handleNullPointerExceptionWithDevice(npe);
                } catch (Exception e) {
                    logger.error("Exception during petrol setting:\n{}", Throwables.getStackTraceAsString(e));
                }
            }
        }
    }


    /**
     * Follows the order of the device's petrol marks and drops marks with no matching price. For
     * example, marks for two grades, where only one appears in the loaded list, give a one-element
     * list.
     */
    private List<Petrol> preparePetrolListForDevice(Device device, List<Petrol> allPetrols) {
        List<Petrol> result = new ArrayList<>();
        for(PetrolMark petrolMark : device.getPetrolMarks()) {
            Petrol petrol = findPetrolByMark(petrolMark, allPetrols);
            if (petrol != null) result.add(petrol);
        }
        return result;
    }


    /**
     * Matches a petrol name against the mark's petrol name exactly, case included, and returns the
     * first hit or null.
     */
    private Petrol findPetrolByMark(PetrolMark petrolMark, List<Petrol> petrols) {
        for(Petrol petrol : petrols) {
            if (petrol.getName().equals(petrolMark.getPetrolName())) return petrol;
        }
        return null;
    }


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        List<Group> groups = ((CommonConfig)context.getMergedJobDataMap().get(CONFIG_KEY)).getGroupsByPetrolSource();
        for(Group group : groups) {
            // Groups without a petrol provider config are skipped, so no provider is created for
            // them.
            if (group.getPetrolProviderConfig() != null) {
                InfoProvider<Petrol> provider = group.createPetrolPriceProvider(this::uploadPetrolPricesOnDevices);
                provider.loadData(group);
            }
        }
    }
}
