package tv.evnono.fiesta.rx;

import io.a.m.c_2;
import io.a.m.f;
import io.a.x;

/**
 * 事件总线
 */
public class EventBus {
    private static volatile EventBus instance = null;
    private final f<Object> subject;

    /**
     * 获取 Event
     */
    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public EventBus() {
        subject = c_2
                .P()
                .aa();
    }

    /**
     * 发送事件 event
     */
    public void post(Object event) {
        subject.a_(event);
    }

    /**
     * 返回事件的数据源
     */
    public x<Object> getObservable() {
        return subject;
    }
}
