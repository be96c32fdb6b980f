package info.jalralor.bankservice;

/**
 * Main entry point
 */
public class Main {
    public static void main(String[] args) {
        // Delegates the whole start sequence; the method name is spelled as ServiceHelper declares
        // it.
        ServiceHelper.statrup(args);
    }

    public static void stop(String[] args) {
        ServiceHelper.shutdown(args);
    }
}
