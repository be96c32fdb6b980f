package info.jalralor.bankservice.config;

/**
 * Flags for optional screens and modes; each defaults to false when absent from the configuration.
 */
public class FeaturesConfig {
    /**
     * When true, the application switches to the mode with authorization.
     */
    private boolean authorization = false;
    /**
     * When true, alarm notifications are shown on the main page.
     */
    private boolean alarms = false;
    private boolean bank = false;
    private boolean gasStation = false;

    /**
     * Нужно ли перейти в режим с авторизацией
     * @return
     */
    public boolean getAuthorization() {return authorization;}
    /**
     * Нужны ли аварийные уведомления на главной странице?
     * @return
     */
    public boolean getAlarms() {return alarms;}
    /**
     * Нужно ли отображать на главной странице данные по курсам валют?
     * @return
     */
    public boolean getBank() {return bank;}
    /**
     * Нужно ли отображать на главной странице данные по ценам заправок?
     * @return
     */
    public boolean getGasStation() {return gasStation;}
    /**
     * Указание нужно ли переходить в режим с авторизацией
     * @param flag
     */
    public void setAuthorization(boolean flag) {authorization = flag;}
    /**
     * Указание нужно ли отображать аварийную информацию на главной странице
     * @param flag
     */
    public void setAlarms(boolean flag) {alarms = flag;}
    /**
     * Указание нужно ли отображать курсы валют на главной странице
     * @param flag
     */
    public void setBank(boolean flag) {bank = flag;}
    /**
     * Указание нужно ли отображать цены заправок на главной странице
     * @param flag
     */
    public void setGasStation(boolean flag) {gasStation = flag;}
}
