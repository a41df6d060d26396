package tv.evnono.fiesta.event;

import io.a.m.c_2;
import io.a.m.f;
import io.a.x;

/**
 * A bus backed by a single subject; every poster and subscriber shares the same stream.
 */
public class RxEventBus {

    private static volatile RxEventBus instance = null;

    private final f<Object> subject = c_2.P();

    /**
     * 单例获取EventBus
     */
    public static RxEventBus getInstance() {
        // Not synchronized, so two threads calling this at the same time could each create an
        // instance.
        if (instance == null) {
            instance = new RxEventBus();
        }

        return instance;
    }

    /**
     * 发布事件
     *
     * @param object Event
     */
    public void post(Object object) {
        subject.a_(object);
    }

    /**
     * 获取被观察者
     */
    public x<Object> getObservable() {
        return subject;
    }
}
