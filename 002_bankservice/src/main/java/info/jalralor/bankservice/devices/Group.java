package info.jalralor.bankservice.devices;

import info.jalralor.bankservice.config.AlarmProviderConfig;
import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.config.CurrencyProviderConfig;
import info.jalralor.bankservice.config.PetrolProviderConfig;
import info.jalralor.bankservice.providers.CentralBankDataProvider;
import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.InfoProvider;
import info.jalralor.bankservice.providers.JsonDataProvider;
import info.jalralor.bankservice.providers.JsonPetrolDataProvider;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.bankservice.providers.RandomDataProvider;
import info.jalralor.bankservice.providers.RandomPetrolDataProvider;
import info.jalralor.bankservice.web.currencies.DataProviderType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Описывает группу устройств. Девайсы могут быть сгруппированы в функциональные
 * группы, например, по адресу расположения банкоматов, источнику валютных курсов,
 * источнику данных для тикера или по другим признакам
 */
public class Group {
    /**
     * Each provider config set here overrides the parent's. When it is null, the fillGroupListBy*
     * methods use the one passed down from the higher level.
     */
    private CurrencyProviderConfig currencyProviderConfig;
    private PetrolProviderConfig petrolProviderConfig;
    private List<Group> groups = new ArrayList<>();
    private List<Device> devices = new ArrayList<>();
    /**
     * The ID is random per instance and is never reassigned. Base groups built in pushToBaseGroup
     * therefore get their own fresh IDs, distinct from any real group.
     */
    private UUID id = UUID.randomUUID();
    private AlarmProviderConfig alarmProviderConfig;
    private String name = "";
    /**
     * FROM_PARENT makes fillGroupListByStringData take the profile passed down from the parent
     * instead of this value.
     */
    private DataStringProfile commonTickerMode = DataStringProfile.STATIC; // Общий режим отображения данных для панелей группы
    private String commonStringData = ""; // Общие данные для панелей группы (независимо от параметров алармов и валют)


    /**
     * The transient keyword keeps the config out of Java serialization. After loading, it stays
     * null until setConfig or addSubgroup/addDevice on a parent assigns it.
     */
    private transient CommonConfig config;

    /**
     * Конструит экземпляр класса на основе переданных данных
     * @param subgroups массив подгрупп групп (подгруппа - экземпляр этотго же класса)
     * @param devices массив устройств, входящих в группу (без учета подгрупп)
     * @param groupName имя группы
     * @param currencyProviderConfig конфигурация поставщика данных о курсах валют для данной группы
     * @param petrolProviderConfig конфигурация поставщика данных о ценах на топливо для данной группы
     * @param alarmProviderConfig конфигурация поставщика данных о источнике сигнала тревоги для данной группы
     * @param stringData тикер для оповестительных панелей данной группы
     * @param tickerMode признак режима тикера - СТАТИК или ТИКЕР
     * @param config конфигурация для данной группы
     */
     public Group (List<Group> subgroups,
                  List<Device> devices,
                  String groupName, 
                  CurrencyProviderConfig currencyProviderConfig,
                  PetrolProviderConfig petrolProviderConfig,
                  AlarmProviderConfig alarmProviderConfig,
                  String stringData,
                  DataStringProfile tickerMode,
                  CommonConfig config) {        
        // Null subgroups, devices or name fall back to the field defaults, and a null tickerMode
        // becomes STATIC. stringData is stored as is and may be null. The lists are kept as
        // passed, and the constructor does not push config into them; only setConfig, addSubgroup
        // and addDevice do that.
        this.alarmProviderConfig = alarmProviderConfig;
        this.currencyProviderConfig = currencyProviderConfig;
        this.petrolProviderConfig = petrolProviderConfig;
        if (subgroups != null)
            this.groups = subgroups;
        if (devices != null)
            this.devices = devices;
        if (groupName != null)
            this.name = groupName;
        this.commonStringData = stringData;
        // This keeps commonTickerMode non-null after construction. setSpeedOfDataString can still
        // store null.
        this.commonTickerMode = tickerMode == null ? DataStringProfile.STATIC : tickerMode;
        this.config = config;
    }
    
