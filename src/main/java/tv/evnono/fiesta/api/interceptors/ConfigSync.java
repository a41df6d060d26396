/*
 * Starts four separate config requests when handed a ConfigSyncEvent, and stores each result in
 * the shared PropsCache singleton. Each request runs and delivers on the io scheduler, so the
 * cache fills later, in no fixed order, and off the main thread. The method returns before any
 * result arrives, so true only means the requests were started.
 */
package tv.evnono.fiesta.api.interceptors;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.app.AmtTrans;
import tv.evnono.fiesta.data.model.app.Dict;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.ConfigAPI;

public class ConfigSync {
    /**
     * Fetches all configuration lists into the cache when given a {@link ConfigSyncEvent}.
     * Returns whether the event was handled.
     */
    public static boolean syncConfig(Object event) {
        // Stays false for any other event type, and also for null, since instanceof is false for
        // null; the caller can then try another handler.
        boolean handled = false;
        if (event instanceof ConfigSyncEvent) {
            handled = true;
            ConfigAPI configAPI = ApiClient.getConfigApi();

            // Each of the four chains is subscribed on its own and nothing combines them, so one
            // list may already be cached while another is still loading.
            configAPI.getConfigAmtTrans()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<List<AmtTrans>>() {
                        @Override
                        public void accept(List<AmtTrans> amtTransResponses) throws Exception {
                            PropsCache.getInstance().setAmtTrans(amtTransResponses);
                        }
                    });

            configAPI.getConfigDict()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<List<Dict>>() {
                        @Override
                        public void accept(List<Dict> dictResponses) throws Exception {
                            PropsCache.getInstance().setDicts(dictResponses);
                        }
                    });

            // Properties come back as Dict lists and go to the secondary dict slot, kept apart
            // from the list stored by setDicts.
            configAPI.getConfigProperties()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<List<Dict>>() {
                        @Override
                        public void accept(List<Dict> configTypeResponses) throws Exception {
                            PropsCache.getInstance().setSecondaryDicts(configTypeResponses);
                        }
                    });

            configAPI.getConfigProps()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<List<Item>>() {
                        @Override
                        public void accept(List<Item> itemResponses) throws Exception {
                            PropsCache.getInstance().setItems(itemResponses);
                        }
                    });
        }

        return handled;
    }
}
