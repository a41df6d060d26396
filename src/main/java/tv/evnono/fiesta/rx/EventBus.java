/*
 * Process-wide event bus over an RxJava subject: post pushes any object to every current
 * subscriber of getObservable. A PublishSubject keeps no events, so late subscribers miss earlier
 * ones.
 */
package tv.evnono.fiesta.rx;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线
 */
public class EventBus {
    private static volatile EventBus instance = null;
    private final Subject<Object> subject;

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
        // toSerialized lets post be called from several threads without overlapping onNext calls.
        subject = PublishSubject
                .create()
                .toSerialized();
    }

    /**
     * 发送事件 event
     */
    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * 返回事件的数据源
     */
    public Observable<Object> getObservable() {
        return subject;
    }
}
