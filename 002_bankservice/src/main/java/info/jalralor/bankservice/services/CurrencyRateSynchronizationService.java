/*
 * Quartz job that pushes currency exchange rates to device panels. execute reads the shared
 * configuration from the merged job data map. For each group with a currency provider config, it
 * creates a provider that gets uploadCurrencyRatesOnDevices as its callback, then calls loadData
 * on that provider. The upload narrows the full rate list to the currencies each device lists and
 * sends them. Success and error results are reported back to the device.
 */
package info.jalralor.bankservice.services;

import com.google.common.base.Throwables;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.InfoProvider;

import java.util.ArrayList;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyRateSynchronizationService implements Job {

    private static final String CONFIG_KEY = "configuration";
    private static Logger logger = LoggerFactory.getLogger(Device.class);


    /**
     * Takes the rates and base group handed to the provider's callback, and does nothing when the
     * group is null. Each device is handled in its own try block, so one failing panel does not
     * stop the others.
     */
    private void uploadCurrencyRatesOnDevices(List<CurrencyRate> rates, Group baseGroup) {
        if (baseGroup == null) return;
        for(Group group : baseGroup.getSubgroups()) {
            List<Device> devices = group.getDevicesWithCurrencyPanel();
            logger.info("Setting currency rates {} on devices {}", rates, devices);
            for(Device device : devices) {
                List<CurrencyRate> deviceRates = prepareCurrencyListForDevice(device, rates);
                logger.info("Setting rates {} on device {}", deviceRates, device);
                try {
                    device.getPanel().updateExchangeRates(deviceRates,
                            packet -> {
                                logger.info("Device: {}, set rates: {}", device, deviceRates);
                                device.handleSuccess(packet);
                            },
                            device::handleError);
                } catch (NullPointerException npe) {
                    // A null met while reaching or updating the panel goes to the device's own
                    // handler instead of ending the loop.
                    device.handleNullPointerExceptionWithDevice(npe);
                } catch (Exception e) {
                    logger.error("Exception during currency setting:\n{}", Throwables.getStackTraceAsString(e));
                }
            }
        }
    }


    /**
     * Follows the order of the device's own currency list and drops names with no matching rate.
     * For example, device currencies USD and XYZ checked against rates for USD and EUR give only
     * USD.
     */
    private List<CurrencyRate> prepareCurrencyListForDevice(Device device, List<CurrencyRate> allRates) {
        List<CurrencyRate> result = new ArrayList<>();
        for(String rateName : device.getCurrencies()) {
            CurrencyRate rate = findRateByName(rateName, allRates);
            if (rate != null) result.add(rate);
        }
        return result;
    }


    /**
     * Returns the first rate whose name equals the given one exactly, case included, or null when
     * none matches.
     */
    private CurrencyRate findRateByName(String name, List<CurrencyRate> rates) {
        for (CurrencyRate r : rates) {
            if (r.getCurrencyName().equals(name)) return r;
        }
        return null;
    }


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        List<Group> groups = ((CommonConfig)context.getMergedJobDataMap().get(CONFIG_KEY)).getGroupsByCurrencyRateSource();
        for(Group group : groups) {
            // Groups without a currency provider config are skipped, so no provider is created for
            // them.
            if (group.getCurrencyProviderConfig() != null) {
                InfoProvider<CurrencyRate> provider = group.createCurrencyRateProvider(this::uploadCurrencyRatesOnDevices);
                provider.loadData(group);
            }
        }
    }
}
