package info.jalralor.bankservice.config;

import info.jalralor.bankservice.ServiceHelper;
import info.jalralor.bankservice.devices.DataStringProfile;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.mega.net.MacAddress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Общие настройки системы
 *
 */
public class CommonConfig {

    private boolean debug;
    private String logLevel;
    private int dateTimeSynchronizationPeriod;
    private String logPath = "logs";
    private String licencePath = "licences";
    private boolean sendEmailNotifications = false;
    private MailConfig mailConfig = new MailConfig();
    private List<Group> groups = new ArrayList<>();
    private boolean useBroadcastAddress = false;
    // период опроса устройств (в секундах)
    private int devicePollingPeriod = 3600;
    // период опроса поставщиков данных (в секундах)
    private int providersPollingPeriod = 3600;

    private static final String LOG_FILE_PATTERN = "log.%g.txt";
    private static final String CONFIG_LOCATION = "conf/config.json";

    /**
     * Отдаёт путь к журналам
     * @return строку с путем к журналам
     */
    public String getLogPath() {
        return logPath;
    }

    /**
     * Отдаёт путь к каталогу с журналами
     * @return строку с путем к каталогу с журналами
     */
    public String getFullLogPath() {
        return formulatePath(logPath) + LOG_FILE_PATTERN;
    }

    /**
     * Путь к лицензиям
     * @return строку с путем к лицензиям
     */
    public String getLicencePath() {
        return formulatePath(licencePath);
    }

    /**
     * Отдаёт настройки почты
     * @return объект с настройками
     */
    public MailConfig getMailConfig() {
        return mailConfig;
    }

    /**
     * Проверка валидности настроек почты. (это поле может быть не задано в конфигурационном файле и быть null)
     * @return true, если существует и валидны, false в противном случае
     */
    public boolean hasValidMailConfig() {
        return mailConfig != null && mailConfig.isValidConfig();
    }

    /**
     * Периодичность синхронизации времени
     * @return периодичность
     */
    public long getDateTimeSynchronizationPeriod() {
        if (dateTimeSynchronizationPeriod > 0) {
            // Days become milliseconds in long arithmetic, so 25 days give 2160000000.
            return dateTimeSynchronizationPeriod * 24L * 60 * 60 * 1000; // преобразуем в милисекунды
        } else {
            // Zero or a negative value falls back to one day, 86400000 ms.
            return 24 * 60 * 60 * 1000;
        }
    }

    /**
     * Надо ли отсылать оповещения по email
     * @return true или false
     */
    public boolean isSendEmailNotifications() {
        return sendEmailNotifications;
    }

    /**
     * Получает значение флага вывода диагностических сообщений
     * @return true, если необходимо выводить диагностические сообщения
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Получает перечень сконфигурированных устройств
     * @return список устройств всех групп и подгрупп
     */
    public List<Device> getDevices() {
        ArrayList<Device> list = new ArrayList<>();

        for (Group group : groups) {
            group.fillListByGroupAndSubgroupDevices(list);
        }

        return list;
    }

    /**
     * Группы устройств
     * @return список групп устройств
     */
    public List<Group> getGroups() {
        // Callers get a read-only view, so groups must be added or removed through addGroup and
        // removeGroup.
        return Collections.unmodifiableList(groups);
    }

    /**
     * Групп устройств
     * @param pred предикат для поиска группы
     * @return список групп устройств
     */
    private List<Group> getGroupsBy(Predicate<Group> pred) {
        List<Group> found = new ArrayList<>();
        for (Group group : groups) {
            // Flattens every group and its subgroups before filtering, so the search covers nested
            // groups too.
            group.fillGroupList(found);
        }
        return found.stream().filter(pred).collect(Collectors.toList());
    }


    /**
     * Ищет и возвращает группу с идентификатором
     * @param groupID идентификатор нужной группы
     * @return группа, если найдена, null в противном случае
     */
    public Group getGroup(UUID groupID) {
        if (groupID == null) {
            return null;
        }
        List<Group> foundGroups = getGroupsBy(group -> group.getID().equals(groupID));
        return foundGroups.size() > 0 ? foundGroups.get(0) : null;
    }

    /**
     * Добавляет группу
     * @param group добавляемая группа
     */
    public void addGroup(Group group) {
        if (group == null) {
            return;
        }
        // The back reference is set before the group joins the list, so every stored group points
        // to this config.
        group.setConfig(this);
        groups.add(group);
    }

    /**
     * Удаляет группу
     * @param group удаляемая группа
     * @throws IOException При ошибке ввода-вывода
     */
    public void removeGroup(Group group) throws IOException {
        if (group == null) {
            return;
        }
        // The group is destroyed first; if destroy throws IOException, the group stays in the
        // list that holds it (this one or its parent group's).
        group.destroy();
        groups.remove(group);
        getGroupsBy(parent -> parent.getSubgroups().contains(group)).forEach(parent -> parent.removeSubgroup(group));
    }

