package info.jalralor.bankservice.devices;

import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.Packet;

import java.util.List;

/**
 * Commands in this interface report results through the callbacks instead of return values or
 * exceptions.
 */
public interface Panel {
  
  /**
   * The upper bound on a panel name's length. PanelU430.hasValidName checks against it before
   * writing the name to the device.
   */
  int MAX_NAME_LENGTH = 30;
  
  /**
   * Проверка, умеет ли данная панель устанавливать курс валют
   * @return Устанавливает или нет
   */
  boolean canSetExchangeRates();
  
  /**
   * Проверка, умеет ли данная панель устанавливать цены на топливо
   * @return Устанавливает или нет
   */
  boolean canSetPetrols();
  
  /**
   * Устанавливает актуальный курс валют
   * @param rates Переданный курс валют
   * @param receiveHandler обработчик ответа
   * @param errorHandler обработчик ошибок
   */
  void updateExchangeRates(List<CurrencyRate> rates, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler);
  
  /**
   * Устанавливает актуальные цен на топливо
   * @param petrols Переданные цены на топливо
   * @param receiveHandler обработчик ответа
   * @param errorHandler обработчик ошибок
   */
  void updatePetrolPrices(List<Petrol> petrols, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler);

  /**
   * Запрашивает состояние коммуникационной панели
   * @param receiveHandler обработчик ответа
   * @param errorHandler обработчик ошибок
   */
  void checkDeviceState(Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler);

  /**
   * Синхронизирует настройки сервиса и коммуникационной панели
   * @param errorHandler обработчик ошибок
   */
  void synchronizeDateTime(Client.OnError errorHandler);

  /**
   * Устанавливает текстовые данные
   * @param string - текст
   * @param dataStringProfile - стили отображения
   * @param errorHandler обработчик ошибок
   */
  void setString(String string, DataStringProfile dataStringProfile, Client.OnError errorHandler);

  /**
   * Установка рабочих параметров для устройства
   * @param errorHandler обработчик ошибок
   */
  void configure(Client.OnError errorHandler);
  
  /**
   * Проверяет, валидно ли имя коммуникационной панели
   * @return Валидно или нет
   */
  boolean hasValidName();

  /**
   * Включает тревогу для панели
   */
  void triggerAlarmSignal();

  /**
   * Определяет, может ли панелька проиграть сигнал тревоги
   * @return проверяет, возможно ли проиграть сигнал тревоги для данного устройства
   */
  boolean canPlayAlarm();
  
  /**
   * Дает идентификатор устройства
   * @return идентификатор устройства
   */
  DeviceId getDeviceId();
}
