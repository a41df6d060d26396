/*
 * Singleton that subscribes to the app event bus and offers each event to several handlers in
 * turn. The first handler that claims an event ends the chain. Any exception is printed when
 * logging is on and otherwise swallowed, so the subscription keeps running. It also holds the
 * heartbeat Disposable that AccountEventHandler creates and cancels.
 */
package tv.evnono.fiesta.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.api.events.AccountEventHandler;
import tv.evnono.fiesta.api.interceptors.ConfigSync;
import tv.evnono.fiesta.api.models.EventHandler;
import tv.evnono.fiesta.payment.PaymentEventHandler;

public final class EventManager {

    static private EventManager instance;

    static public EventManager getInstance() {
        return instance;
    }

    /**
     * getInstance returns null until this has run. Repeated calls keep the first instance, so only
     * one bus subscription exists.
     */
    static public synchronized void init(final Context context) {
        if (null == instance) {
            instance = new EventManager();
        }
    }

    public EventManager() {
        busSubscription = EventBus.getInstance()
                .getObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        // Catching here keeps the bus subscription alive. An exception thrown out
                        // of the consumer would end it, and later events would no longer be
                        // delivered.
                        try {
                            dispatch(event);
                        } catch (Exception e) {
                            if (AppConfig.logEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private final Disposable busSubscription;

    /**
     * Heartbeat interval subscription, null when none is running. AccountEventHandler checks for
     * null before starting a new one.
     */
    private Disposable subscription;

    /**
     * Stops bus delivery only and leaves the heartbeat subscription running.
     */
    public void dispose() {
        if (!busSubscription.isDisposed()) {
            busSubscription.dispose();
        }
    }

    public Disposable getSubscription() {
        return subscription;
    }

    public void setSubscription(Disposable subscription) {
        if (AppConfig.logEnabled) {
            Log.d("EventManager", null != subscription ? subscription.toString() : "null");
        }
        this.subscription = subscription;
    }

    /**
     * Handlers are tried in short-circuit order: AccountEventHandler, EventHandler,
     * PaymentEventHandler, then ConfigSync. The first to return true stops the chain, and an event
     * that none claims is dropped.
     */
    public void dispatch(@NonNull Object event) {
        if (!AccountEventHandler.handleEvent(event) &&
                !EventHandler.dispatch(event) &&
                !PaymentEventHandler.handleEvent(event) &&
                !ConfigSync.syncConfig(event)
                ) {
            // do nothing.
        }
    }
}