    /**
     * Проверяет занятость лицензии устройством
     * @param macAddress Проверяемый МАК-адрес
     * @return
     *  * true, если найден, false в противном случае
     */
    public boolean isLicenceInUse(MacAddress macAddress) {
        // Compares each device MAC with equals, so a device with a null MAC throws
        // NullPointerException.
        return getDevices().stream().
                filter(device -> device.getMacAddress().equals(macAddress)).count() != 0L;
    }

    /**
     * Перечень всех групп и их подгрупп, начиная со строкового атрибута
     * @return список групп
     */
    public List<Group> getGroupsByStringData() {
        List<Group> list = new ArrayList<Group>();

        for (Group group : groups) {
            group.fillGroupListByStringData(list, null, DataStringProfile.FROM_PARENT);
        }
        return list;
    }

    /**
     * Перечень всех групп и их подгрупп, начиная с источника курсов валют
     * @return список групп
     */
    public List<Group> getGroupsByCurrencyRateSource() {
        List<Group> list = new ArrayList<Group>();

        for (Group group : groups) {
            group.fillGroupListByCurrencySource(list, null);
        }
        return list;
    }

    /**
     * Перечень всех групп и их подгрупп, начиная с источника цен на топливо
     * @return список групп
     */
    public List<Group> getGroupsByPetrolSource() {
        List<Group> list = new ArrayList<>();

        for (Group group : groups) {
            group.fillGroupListByPetrolSource(list, null);
        }
        return list;
    }

    /**
     * Перечень всех групп и их подгрупп, начиная с источника данных об авариях
     * @return список групп
     */
    public List<Group> getGroupsByAlarmSource() {
        List<Group> list = new ArrayList<>();

        for (Group group : groups) {
            group.fillGroupListByAlarmSource(list, null);
        }
        return list;
    }
    /**
     * Получает перечень устройств, отфильтрованный по заданному признаку
     * @param pred Признак для фильтрации устройств
     * @return Список устройств
     */
    private List<Device> getDevicesBy(Predicate<Device> pred) {
        return getDevices().stream().filter(pred).collect(Collectors.toList());
    }

    /**
     * Получает перечень устройств с ограниченной по времени лицензией
     * @return Список устройств с лицензией
     */
    public List<Device> getDevicesWithLimitedTimeLicense() {
        return getDevicesBy(device -> device.getLicenseExpirationDate() != null);
    }

    /**
     * Поиск устройства с заданным идентификатором
     * @param id Искомый идентификатор
     * @return Устройство
     */
    public Device getDevice(UUID id) {
        if (id == null) {
            return null;
        }
        List<Device> devices = getDevicesBy(
                device -> device.getID().equals(id));
        return devices.size() > 0 ? devices.get(0) : null;
    }

