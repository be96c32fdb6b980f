/*
 * Holds one display device's settings, validates them, checks its licence and tracks whether the
 * device answers. Form input goes through checkForm, which validates the fields and checks the
 * licence against the MAC taken from the file name. setDevice then stores the file and values and
 * pushes the ticker text to the panel. getPanel builds a panel object for deviceType on each call,
 * and the should* methods query its capabilities. handleSuccess and handleError share the
 * missedResponses counter behind isAlive. checkLicences, handleSuccess and handleError read
 * config, so setConfig must run before them.
 */
package info.jalralor.bankservice.devices;

import com.google.common.base.Throwables;

import info.jalralor.bankservice.ServiceHelper;
import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.services.MailService;
import info.jalralor.bankservice.services.Message;
import info.jalralor.bankservice.web.config.ConfigManager;
import info.jalralor.bankservice.web.petrol.PetrolMark;
import info.jalralor.bankservice.web.petrol.PetrolMatrixType;
import info.jalralor.licence.DateFormatter;
import info.jalralor.licence.LicenceUtil;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.IpAddress;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.mega.net.Packet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Weeks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class Device {
	private String name;
	private MacAddress macAddress;
	private IpAddress ipAddress;
	/**
	 * These are the remote-control codes used until the form supplies new ones. The getters reduce
	 * them modulo 10000.
	 */
	private short remoteControlUserPassword = 2222;
	private short remoteControlAdminPassword = 1111;
	private UUID id;
	private final transient Logger logger = LoggerFactory.getLogger(Device.class);

	/**
	 * Set by checkForm and checkLicences from the result of licence verification. It is transient,
	 * so it is not kept when the object is serialized.
	 */
	public transient boolean keyOk;
	/**
	 * This is a relative path, so removeLicenseFile resolves it against the working directory
	 * rather than the project directory used elsewhere.
	 */
	private static String LICENCE_FILES_DIRECTORY = "licences";


	private String stringData = "";
	/**
	 * FROM_PARENT is stored as chosen; it is resolved to the group's profile only when text is
	 * sent to the panel.
	 */
	private DataStringProfile tickerMode = DataStringProfile.FROM_PARENT;

	/**
	 * -1 is the lower bound that getBrightness allows.
	 */
	private int brightness = -1;
	private Boolean autoBrightness = null;

	private String licenseExpirationDate;
	private boolean monitorState = true;
	private boolean autoSyncTime = true;
	private List<String> currencies = new ArrayList<>();
	private List<PetrolMark> petrolMarks = new ArrayList<>();
	private boolean showTime;
	private int petrolMatrixCount;
	private PetrolMatrixType petrolMatrixType;

	private FirmwareType deviceType = FirmwareType.UNDEFINED;

	private transient boolean isTestDevice = false;

	private boolean playAlarm = true;
	private transient boolean isValid = false;
	/**
	 * Counts consecutive failed replies. handleSuccess resets it, and isAlive turns false once it
	 * reaches MAX_MISSING_RESPONSES (5).
	 */
	private transient int missedResponses;
	private transient CommonConfig config;
	private static final int MAX_MISSING_RESPONSES = 5;


	public Device() {
	}

	/**
	 * Validates a form that may carry a new licence file. The MAC comes from the file stem, so a
	 * file named "<mac with dashes>.lic" yields the colon-separated form. An empty upload is
	 * accepted only when the edited device already has a MAC. keyOk is set on this object, not on
	 * device, and I/O failures become error messages. Requires a non-null original file name.
	 */
	public List<String> checkForm(String name, String ipAddress, Device device, MultipartFile file, Integer brightness, ConfigManager configManager) {
		List<String> errors = checkFormFields(name, ipAddress, brightness);
		String macAddress = file.getOriginalFilename().split("\\.")[0].replace('-', ':');
		/**
		 * Проверка выбранного файла
		 */
		if (file.isEmpty() && device.macAddress == null) {
			errors.add("Пожалуйста прикрепите файл лицензии");
		}
		if (!file.isEmpty() && !MacAddress.isAddress(macAddress)) {
			errors.add("MAC-адрес некорректный");
		}

		if (!file.isEmpty() && MacAddress.isAddress(macAddress)) {
			try {
				MacAddress mac = MacAddress.parse(macAddress);
				if (!checkLicenceFile(mac, file.getInputStream())) {
					this.keyOk = false;
					errors.add("Указанный файл не является лицензией");
				} else {
					this.keyOk = true;
				}

			} catch (IOException e) {
				errors.add(e.getMessage());
			}
		}
		return errors;
	}

	/**
	 * Runs the same field checks, but reads the licence from the stored file under the project's
	 * licences directory. That file is named from the MAC with colons turned into dashes, and a
	 * missing file is reported as an error.
	 */
	public List<String> checkForm(String name, String ipAddress, Device device, MacAddress macAddress, Integer brightness, ConfigManager configManager) {
		List<String> errors = checkFormFields(name, ipAddress, brightness);
		File fileN = new File(CommonConfig.getProjectDirectory() + "licences/" + macAddress.toString().replace(':', '-') + ".lic");


		if (fileN.exists()) {
			try {


				if (!checkLicenceFile(macAddress, new FileInputStream(fileN))) {
					this.keyOk = false;
					errors.add("Указанный файл не является лицензией");
				} else {
					this.keyOk = true;
				}


			} catch (IOException e) {
				errors.add(e.getMessage());
			}
		} else {
			errors.add("Пожалуйста прикрепите файл лицензии (Файл не найден)");
		}


		return errors;
	}

	/**
	 * Индексы полей в массиве данных, переданных с формы устройства
	 */
	private enum FormField {
		/**
		 * The ordinal order must match the position of each value in the formFields array that
		 * setDevice reads; reordering the constants shifts every index.
		 */
		NAME,IPADDRESS,CURRENCIES,PETROLS,USERIRPASSWORD,ADMINIRPASSWORD,AUTOBRIGHTNESS,SPEEDOFDATASTRING,STRINGDATA;
	}


    /**
	 * @param file файл лицензии (его имя содержит MAC-адрес устройства)
	 * @param formFields массив строк, где собраны данные с формы
	 * @param brightness яркость устройства
	 * @param groupID id группы, скорость строки которой берётся при значении "Согласно группе"
	 * @param configManager менеджер конфигурации
     */
	public void setDevice(MultipartFile file, String[] formFields,int brightness,UUID groupID, ConfigManager configManager) {
		// Derives the MAC from the file stem. An empty stem keeps the current MAC and skips
		// storing the file.
		String macAddressString = file.getOriginalFilename().split("\\.")[0].replace('-', ':');
		if(!macAddressString.equals("")) {
			macAddress = MacAddress.parse(macAddressString);
			try {
				Path licencesDir = Paths.get(CommonConfig.getProjectDirectory() + "licences").normalize();
				// Normalizing the path and comparing its parent keeps the upload inside the
				// licences directory. A name such as "../x.lic" resolves elsewhere and is
				// rejected.
				Path target = licencesDir.resolve(file.getOriginalFilename()).normalize();
				if (target.getParent() == null || !target.getParent().equals(licencesDir)) {
					throw new IOException("Invalid licence file name: " + file.getOriginalFilename());
				}
				file.transferTo(new File(target.toUri()));
			} catch (IOException e) {
				// A failed save is only printed, and the rest of the form is still applied.
				e.printStackTrace();
			}
		}

		name=formFields[FormField.NAME.ordinal()];
		ipAddress=IpAddress.parse(formFields[FormField.IPADDRESS.ordinal()]);

		// The lists are cleared and rebuilt from ";"-separated text, so an empty field leaves no
		// currencies or petrol marks.
		clearCurrencies();
		if (!formFields[FormField.CURRENCIES.ordinal()].isEmpty()) {
			for (String curr : formFields[FormField.CURRENCIES.ordinal()].split(";")) {
				addCurrency(curr);
			}
		}

		clearPetrolMarks();
		if (!formFields[FormField.PETROLS.ordinal()].isEmpty()) {
			for (String petr : formFields[FormField.PETROLS.ordinal()].split(";")) {
				addPetrolMark(PetrolMark.Companion.fromPetrolName(petr));
			}
		}

		// An empty code field keeps the previous value. Non-numeric text, or text outside the
		// short range, throws NumberFormatException.
		if (!formFields[FormField.USERIRPASSWORD.ordinal()].isEmpty()) {
			remoteControlUserPassword = Short.parseShort(formFields[FormField.USERIRPASSWORD.ordinal()]);
		}

		if (!formFields[FormField.ADMINIRPASSWORD.ordinal()].isEmpty()) {
			remoteControlAdminPassword = Short.parseShort(formFields[FormField.ADMINIRPASSWORD.ordinal()]);
		}

		this.brightness = brightness;

		// True only when the first comma-separated token is exactly "autoBrightness"; any other
		// value, including empty, gives false.
		autoBrightness = formFields[FormField.AUTOBRIGHTNESS.ordinal()].split(",")[0].equals("autoBrightness");

		// Sets the posted ticker text and its speed; the group's profile is passed
		// in case FROM_PARENT is chosen.
		setStringDataWithSpeed(formFields[FormField.STRINGDATA.ordinal()], DataStringProfile.fromDesc(formFields[FormField.SPEEDOFDATASTRING.ordinal()]), configManager.readConfiguration().getGroup(groupID).getSpeedOfDataString());
	}

	/**
	 * Verifies the stored licence for this MAC against the bundled certificate. On failure it
	 * prints, logs and raises a message linking to the device's edit page. getID runs first so
	 * that id is set before it goes into those messages. Requires config and a MAC.
	 */
	public void checkLicences() {
		File licenceFilePath = new File(config.getLicencePath(), macAddress.toString().replace(":", "-") + ".lic");
		this.getID();
		try {
			FileInputStream licenceFileStream = new FileInputStream(licenceFilePath);
			InputStream licenceCertStream = ServiceHelper.class.getResourceAsStream("/licence.cer");
			if (LicenceUtil.verify(new ByteArrayInputStream(macAddress.getBytes()), licenceCertStream, licenceFileStream)) {
				this.keyOk = true;
			} else {
				this.keyOk = false;
				System.out.print("\n" + "Табло: [" + name + " " + macAddress + "] " + "Недействительный ключ." + "" + '\n');
				logger.error("Табло: [" + name + " " + macAddress + "] " + "Недействительный ключ.");
				// onMessage is passed as the callback; for type 1 it answers true while keyOk
				// stays false.
				new Message().add("Табло: [" + name + " " + macAddress + "] " + "Недействительный ключ.", 1, id, "/devices/" + config.findGroupByDeviceID(id).getID() + "/edit_device/" + id, tip -> onMessage(tip));
			}
		} catch (IOException e) {
			this.keyOk = false;
			System.out.print("\n" + "Табло: [" + name + " " + macAddress + "] " + e.getMessage() + '\n');
			logger.error("Табло: [" + name + " " + macAddress + "] " + e.getMessage());
			new Message().add("Табло: [" + name + " " + macAddress + "] " + e.getMessage(), 1, id, "/devices/" + config.findGroupByDeviceID(id).getID() + "/edit_device/" + id, tip -> onMessage(tip));
		}
	}

	private List<String> checkFormFields(String name, String ipAddress, Integer brightness) {
		List<String> errors = new ArrayList<>();
		// The name must fit within Panel.MAX_NAME_LENGTH. It must start with a Latin or Cyrillic
		// letter, followed by letters, digits or whitespace, so an empty name fails.
		if (name.length() > Panel.MAX_NAME_LENGTH) {
			errors.add("Имя файла не должно превышать 30 символов");
		}

		if (!name.matches("[a-zA-Zа-яА-ЯёЁ][a-zA-Zа-яА-ЯёЁ\\d\\s]*")) {
			errors.add("Можно использовать только русские и английские буквы и цифры в названии");
		}

		if (!IpAddress.isAddress(ipAddress)) {
			errors.add("IP-адрес некорректный");
		}
		if (brightness == null) {
			errors.add("Поле яркости должно быть заполнено");
		}

		return errors;
	}

	/**
	 * Only type 1 is recognised, and it reports whether the licence key is currently invalid.
	 */
	private boolean onMessage(int type) {
		switch (type) {
			case 1:
				return !this.keyOk;
			default:
				return false;
		}
	}

	@Deprecated
	private boolean checkLicenceFile(MacAddress macAddress, InputStream file) {
		InputStream licenceCertStream = ServiceHelper.class.getResourceAsStream("/licence.cer");
		try {
			if (LicenceUtil.verify(new ByteArrayInputStream(macAddress.getBytes()), licenceCertStream, file)) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
	}


	public CommonConfig getConfig() {
		return config;
	}

	public void setConfig(CommonConfig config) {
		this.config = config;
	}

	/**
	 * Assigns a random id on the first call, and later calls return the same one.
	 */
	public UUID getID() {
		if (id == null) {
			id = UUID.randomUUID();
		}
		return id;
	}

	/**
	 *
	 * @return дата истечения лицензии
	 */
	public DateTime getLicenseExpirationDate() {
		if (licenseExpirationDate == null) {
			return null;
		}
		return DateFormatter.stringToDateTime(licenseExpirationDate);
	}

	/**
	 * Requires a non-null expiration date string.
	 */
	public byte[] getLicenseExpirationDateBytes() {
		return licenseExpirationDate.getBytes() ;
	}

	/**
	 * Deletes "<mac with dashes>.lic" if it is present; a missing file is not an error.
	 */
	public void removeLicenseFile() throws IOException {
		String licenseFileName = macAddress.toString().replace(':', '-') + ".lic";
		Files.deleteIfExists(Paths.get(LICENCE_FILES_DIRECTORY, licenseFileName));
	}

	public FirmwareType getDeviceType() {
		return deviceType;
	}

	protected void setDeviceType(FirmwareType type) {
		this.deviceType = type;
	}

	public boolean isMonitorState() {
		return monitorState;
	}

	public boolean isAutoSyncTime() {
		return autoSyncTime;
	}
	public boolean isAlive() {
		// With a limit of 5, counts 0 to 4 are alive, and the fifth consecutive miss makes the
		// device dead.
		return missedResponses < MAX_MISSING_RESPONSES;
	}

	/**
	 * проверка адреса mac
	 */
	public boolean isValid() {
		return isValid;
	}

	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}

	public List<String> getCurrencies() {
		return currencies;
	}

	public void addCurrency(String newCurrency) {
		for (String currency : currencies) {
			if (currency.equals(newCurrency)) {
				return;
			}
		}
		currencies.add(newCurrency);
	}

	public void clearCurrencies() {
		currencies.clear();
	}

	public List<PetrolMark> getPetrolMarks() {
		return petrolMarks;
	}

	public void addPetrolMark(PetrolMark petrolMark) {
		if (petrolMarks.contains(petrolMark)) {
			return;
		}
		petrolMarks.add(petrolMark);
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public int getPetrolMatrixCount() {
		return petrolMatrixCount;
	}

	public void setPetrolMatrixCount(int petrolMatrixCount) {
		this.petrolMatrixCount = petrolMatrixCount;
	}

	public PetrolMatrixType getPetrolMatrixType() {
		return petrolMatrixType;
	}

	public void setPetrolMatrixType(PetrolMatrixType petrolMatrixType) {
		this.petrolMatrixType = petrolMatrixType;
	}

	public void clearPetrolMarks() {
		petrolMarks.clear();
	}

	private void addMissingResponse() {
		missedResponses++;
	}

	private void clearMissingResponses() {
		missedResponses = 0;
	}

	public void handleNullPointerExceptionWithDevice(NullPointerException ex) {
		logger.warn("Got null pointer exception while extracting the panel " + this);
		logger.warn(Throwables.getStackTraceAsString(ex));
	}

	/**
	 * Builds a new panel object on each call. U430, U653 and STUB map to their own classes; every
	 * other type, including UNDEFINED, gets PanelTypeDetector.
	 */
	public synchronized Panel getPanel() throws NullPointerException {
		switch(deviceType) {
			case U430:
				return new PanelU430(this);
			case U653:
				return new PanelU653(this);
			case STUB:
				return new StubPanel(this);
			default:
				return new PanelTypeDetector(this);
		}
	}

	public void handleSuccess(Packet packet) {
		logger.info("Got positive response from {}", this);
		// Checked before the counter is cleared, so a device returning from five or more misses
		// triggers the restore log and the optional email.
		if (!isAlive()) {
			logger.info("Communication restored with device {}", this);
			if (config.isSendEmailNotifications()) {
				MailService.send("Связь с устройством " + this + " восстановлена", "", config);
			}
		}

		clearMissingResponses();

		// A reply with no MAC, or with another device's MAC, marks the device invalid and hands
		// off to ServiceHelper.logAndDie.
		isValid = packet.getMacAddress() != null && packet.getMacAddress().equals(macAddress);
		if (!isValid) {
			ServiceHelper.logAndDie("Mac address of device " + this + " is not valid", 107);
		}
	}

	public void handleError(Client.ErrorCode error, String message) {
		logger.info("Got error response from {} with error: {} with message: {}", this, error, message);
		// Once the count reaches five, this error and every later one logs again and, if enabled,
		// sends another email.
		addMissingResponse();

		if (!isAlive()) {
			logger.info("Device {} is not responding", this);
			if (config.isSendEmailNotifications()) {
				MailService.send("Нет связи с устройством " + this, "", config);
			}
		}
	}

	/**
	 * @param currentDateTimestamp текущая дата
	 * @return до окончания срока действия лицензии осталось меньше недели
	 */
	public boolean isOneWeekUntilLicenseExpirationRemaining(long currentDateTimestamp) {
		// weeksBetween counts whole weeks. Six days left gives 0 (true), ten days gives 1 (false),
		// and a date already passed gives a negative count (true). No date gives false.
		return ((licenseExpirationDate != null)
				&& (Weeks.weeksBetween(new DateTime(currentDateTimestamp),
				DateFormatter.stringToDateTime(licenseExpirationDate)).getWeeks() < 1));
	}

	/**
	 * @param currentDateTimestamp  текущая дата
	 * @return срок действия лицензии истёк
	 */
	public boolean isLicenseExpired(long currentDateTimestamp) {
		// A missing date is treated as never expiring.
		return ((licenseExpirationDate != null)
				&& (DateFormatter.stringToDateTime(licenseExpirationDate).isBefore(currentDateTimestamp)));
	}

	@Override
	public String toString() {
		// Produces "mac - ip (name)", leaving out the ip or name part when it is null.
		StringBuilder result = new StringBuilder();
		result.append(macAddress);
		if (ipAddress != null) {
			result.append(" - ").append(ipAddress);
		}
		if (name != null) {
			result.append(" (").append(name).append(")");
		}
		return result.toString();
	}

	public int getBrightness() {
		// Clamps the value to -1..100; for example, 150 gives 100 and -7 gives -1.
		if (brightness < -1) {
			return -1;
		} else if (brightness > 100) {
			return 100;
		} else {
			return brightness;
		}
	}

	public Boolean getAutoBrightness() {
		return autoBrightness;
	}

	public boolean shouldTriggerAlarm() {
		try {
			// Any NullPointerException raised while building or querying the panel is logged and
			// treated as "no".
			return playAlarm && getPanel().canPlayAlarm();
		} catch (NullPointerException npe) {
			handleNullPointerExceptionWithDevice(npe);
			return false;
		}
	}

	public boolean shouldSetupCurrencies() {
		try {
			return currencies != null && !currencies.isEmpty() && getPanel().canSetExchangeRates();
		} catch (NullPointerException npe) {
			handleNullPointerExceptionWithDevice(npe);
			return false;
		}
	}

	public boolean shouldSetupPetrols() {
		try {
			return petrolMarks != null && !petrolMarks.isEmpty() && getPanel().canSetPetrols();
		} catch(NullPointerException npe) {
			handleNullPointerExceptionWithDevice(npe);
			return false;
		}
	}

	public String getStringData() {
		return stringData;
	}

	public DataStringProfile getSpeedOfDataString() {
		return tickerMode;
	}

	/**
	 * Stores the profile as chosen, but sends the panel the parent profile when FROM_PARENT is
	 * chosen. Panel errors count as missed responses through handleError.
	 */
	public void setStringDataWithSpeed(String stringData, DataStringProfile dataStringProfile, DataStringProfile parentDataStringProfile) {
		this.stringData = stringData;
		this.tickerMode = dataStringProfile;
		try {
			getPanel().setString(stringData, dataStringProfile == DataStringProfile.FROM_PARENT ? parentDataStringProfile : dataStringProfile, this::handleError);
		} catch (NullPointerException npe) {
			handleNullPointerExceptionWithDevice(npe);
		}
	}

	public MacAddress getMacAddress() {
		return macAddress;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public String getName() {
		return name;
	}

	public short getRemoteControlUserPassword() {
		// Keeps the last four decimal digits; for example, 12345 gives 2345. A negative value
		// stays negative.
		return (short) (remoteControlUserPassword % 10000);
	}

	public short getRemoteControlAdminPassword() {
		return (short) (remoteControlAdminPassword % 10000);
	}

	public void setName(String name) {
		this.name = name;
	}

}