    /**
     * Устанавливает общий (для всех панелей группы) текст данных, который должен
     * отображаться на всех панелях оповещения. Если данный текст не задан, то
     * берется текст верхней по иерархии группы (ее parent)
     * @param commonStringData общий текст данных для всех панелей оповещения в рамках
     * текущей группы
     */
    public void setCommonStringData(String commonStringData) {
        this.commonStringData = commonStringData;
    }
    
    /**
     * Возвращает общие данные для всех панелей в рамках текущей группы
     * @return общие данные для всех панелей в рамках текущей группы
     */
    public String getCommonStringData() {
        return this.commonStringData;
    }
    
    /**
     * Конструктор по умолчанию
     */
    public Group() {
    }

    /**
     * Устанавливает общий для всех коммуникационных панелей текущей группы режим
     * тикера (бегущая строка / в центре)
     * @param mode Режим отображения
     */
    public void setSpeedOfDataString(DataStringProfile mode) {
        this.commonTickerMode = mode;
    }
    
    /**
     * Возвращает признак режима отображения данных в тикере
     * @return признак стиля представления данных
     */
    public DataStringProfile getSpeedOfDataString() {
        return this.commonTickerMode;
    }
    
    /**
     * Дает список доступных из группы девайсов, без учета подгрупп
     * @return список девайсов, входящих в данную группу
     */
    public List<Device> getDevices() {
        // A read-only view over the live list, so later add/remove calls show through it. Changes
        // must go through addDevice/removeDevice.
        return Collections.unmodifiableList(this.devices);
    }
    
    /**
     * Дает ID группы, который был выдан системой в момент создания экземпляра группы
     * @return UUID идентификатор группы, отличный от имени группы
     */
    public UUID getID() {
        return this.id;
    }
    
    /**
     * Возвращает экземпляр конфигурации, связанный с данной группой
     * @return конфигурация, связанная с данной группой
     */
    public CommonConfig getConfig() {
        return this.config;
    }
    
    /**
     * Устанавливает новую конфигурацию для группы (и для всех дочерних групп и
     * девайсов)
     * @param config новая конфигурация
     */
    public void setConfig(CommonConfig config) {
        // This propagates recursively through the whole subtree, so every descendant group and
        // device ends up sharing this one config instance.
        this.config = config;
        
        groups.forEach(group -> group.setConfig(config));
        devices.forEach(device -> device.setConfig(config));
    }
    
    /**
     * Метод для добавления в текущую группу новой подгруппы
     * @param group экземпляр новой подгруппы
     */
    public void addSubgroup(Group group) {
        // A null group is ignored silently.
        if (group == null)
            return;
        
        // The child and its whole subtree are switched to this group's config, replacing whatever
        // they had.
        group.setConfig(this.config);
        groups.add(group);        
    }

    /**
     * Удаляет подгруппу из текущей группы
     * @param group удаляемая подгруппа
     */
    public void removeSubgroup(Group group) {
        groups.remove(group);
    }
    
    /**
     * Дает список устройств, удовлетворяющих заданному предикату
     * @param predicate предикат для фильтра списка девайсов
     * @return отфильтрованный по заданному предикату список 
     */
    public List<Device> getDevices(Predicate<Device> predicate) {
        // Unlike getDevices(), this returns a new list, so callers can modify it without touching
        // the group.
        return this.getDevices()
                   .stream()
                   .filter(predicate)
                   .collect(Collectors.toList());
    }
    
    /**
     * Удаляет переданный девайс из группы
     * @param device удаляемый девайс
     * @throws IOException в случае проблемы с удалением лицензии с удаляемого девайса
     */
    public void removeDevice(Device device) throws IOException {
        if (device == null)
            return;

        // The license is removed first. If this throws IOException, the device stays in the list
        // and the exception goes to the caller.
        device.removeLicenseFile();
        devices.remove(device);
    }
    
    /**
     * Удаляет все устройства группы, не трогая группы подуровней
     * @throws IOException в случае проблемы с удалением лицензии с какого-либо девайса
     */
    public void removeDevices() throws IOException {
        // Each pass removes the head element via removeDevice. An IOException stops the loop,
        // leaving the rest of the devices in place.
        while (!devices.isEmpty()) {
            this.removeDevice(devices.get(0));
        }
    }
    
