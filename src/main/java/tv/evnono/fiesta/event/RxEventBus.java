/*
 * Process-wide event bus backed by a PublishSubject. post pushes an object to current subscribers
 * only, so events posted before someone subscribes are not replayed to that subscriber.
 */
package tv.evnono.fiesta.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxEventBus {

    private static volatile RxEventBus instance = null;

    private final Subject<Object> subject = PublishSubject.create();

    /**
     * 单例获取EventBus
     */
    public static synchronized RxEventBus getInstance() {
        // Created lazily on first call. The method is synchronized, so all callers share one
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
        subject.onNext(object);
    }

    /**
     * 获取被观察者
     */
    public Observable<Object> getObservable() {
        return subject;
    }
}
