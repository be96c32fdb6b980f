package info.jalralor.bankservice.providers;

import info.jalralor.bankservice.devices.Group;

import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Поставщик данных (курсы валют, цены на топливо): загружает данные и передаёт их обработчику
 * вместе с группой, для которой они загружены.
 * @param <T> тип данных
 */
public abstract class InfoProvider<T> {

    private static final Logger logger = LoggerFactory.getLogger(InfoProvider.class);
    /**
     * Only one listener; registering again replaces it.
     */
    private BiConsumer<List<T>, Group> listener;

    /**
     * Устанавливает обработчик загруженных данных
     * @param listener обработчик
     */
    public void registerRateChangeListener(BiConsumer<List<T>, Group> listener) {
        this.listener = listener;
    }

    /**
     * Загружает данные и передаёт их обработчику. При ошибке загрузки обработчик не вызывается.
     * @param group группа, для которой загружаются данные
     */
    public void loadData(Group group) {
        List<T> data;
        try {
            data = load();
        } catch (Exception e) {
            logger.error("Cannot load data with {} for group {}", getClass().getSimpleName(), group, e);
            // The listener is not called at all, not even with an empty list.
            return;
        }
        // Without a listener, the loaded data is discarded.
        if (listener != null) {
            // Exceptions from the listener are not caught here and reach the caller.
            listener.accept(data, group);
        }
    }

    protected abstract List<T> load() throws Exception;
}
