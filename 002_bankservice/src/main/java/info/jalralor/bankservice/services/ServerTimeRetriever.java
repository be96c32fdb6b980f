/*
 * Fetches the current time from a public NTP pool host over UDP and returns the server's transmit
 * timestamp as Java epoch milliseconds. Lookup and network failures reach the caller as
 * IOException.
 */
package info.jalralor.bankservice.services;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public final class ServerTimeRetriever {

    private ServerTimeRetriever() {}

    public static long getServerTime() throws IOException {
        String TIME_SERVER = "ru.pool.ntp.org";
        NTPUDPClient timeClient = new NTPUDPClient();
        InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
        TimeInfo timeInfo = timeClient.getTime(inetAddress);
        return timeInfo.getMessage().getTransmitTimeStamp().getTime();
    }
}