    /**
     * Удаляет все устройства группы и все группы подуровней, после чего очищает
     * объекты. После выполнения данного метода экземпляр объекта Group может быть
     * удален из возможного списка групп.
     * @throws IOException в случае невозможности удаления лицензии с какого-либо
     * из устройств группы
     */
    public void destroy() throws IOException {
        // Own devices go first, then each subgroup's tree depth-first. A subgroup leaves the list
        // only after its destroy completed, so a failure leaves it still attached.
        this.removeDevices();
        
        while (!groups.isEmpty()) {
            groups.get(0).destroy();
            groups.remove(0);
        }
    }
    
    /**
     * Добавляет в группу новый экземпляр девайса
     * @param device экземпляр добавляемого девайса
     */
    public void addDevice(Device device) {
        if (device == null)
            return;
        
        device.setConfig(this.config);
        devices.add(device);
    }
    
    /**
     * Проверяет наличие в группе девайса с требуемым ID
     * @param deviceID искомый ID девайса
     * @return true в случае наличия данного ID хотя бы на 1 устройстве группы (без учета подгрупп)
     */
    public boolean containsDevice(UUID deviceID) {
        // A null ID is reported as not found, with no exception.
        if (deviceID == null)
            return false;
        
        return !devices.stream()
                       .filter(device -> device.getID().equals(deviceID))
                       .collect(Collectors.toList())
                       .isEmpty();
    }
    
    /**
     * Формирует список всех устройств, содержащихся в данной группе и в ее
     * подгруппах
     * @param list экземпляр списка, в который нужно внедрять данные
     */
    public void fillListByGroupAndSubgroupDevices(List<Device> list) {
        if (list == null)
            list = new ArrayList<>();

        // Order is this group's direct devices first, then each subgroup's devices depth-first, in
        // subgroup order.
        list.addAll(Collections.unmodifiableList(devices));
        for (Group group : groups) {
            group.fillListByGroupAndSubgroupDevices(list);
        }
    }
    
    /**
     * Дает все девайсы группы для которых включен признак оповещения об алармах
     * @return список девайсов с признаком оповещения
     */
    public List<Device> getDevicesWithAlarm() {
        return this.getDevices(device -> device.shouldTriggerAlarm());
    }
    
    /**
     * Дает все девайсы группы для которых включен признак транслирования курса валют
     * на коммуникационную панель
     * @return список девайсов с признаком AllowSetupCurrency
     */
    public List<Device> getDevicesWithCurrencyPanel() {
        return this.getDevices(device -> device.shouldSetupCurrencies());
    }
    
    /**
     * Дает все девайсы группы для которых включен признак транслирования цены
     * на топливо в коммуникационную панель
     * @return список девайсов с признаком установки цен на топливо
     */
    public List<Device> getDevicesWithPetrolPanel() {
        return this.getDevices(device -> device.shouldSetupPetrols());
    }
    
    /**
     * Метод доступа к конфигурации необходимой для мониторинга алаармов
     * @return  экземпляр поставщика данных для алармов
     */
    public AlarmProviderConfig getAlarmProviderConfig() {
        return this.alarmProviderConfig;
    }    
    
    /**
     * Устанавливает конфигурацию поставщика данных об алармах
     * @param config устанавливаемая конфигурация поставщика данных об алармах
     */
    public void setAlarmProviderConfig(AlarmProviderConfig config) {
        this.alarmProviderConfig = config;
    }
    
    /**
     * Метод доступа к конфигурации необходимой для обновления курса валют
     * @return конфигурация поставщика данных о курсах валют
     */
    public CurrencyProviderConfig getCurrencyProviderConfig() {
        return this.currencyProviderConfig;
    }
    
    /**
     * Устанавливает конфигурацию поставщика данных о курсе валют
     * @param currencyProviderConfig новая конфигурация для поставщика данных
     */
    public void setCurrencyProviderConfig(CurrencyProviderConfig currencyProviderConfig) {
        this.currencyProviderConfig = currencyProviderConfig;
    }
    
    /**
     * Метод доступа к конфигурации необходимой для обновления цен на топливо
     * @return конфигурация поставщика данных о ценах на топливо
     */
    public PetrolProviderConfig getPetrolProviderConfig() {
        return this.petrolProviderConfig;
    }
    
