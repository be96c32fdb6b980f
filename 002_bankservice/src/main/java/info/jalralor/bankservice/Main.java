/*
 * Provides the entry points: main starts the service and stop shuts it down, both through
 * ServiceHelper.
 */
package info.jalralor.bankservice;

/**
 * Main entry point
 */
public class Main {
    public static void main(String[] args) {
        ServiceHelper.startup(args);
    }

    public static void stop(String[] args) {
        ServiceHelper.shutdown(args);
    }
}
