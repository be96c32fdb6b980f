package info.jalralor.bankservice.devices;

/**
 * Прошивка панели: определяет, какой класс Panel с ней работает (Device.getPanel)
 */
public enum FirmwareType {
    UNDEFINED,
    U430,
    U653,
    STUB
}