    /**
     * Устанавливает конфигурацию поставщика данных о ценах на топливо
     * @param petrolProviderConfig новая конфигурация для поставщика данных
     */
    public void setPetrolProviderConfig(PetrolProviderConfig petrolProviderConfig) {
        this.petrolProviderConfig = petrolProviderConfig;
    }

    /**
     * Устанавливает новое имя данной группы. Новое имя никак не проверяется, но может быть пустым
     * @param newName новое имя данной группы
     */
    public void setName(String newName) {
        this.name = newName == null ? "" : newName;
    }

    /**
     * Дает имя данной группы
     * @return имя данной группы
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Дает список дочерних групп данной группы. При этом сами вложенные группы
     * также могут содержать вложенные группы.
     * @return список прямых дочерних групп
     */
    public List<Group> getSubgroups() {
        return Collections.unmodifiableList(this.groups);
    }

    /**
     * Заполняет массив групп данной группой и всеми ее дочерними группами
     * на всех уровнях вложенности
     * @param list массив для наполнения всеми существующими группами
     */
    public void fillGroupList(List<Group> list) {
        if (list == null)
            list = new ArrayList<>();
        
        // Pre-order: a group always precedes its descendants in the list.
        list.add(this);
        
        for (Group group : groups) {
            group.fillGroupList(list);
        }
    }
    
    /**
     * Дополняет переданный массив данными о группах, сгрупированными по признаку
     * одинаковости источника данных об алармах
     * @param list массив с группами, который будет дополнен
     * @param higherLevelConfig источник данных об алармах с верхнего уровня иерархии
     * (если данные об алармах берутся по иерархии parent-child, а не по реальным привязкам
     * групп)
     */
    public void fillGroupListByAlarmSource(List<Group> list, AlarmProviderConfig higherLevelConfig) {
        // Effective source: the group's own config if set, otherwise the one inherited from above.
        // For example, a child with no config under a parent with config A is grouped under A.
        AlarmProviderConfig config = this.alarmProviderConfig == null ? higherLevelConfig : this.alarmProviderConfig;

        if (list == null)
            list = new ArrayList<>();
        
        // Base groups are matched by equals on the config. Two null configs also match, so groups
        // without any alarm source share one base group.
        pushToBaseGroup (list, 
                   candidate -> (candidate.getAlarmProviderConfig() == null && config == null) ||
                                (candidate.getAlarmProviderConfig() != null && candidate.getAlarmProviderConfig().equals(config)),
                   null,
                   null,
                   config,
                   null,
                   null);
                 
        for (Group group : groups) {
            group.fillGroupListByAlarmSource(list, config);
        }
    }  
    
    /**
     * Дополняет переданный массив данными о группах, сгрупированными по признаку
     * одинаковости текстовых данных для панелей - текстов и стилей отображения
     * @param list массив с группами, который будет дополнен
     * @param higherLevelStringData текст с верхнего уровня иерархии
     * @param higherLevelStringProfile профиль отображения текста с
     * верхнего уровня иерархии
     */
    public void fillGroupListByStringData(List<Group> list, String higherLevelStringData, DataStringProfile higherLevelStringProfile) {
        // A null or empty text inherits the parent's text. For example, the parent has "Rates",
        // the child has "". The child is grouped with "Rates" and passes "Rates" down to its own
        // subgroups.
        String string = (this.commonStringData == null || this.commonStringData.isEmpty()) ? 
                           higherLevelStringData : 
                           this.commonStringData;
                
        // Only FROM_PARENT inherits. Any other profile, including STATIC, overrides the parent's.
        DataStringProfile dataStringProfile = (this.commonTickerMode == DataStringProfile.FROM_PARENT) ? 
                                                            higherLevelStringProfile : 
                                                            this.commonTickerMode;

        if (list == null)
            list = new ArrayList<>();
        
        // A base group matches when both texts are equal and the profiles are identical. When both
        // texts are null, the profile is not compared.
        pushToBaseGroup (list, 
                   candidate -> (candidate.getCommonStringData() == null && string == null) ||
                                (candidate.getCommonStringData() != null && candidate.getCommonStringData().equals(string) && (candidate.getSpeedOfDataString() == dataStringProfile)),
                   null,
                   null,
                   null,
                   string,
                   dataStringProfile);
                 
        for (Group group : groups) {
            group.fillGroupListByStringData(list, string, dataStringProfile);
        }
    } 
    