    /**
     * Возвращает первую найденную группу, содержащую устройство с данным идентификатором
     * @param deviceID Искомый идентификатор
     * @return Группа устройств
     */
    public Group findGroupByDeviceID(UUID deviceID) {
        if (deviceID == null) {
            return null;
        }
        List<Group> found = getGroupsBy(group -> group.containsDevice(deviceID));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Возвращает список устройств для которых необходимо проверять состояние мониторинга
     * или производить автоматическую синхронизацию времени
     * @return информация о требуемых устройствах
     */
    public List<Device> getDevicesWithAutoSyncTimeOrMonitorState() {
        return getDevicesBy(device -> (device.isAutoSyncTime() || device.isMonitorState()));
    }

    /**
     * Удаляет устройство
     * @param deviceID Идентификатор удаляемого устройства
     * @throws IOException При ошибке ввода-вывода
     */
    public void removeDevice(UUID deviceID) throws IOException {
        Group group = findGroupByDeviceID(deviceID);
        if (group != null) {
            group.removeDevice(getDevice(deviceID));
        }
    }

    /**
     * Удаляет устройство
     * @param device Удаляемое устройство
     * @throws IOException При ошибке ввода-вывода
     */
    public void removeDevice(Device device) throws IOException {
        Group group = findGroupByDeviceID(device.getID());
        if (group != null) {
            group.removeDevice(device);
        }
    }

    /**
     * Проверяет все существующие устройства на валидность
     * @return true, если все устройства в группах валидны, иначе false
     */
    public boolean hasValidDeviceList() {
        boolean result = true;
        for (Device d : getDevices()) {
            // Every device is checked without stopping early; one invalid device makes the result
            // false.
            result = isValidDevice(d) ? result : false;
        }
        return result;
    }

    private boolean isValidDevice(Device d) {
        boolean haveMacAndType = d.getMacAddress() != null && d.getDeviceType() != null;
        // In broadcast mode an IP address is not required, only MAC and type.
        if (useBroadcastAddress) {
            return haveMacAndType;
        }
        boolean hasIp = d.getIpAddress() != null;
        return haveMacAndType && hasIp;
    }

    /**
     * Флаг использования широковещательного адреса для опроса устройств
     * @return true, если для опроса использовать широковещательный, false, если использовать IP адреса устройств
     */
    public boolean isUseBroadcastAddress() {
        return useBroadcastAddress;
    }

    /**
     * Возвращает период опроса устройств
     * @return период опроса в секундах
     */
    public int getDevicePollingPeriod() {
        return devicePollingPeriod;
    }

    /**
     * Устанавливает период опроса устройств в сек.
     * @param devicePollingPeriod период опроса устройств в сек.
     */
    public void setDevicePollingPeriod(int devicePollingPeriod) {
        // Negative periods are clamped to zero; zero itself is kept.
        if (devicePollingPeriod < 0) {
            devicePollingPeriod = 0;
        }
        this.devicePollingPeriod = devicePollingPeriod;
    }

    /**
     * Возвращает период опроса поставщиков данных
     * @return период опроса в секундах
     */
    public int getProvidersPollingPeriod() {
        return providersPollingPeriod;
    }

    /**
     * Устанавливает период опроса поставщиков данных в сек
     * @param providersPollingPeriod период опроса поставщиков данных в сек
     */
    public void setProvidersPollingPeriod(int providersPollingPeriod) {
        if (providersPollingPeriod < 0) {
            providersPollingPeriod = 0;
        }
        this.providersPollingPeriod = providersPollingPeriod;
    }

    public String getLogLevel() {
        if (null == logLevel || logLevel.isEmpty()) {
            return "INFO";
        }

        // A missing or empty level means INFO; any other value is returned upper-cased.
        return logLevel.toUpperCase();
    }

    /**
     * Возвращает директорию проекта
     */
    public static String getProjectDirectory() {
        // APP_HOME takes priority over the working directory; a trailing slash is always appended
        // so callers can concatenate a relative path.
        if (System.getenv().containsKey("APP_HOME")) {
            return System.getenv("APP_HOME") + '/';
        }
        return Paths.get("").toAbsolutePath().toString() + '/';
    }

    private String formulatePath(String base) {
        File path = new File(base);
        String result = getProjectDirectory() + base;
        // An absolute base is used as is (and made when missing); a relative one is appended to
        // the project directory.
        if (path.isAbsolute()) {
            result = base;
        }

        File resultPath = new File(result);
        if (!resultPath.exists()) {
            try {
                // Missing directories are created on every call; failure ends the process via
                // logAndDie with code 100.
                Files.createDirectories(Paths.get(result));
            } catch (IOException ioe) {
                ServiceHelper.logAndDie("Unable to create required directory: " + result,
                        100);
            }
        }

        return result + '/';
    }

    /**
     * Возвращает число устройств, имеющих заданный MAC-адрес.
     * @param macAddress MAC-адрес для проверки
     * @return число устройств
     */
    private int countDevicesWith(MacAddress macAddress) {
        int result = 0;
        for (Device device : getDevices()) {
            if (device.getMacAddress().equals(macAddress)) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Проверяет, имеется ли MAC-адрес по крайней мере у двух устройств.
     */
    public boolean hasSeveralDevicesForOneMACAddress() {
        for (Device device : getDevices()) {
            // Each device counts itself, so any count other than 1 means a shared MAC address.
            if (countDevicesWith(device.getMacAddress()) != 1) {
                return true;
            }
        }
        return false;
    }

    public CommonConfig(CommonConfig commonConfig) {
        this.debug = commonConfig.isDebug();
        this.logLevel = commonConfig.getLogLevel();
        // берём исходное значение в днях, а не пересчитанное в милисекунды
        this.dateTimeSynchronizationPeriod = commonConfig.dateTimeSynchronizationPeriod;
        this.logPath = commonConfig.getLogPath();
        // Stores the resolved path with the project directory and trailing slash, not the raw
        // setting.
        this.licencePath = commonConfig.getLicencePath();
        this.sendEmailNotifications = commonConfig.isSendEmailNotifications();
        this.mailConfig = commonConfig.getMailConfig();
        // Copies the list but not the groups, so both configs share the same Group objects.
        this.groups = new ArrayList<>(commonConfig.getGroups());
        this.devicePollingPeriod = commonConfig.getDevicePollingPeriod();
        this.useBroadcastAddress = commonConfig.isUseBroadcastAddress();
        this.providersPollingPeriod = commonConfig.getProvidersPollingPeriod();
    }

    /**
     * Создание общей конфигурации с загрузкой необходимых
     * параметров из файла конфигурации
     * @param externalConfigFile путь и имя файла конфигурации
     */
    public CommonConfig(String externalConfigFile) {
        // Without an explicit file, conf/config.json under the project directory is loaded.
        this(ServiceHelper.loadJsonConfigFile(externalConfigFile != null ?
                            externalConfigFile : (getProjectDirectory() + CONFIG_LOCATION), CommonConfig.class));
        // Needed because the copy constructor leaves groups pointing at the temporary loaded
        // config.
        setupReferences();
    }

    /**
     * Конструктор по умолчанию
     */
    public CommonConfig() {
    }

    /**
     * Устанавливает ссылки обратно на конфигурацию, хранимые в группах
     */
    public void setupReferences() {
        for (Group group : groups) {
            group.setConfig(this);
        }
    }

    /**
     * Установка контроля отсылки email уведомлений
     * @param needToSend контролировать (true) или нет (false)
     */
    public void setSendEmailNotifications(boolean needToSend) {
        this.sendEmailNotifications = needToSend;
    }
}
