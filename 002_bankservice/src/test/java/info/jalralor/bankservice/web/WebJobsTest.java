/*
 * Starts one Spring Boot context with MockMvc on a freshly written conf directory and walks the
 * web pages in a fixed order: groups, messages, devices, settings, alarm schedules, login, then
 * users. The static initializer wipes conf and db and writes features.json and config.json before
 * Spring reads them, so the run starts from one known group holding one device and one subgroup.
 * All tests share that context, its beans and its files, and later orders run on what earlier ones
 * left; order 3, for one, expects the group it adds at index 1. Results are checked in the
 * rendered HTML, in the beans, and by re-reading the saved files from disk.
 */
package info.jalralor.bankservice.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.web.alarms.AlarmsFileManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithAnonymousUser;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/**
 * The web service's jobs through its controllers and views, in authorization mode, with a group and
 * a STUB device written into config.json before Spring starts.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(username = "admin", roles = "ADMIN")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebJobsTest {
    /**
     * Root that CommonConfig reports as the project directory; the static block writes under it
     * and file() reads from it, so the checks see the files the running context saved.
     */
    static final Path HOME = Paths.get(CommonConfig.getProjectDirectory());
    /**
     * Fixed UUIDs written into config.json, so tests can build URLs for the seeded group, its STUB
     * device and its subgroup without reading them back.
     */
    static final String GROUP = "6f1c2a3e-0000-4000-8000-000000000001";
    static final String DEVICE = "6f1c2a3e-0000-4000-8000-000000000002";
    static final String SUBGROUP = "6f1c2a3e-0000-4000-8000-000000000003";

    static {
        // Runs when the class loads, which is before Spring Boot builds the context, so the
        // application starts on exactly these files; deleting conf and db first gives every run
        // the same starting state.
        try {
            FileSystemUtils.deleteRecursively(HOME.resolve("conf"));
            FileSystemUtils.deleteRecursively(HOME.resolve("db"));
            Files.createDirectories(HOME.resolve("conf"));
            // All four feature flags start on; order 5 later posts settings without a bank field
            // and checks that features.json then holds bank false.
            Files.writeString(HOME.resolve("conf/features.json"),
                    "{\"authorization\": true, \"bank\": true, \"alarms\": true, \"gasStation\": true}");
            Files.writeString(HOME.resolve("conf/config.json"), "{\"debug\": true, \"groups\": [{\"id\": \"" + GROUP
                    + "\", \"name\": \"Зал\", \"devices\": [{\"id\": \"" + DEVICE + "\", \"name\": \"Табло\","
                    + " \"macAddress\": \"00:1a:2b:3c:4d:5e\", \"ipAddress\": \"127.0.0.1\", \"deviceType\": \"STUB\"}],"
                    + " \"groups\": [{\"id\": \"" + SUBGROUP + "\", \"name\": \"Подгруппа\"}]}]}");
            // the jobs of an earlier start in this JVM would clash with the ones Spring schedules
            StdSchedulerFactory.getDefaultScheduler().clear();
        } catch (Exception e) {
            // Any I/O or scheduler failure stops the class from loading, so no test runs against a
            // half-written conf.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Beans of the shared context: config is checked directly after requests to see what the
     * controllers changed, jdbc reads the users table, and schedules reads alarm files.
     */
    @Autowired
    MockMvc mvc;
    @Autowired
    CommonConfig config;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AlarmsFileManager schedules;

    /**
     * Sends the request with a CSRF token, demands status 200 and returns the body; form posts
     * that fail validation re-render with 200, so page() reads their error messages, while a
     * redirect makes it fail.
     */
    String page(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.with(csrf())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * Reads a file as it now is on disk, to check what was saved rather than what the beans hold.
     */
    static String file(String name) throws Exception {
        return Files.readString(HOME.resolve(name));
    }

    @Test
    @Order(1)
    void startShowsGroups() throws Exception {
        // For the admin user the root path redirects to the group list, which shows the seeded
        // group and the admin menu entries.
        mvc.perform(get("/")).andExpect(redirectedUrl("/groups"));
        assertThat(page(get("/groups"))).contains("Зал", "Добавить группу", "Пользователи", "Выход");
    }

    @Test
    @Order(2)
    void messagesNameTheDeviceWithoutLicence() throws Exception {
        // The message page names the device by its name and then its name and MAC in brackets, and
        // links to its edit page built from the seeded group and device UUIDs.
        assertThat(page(get("/message"))).contains("Табло: [Табло 00:1a:2b:3c:4d:5e]",
                "/devices/" + GROUP + "/edit_device/" + DEVICE);
    }

    @Test
    @Order(3)
    void groupIsAddedEditedAndDeleted() throws Exception {
        // A PUT sent through the _method field with no other fields adds a group; it lands at
        // index 1 of config.getGroups() because the seeded group holds index 0.
        mvc.perform(post("/groups").param("_method", "put").with(csrf())).andExpect(redirectedUrl("/groups"));
        String id = config.getGroups().get(1).getID().toString();
        // The new group's page must show the name "no name" and the source "Тестовый источник"
        // before the form is saved.
        assertThat(page(get("/groups/" + id))).contains("no name", "Тестовый источник");
        // The form's Russian labels are stored as codes: "Бегущая строка(быстро)" becomes
        // DYNAMIC_FAST and the Central Bank source becomes central_bank_rf, as the config.json
        // check below confirms.
        mvc.perform(post("/groups/" + id).param("name", "Касса").param("commonStringData", "Добро пожаловать")
                .param("speedModeDescription", "Бегущая строка(быстро)").param("switcherCurrenciesState", "on")
                .param("currenciesDataType", "Глобальный источник(Данные с оф. сайта Центробанка)")
                // a local file, so that no run of the currency job reaches the bank's own address
                .param("currenciesUrl", "conf/XML_daily.xml").with(csrf()))
                .andExpect(redirectedUrl("/groups"));
        assertThat(page(get("/groups/" + id))).contains("Касса", "<option value=\"Глобальный источник(Данные с оф. сайта Центробанка)\" selected");
        // Read right after the saving redirect, so the save must reach config.json within that
        // request.
        assertThat(file("conf/config.json")).contains("Касса", "Добро пожаловать", "DYNAMIC_FAST", "\"central_bank_rf\"");
        mvc.perform(post("/groups/" + id).param("_method", "delete").with(csrf())).andExpect(redirectedUrl("/groups"));
        // The group list is requested after each delete and before config.json is read again, and
        // must still answer 200.
        page(get("/groups"));
        assertThat(file("conf/config.json")).doesNotContain("Касса");
        // a subgroup leaves the group that holds it
        mvc.perform(post("/groups/" + SUBGROUP).param("_method", "delete").with(csrf())).andExpect(redirectedUrl("/groups"));
        page(get("/groups"));
        assertThat(file("conf/config.json")).doesNotContain("Подгруппа");
    }

    /**
     * Builds a multipart device form whose licence part uses licenceName as both file name and
     * content, so an empty name sends an empty file; autoBrightness is sent twice,
     * "autoBrightness" and "off", and order 4 expects the saved device to have auto-brightness on.
     */
    MockHttpServletRequestBuilder device(String url, String name, String ip, String licenceName) {
        return multipart(url).file(new MockMultipartFile("licenseFileName", licenceName, null, licenceName.getBytes()))
                .param("name", name).param("ipAddress", ip).param("brightness", "50")
                .param("commonStringData", "Курс дня").param("speedModeDescription", "Согласно группе")
                .param("currencies", "USD;EUR").param("petrols", "92;95")
                .param("adminIRPassword", "1234").param("userIRPassword", "4321")
                .param("autoBrightness", "autoBrightness", "off").with(csrf());
    }

    @Test
    @Order(4)
    void deviceAddNeedsLicenceEditAndDeleteWork() throws Exception {
        String add = "/devices/new_device/" + GROUP;
        String edit = "/devices/" + GROUP + "/edit_device/" + DEVICE;
        // The licence file name comes from the MAC with colons turned into dashes and .lic added:
        // 00:1a:2b:3c:4d:5e gives 00-1a-2b-3c-4d-5e.lic.
        assertThat(page(get(edit))).contains("Табло", "127.0.0.1", "00-1a-2b-3c-4d-5e.lic");
        // A licence named for another MAC, ending 5f, is refused and the form re-renders.
        assertThat(page(device(add, "Касса", "127.0.0.2", "00-1a-2b-3c-4d-5f.lic")))
                .contains("Указанный файл не является лицензией");
        // An empty name, an IP whose first octet is 300 and a missing licence file each give their
        // own message on the same page.
        assertThat(page(device(add, "", "300.0.0.1", "")))
                .contains("Можно использовать только", "IP-адрес некорректный", "Пожалуйста прикрепите файл лицензии");
        // Neither refused add may reach the config, so only the seeded device is left.
        assertThat(config.getDevices()).hasSize(1);

        // Editing with an empty licence file is accepted and redirects to the device's group page;
        // only adding asks for a licence.
        mvc.perform(device(edit, "Табло Два", "127.0.0.3", "")).andExpect(redirectedUrl("/groups/" + GROUP));
        assertThat(config.getDevice(UUID.fromString(DEVICE)).getAutoBrightness()).isTrue();
        page(get("/groups"));
        // Name, IP, currency list, admin IR password and common string from the edit all appear in
        // the saved file.
        assertThat(file("conf/config.json")).contains("Табло Два", "127.0.0.3", "USD", "1234", "Курс дня");

        // The delete URL names only the device, yet the redirect goes to the page of the group
        // that held it.
        mvc.perform(post("/devices/" + DEVICE).param("_method", "delete").with(csrf()))
                .andExpect(redirectedUrl("/groups/" + GROUP));
        page(get("/groups"));
        assertThat(file("conf/config.json")).doesNotContain("Табло Два");
    }

    /**
     * Builds the settings form with both polling periods set to one value; an empty host also
     * blanks sender, recipient, login and password, so settings("", "", "") leaves every mail
     * field empty. No bank field is sent.
     */
    MockHttpServletRequestBuilder settings(String period, String host, String port) {
        return post("/settings").param("devicePollingPeriod", period).param("providersPollingPeriod", period)
                .param("authorization", "true").param("alarms", "true").param("gasStation", "true")
                .param("sendEmailNotifications", "true").param("smtpServerHost", host).param("smtpServerPort", port)
                .param("sourceAddress", host.isEmpty() ? "" : "panels@bank.test").param("login", host)
                .param("password", host).param("destinationAddress", host.isEmpty() ? "" : "duty@bank.test");
    }

    @Test
    @Order(5)
    void settingsRescheduleJobsAndSaveFlagsAndMail() throws Exception {
        // With sendEmailNotifications true and every field blank, each polling and mail field
        // reports its own message.
        assertThat(page(settings("", "", ""))).contains("Поле периода опроса устройств должно быть заполнено",
                "Укажите SMTP-сервер", "Укажите порт SMTP-сервера", "Укажите адрес отправителя",
                "Укажите логин почтового ящика", "Укажите пароль почтового ящика", "Укажите адреса получателей");
        // The refused save leaves the period at 3600, its value when the seeded config.json, which
        // sets no period, was read.
        assertThat(config.getDevicePollingPeriod()).isEqualTo(3600);

        assertThat(page(settings("120", "127.0.0.1", "2525"))).contains("Настройки сохранены");
        assertThat(file("conf/config.json")).contains("\"devicePollingPeriod\": 120", "\"smtpServerPort\": 2525");
        // bank was not posted, so the save stored it as false, while the posted authorization flag
        // stays true.
        assertThat(file("conf/features.json")).contains("\"bank\": false", "\"authorization\": true");
        // The test finds the application's trigger in Quartz's default scheduler under the key
        // pollingService; the period is saved in seconds and the trigger holds milliseconds, so
        // 120 s gives 120 × 1000 = 120_000.
        SimpleTrigger polling = (SimpleTrigger) StdSchedulerFactory.getDefaultScheduler()
                .getTrigger(TriggerKey.triggerKey("pollingService"));
        assertThat(polling.getRepeatInterval()).isEqualTo(120_000);
        // trigger_services only has to answer 200 here.
        mvc.perform(get("/settings/trigger_services")).andExpect(status().isOk());

        // a period the scheduler refuses leaves it running for the other jobs
        assertThrows(Exception.class, () -> mvc.perform(settings("0", "127.0.0.1", "2525").with(csrf())));
        assertThat(StdSchedulerFactory.getDefaultScheduler().isInStandbyMode()).isFalse();
        // Puts the period back to 120, so the later tests run with a valid polling trigger.
        page(settings("120", "127.0.0.1", "2525"));
    }

    @Test
    @Order(6)
    void alarmSchedulesRefuseBadNamesAndCron() throws Exception {
        // A name containing ../ is refused and shown as an error on the re-rendered page.
        assertThat(page(post("/alarms-schedules/create").param("newName", "../night")))
                .contains("Unable to create ../night.json");
        // A plain name is created and redirects to its page, with .json added to the name.
        mvc.perform(post("/alarms-schedules/create").param("newName", "night").with(csrf()))
                .andExpect(redirectedUrl("/alarms-schedules/night.json"));
        // Writing alarm 0 with "12:00", which is not a cron expression, is refused, and the check
        // below shows the file still holds no alarms.
        assertThat(page(post("/alarms-schedules/night.json/0").param("name", "Полдень").param("cronString", "12:00")))
                .contains("The 12:00 is not cron expression");
        assertThat(schedules.readFile("night").countAlarms()).isZero();
        // A Quartz cron with seconds first and ? for the day of week, meaning noon every day, is
        // accepted and redirects to the schedule page with a trailing slash.
        mvc.perform(post("/alarms-schedules/night.json/0").param("name", "Полдень").param("cronString", "0 0 12 * * ?")
                .with(csrf())).andExpect(redirectedUrl("/alarms-schedules/night.json/"));
        assertThat(page(get("/alarms-schedules/night.json"))).contains("Полдень", "0 0 12 * * ?");
        assertThat(file("conf/schedules/night.json")).contains("0 0 12 * * ?");
    }

    @Test
    @Order(7)
    @WithAnonymousUser
    void loginLogoutAndAccessDenied() throws Exception {
        // @WithAnonymousUser overrides the class-level admin, so the request has no login and goes
        // to the absolute login URL.
        mvc.perform(get("/groups")).andExpect(redirectedUrl("http://localhost/login"));
        assertThat(page(get("/login"))).contains("Войти", "_csrf");
        // formLogin() adds its own CSRF token; the admin/admin123 account must exist even though
        // the static block deleted db.
        mvc.perform(formLogin().user("admin").password("wrong")).andExpect(redirectedUrl("/login?error"));
        mvc.perform(formLogin().user("admin").password("admin123")).andExpect(authenticated().withUsername("admin"));
        // user("operator") gives this single request a non-admin user, so /users answers 403 and
        // forwards to the access-denied page.
        mvc.perform(get("/users").with(user("operator"))).andExpect(status().isForbidden())
                .andExpect(forwardedUrl("/access_denied"));
        assertThat(page(get("/access_denied").with(user("operator")))).contains("Доступ запрещён");
        mvc.perform(get("/logout").with(user("admin"))).andExpect(redirectedUrl("/login"));
    }

    /**
     * Sends enabled true plus the _enabled and _admin markers Spring uses for checkboxes; admin
     * itself is left out, so that field binds as false.
     */
    MockHttpServletRequestBuilder userForm(String url, String name, String password, String confirm) {
        return post(url).param("username", name).param("password", password).param("passwordConfirm", confirm)
                .param("enabled", "true").param("_enabled", "on").param("_admin", "on");
    }

    @Test
    @Order(8)
    void usersFollowTheirRules() throws Exception {
        // "ab" is 2 characters, under the 3-32 name range, "short" is 5, under the 8-32 password
        // range, and the confirmation differs.
        assertThat(page(userForm("/users/create_user", "ab", "short", "other")))
                .contains("от 3 до 32 символов", "от 8 до 32 символов", "Пароли не совпадают");
        assertThat(page(userForm("/users/create_user", "admin", "password1", "password1"))).contains("уже существует");
        mvc.perform(userForm("/users/create_user", "operator", "password1", "password1").with(csrf()))
                .andExpect(redirectedUrl("/users"));
        assertThat(page(get("/users"))).contains("operator");
        // Saving admin with the admin flag bound false would leave no administrator, so it is
        // refused.
        assertThat(page(userForm("/users/admin", "admin", "", ""))).contains("последнего администратора");
        // The mock user of the class is admin, so removing admin means removing oneself.
        assertThat(page(post("/users/remove_user/admin").param("_method", "delete"))).contains("Нельзя удалить самого себя");
        mvc.perform(post("/users/remove_user/operator").param("_method", "delete").with(csrf()))
                .andExpect(redirectedUrl("/users"));
        // containsExactly requires admin alone: operator was removed and none of the refused forms
        // created a user.
        assertThat(jdbc.queryForList("SELECT username FROM users", String.class)).containsExactly("admin");
    }
}