    /**
     * Дополняет переданный массив данными о группах, сгрупированными по признаку
     * одинаковости источника данных о курсах валют
     * @param list массив с группами, который будет дополнен
     * @param higherLevelConfig источник данных о курсах валют с верхнего уровня иерархии (если
     * данные о курсах валют берутся по иерархии parent-child, а не по реальным привязкам
     * групп)
     */
    public void fillGroupListByCurrencySource(List<Group> list, CurrencyProviderConfig higherLevelConfig) {
        // The same inheritance rule as for alarms: own currency config first, otherwise the
        // parent's.
        CurrencyProviderConfig config = this.currencyProviderConfig == null ? higherLevelConfig : this.currencyProviderConfig;

        if (list == null)
            list = new ArrayList<>();
        
        pushToBaseGroup (list, 
                   candidate -> (candidate.getCurrencyProviderConfig() == null && config == null) ||
                                (candidate.getCurrencyProviderConfig() != null && candidate.getCurrencyProviderConfig().equals(config)),
                   config,
                   null,
                   null,
                   null,
                   null);
                 
        for (Group group : groups) {
            group.fillGroupListByCurrencySource(list, config);
        }
    }    
    
    
    /**
     * Дополняет переданный массив данными о группах, сгрупированными по признаку
     * одинаковости источника данных о ценах на топливо
     * @param list массив с группами, который будет дополнен
     * @param higherLevelConfig источник данных о ценах на топливо с верхнего уровня иерархии (если
     * данные о ценах на топливо берутся по иерархии parent-child, а не по реальным привязкам
     * групп)
     */
    public void fillGroupListByPetrolSource(List<Group> list, PetrolProviderConfig higherLevelConfig) {
        // The same inheritance rule: own petrol config first, otherwise the parent's.
        PetrolProviderConfig config = this.petrolProviderConfig == null ? higherLevelConfig : this.petrolProviderConfig;

        if (list == null)
            list = new ArrayList<>();
        
        pushToBaseGroup (list, 
                   candidate -> (candidate.getPetrolProviderConfig() == null && config == null) ||
                                (candidate.getPetrolProviderConfig() != null && candidate.getPetrolProviderConfig().equals(config)),
                   null,
                   config,
                   null,
                   null,
                   null);
                 
        for (Group group : groups) {
            group.fillGroupListByPetrolSource(list, config);
        }
    }

    /**
     * Дополняет переданный в метод список группами с равными источниками данных
     * (алармы, валюты, топливо или текстовые данные).
     * При этом также формирует в списке базовую группу, которая содержит только
     * тот источник данных, по которым собраны группы с одинаковыми источниками. В
     * эту базовую группу текущая группа добавляется как подгруппа.
     * @param list список базовых групп
     * @param predicate предикат для выборки групп с совпадающими настройками
     * @param currencyProviderConfig дефолтная настройка поставщика данных по валютам
     * @param petrolProviderConfig дефолтная настройка поставщика данных по топливу
     * @param alarmProviderConfig дефолтная настройка поставщика данных по алармам
     * @param stringData текстовые данные для базовой группы
     * @param dataStringProfile профиль отображения текстовых данных для базовой группы
     */
    private void pushToBaseGroup (List<Group> list,
                                  Predicate<Group> predicate,
                                  CurrencyProviderConfig currencyProviderConfig,
                                  PetrolProviderConfig petrolProviderConfig,
                                  AlarmProviderConfig alarmProviderConfig,
                                  String stringData,
                                  DataStringProfile dataStringProfile) {
        // Only the first matching base group is used, so the list holds at most one base group per
        // distinct source. A new base group carries only the single source passed in (the others
        // are null) and shares this group's config.
        Group baseGroup;
        // The predicate is run against the base groups already in the list, not against real
        // groups.
        List<Group> equalsProviderGroups = list.stream()
                                               .filter(predicate)
                                               .collect(Collectors.toList());
        if (equalsProviderGroups.size() > 0) {
            baseGroup = equalsProviderGroups.get(0);
        } else {
            // Не забываем задавать возможную конфигурацию
            baseGroup = new Group(null, null, null, currencyProviderConfig, petrolProviderConfig, alarmProviderConfig, stringData, dataStringProfile, this.config);
            // Добавляем в базовую группу
            list.add(baseGroup);
        }

        // В базовую группу добавляем оригинальную группы
        baseGroup.addSubgroup(this);
    }    
    
