package kd.epm.eb.common.eventbus;

import java.util.concurrent.Executors;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The product's in-process event bus. Events are delivered to the registered listeners' methods
 * marked with guava's @Subscribe; the product's listeners are registered when the bus is first used.
 */
public final class EventBusUtil {

    private static final Log log = LogFactory.getLog(EventBusUtil.class);

    /** The listeners of the product, each a singleton with a static getInstance(). */
    private static final String[] LISTENERS = {"kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventBusListener"};

    private static final EventBus ASYNC_BUS = new AsyncEventBus("eb-async-event-bus", Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "eb-event-bus");
        t.setDaemon(true);
        return t;
    }));

    static {
        for (String name : LISTENERS) {
            try {
                register(Class.forName(name).getMethod("getInstance").invoke(null));
            } catch (ReflectiveOperationException | LinkageError e) {
                log.warn("event listener not registered: " + name, e);
            }
        }
    }

    private EventBusUtil() {
    }

    public static void register(Object listener) {
        ASYNC_BUS.register(listener);
    }

    /** Posts the event; the listeners run on the bus's own threads. */
    public static void asyncPost(Object event) {
        ASYNC_BUS.post(event);
    }
}