    /**
     * Создает поставщика данных о курсах валют согласно конфигурации из currencyProviderConfig.
     * В том числе отдает созданного поставщика данных с подключенным обработчиком
     * @param listener обработчик событий поставщика данных
     * @return поставщика данных, сконфигурированного согласно currencyProviderConfig
     */
    public InfoProvider<CurrencyRate> createCurrencyRateProvider(BiConsumer<List<CurrencyRate>, Group> listener) {
        // currencyProviderConfig must be non-null here. A null type or STUB gives the random
        // provider. A type matching none of the branches leaves the result null.
        InfoProvider<CurrencyRate> currencyRateProvider = null;
        if (this.currencyProviderConfig.getDataProviderType() == null ||
            this.currencyProviderConfig.getDataProviderType().equals(DataProviderType.STUB)) {
            currencyRateProvider = new RandomDataProvider();
        } else if (this.currencyProviderConfig.getDataProviderType() == null ||
            this.currencyProviderConfig.getDataProviderType().equals(DataProviderType.JSON)){
            currencyRateProvider = new JsonDataProvider(this.currencyProviderConfig.getUrl());
        } else if (this.currencyProviderConfig.getDataProviderType() == null || 
            this.currencyProviderConfig.getDataProviderType().equals(DataProviderType.CENTRAL_BANK_RF)) {
            currencyRateProvider = new CentralBankDataProvider(this.currencyProviderConfig.getUrl(), 
                                                               this.currencyProviderConfig.getCurrencyAdjustments(),
                                                               true);
        }
        
        // The listener is registered only when a provider was created. With an unmatched type, the
        // caller gets null and no listener is attached.
        if (currencyRateProvider != null && listener != null)
            currencyRateProvider.registerRateChangeListener(listener);

        return currencyRateProvider;
    }
        
    /**
     * Создает поставщика данных цен на топливо согласно конфигурации из petrolProviderConfig.
     * В том числе отдает созданного поставщика данных с подключенным обработчиком
     * @param listener обработчик событий поставщика данных
     * @return поставщика данных, сконфигурированного согласно petrolProviderConfig
     */
    public InfoProvider<Petrol> createPetrolPriceProvider(BiConsumer<List<Petrol>, Group> listener) {
        // petrolProviderConfig must be non-null. Only a null type, STUB and JSON are handled; any
        // other type returns null.
        InfoProvider<Petrol> petrolPriceProvider = null;
        if (this.petrolProviderConfig.getDataProviderType() == null ||
            this.petrolProviderConfig.getDataProviderType().equals(DataProviderType.STUB)) {
            petrolPriceProvider = new RandomPetrolDataProvider();
        } else if (this.petrolProviderConfig.getDataProviderType().equals(DataProviderType.JSON)){
            petrolPriceProvider = new JsonPetrolDataProvider(this.petrolProviderConfig.getUrl());
        }
        
        if (petrolPriceProvider != null && listener != null)
            petrolPriceProvider.registerRateChangeListener(listener);
        
        return petrolPriceProvider;
    }    

    /**
     * Дает строковое представление группы
     * @return строковое представление группы
     */
    @Override
    public String toString() {
        // Only the name, device count, currency type and alarm URL are shown. An empty name prints
        // as "No name".
        return (this.name.isEmpty() ? "No name" : this.name) + ". Devices: " + 
                (this.devices == null ? 0 : this.devices.size()) + 
                ". Currency provider: " + (this.currencyProviderConfig == null ? 
                "not specified" : this.currencyProviderConfig.getDataProviderType()) + ". Alarm provider: " + 
                (this.alarmProviderConfig == null ? "not specified" : this.alarmProviderConfig.getUrl());
    }
}
