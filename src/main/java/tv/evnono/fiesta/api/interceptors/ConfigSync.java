package tv.evnono.fiesta.api.interceptors;

import io.a.f.g;

import java.util.List;

import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.app.AmtTrans;
import tv.evnono.fiesta.data.model.app.Dict;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.ConfigAPI;

/**
 * Each config list is fetched by its own request and cached independently, so one failing request
 * leaves the other caches as they were.
 */
public class ConfigSync {
    /**
     * Fetches all configuration lists into the cache when given a {@link ConfigSyncEvent}.
     * Returns whether the event was handled.
     */
    public static boolean syncConfig(Object event) {
        boolean handled = false;
        // Any other event type is ignored and reported as not handled, so the caller can pass it
        // on.
        if (event instanceof ConfigSyncEvent) {
            handled = true;
            ConfigAPI configAPI = ApiClient.getConfigApi();

            // All four requests start at once with no ordering between them; the cache may briefly
            // hold lists from different moments.
            configAPI.getConfigAmtTrans()
                    .c(io.a.l.a_2.b())
                    .a(io.a.l.a_2.b())
                    .j(new g<List<AmtTrans>>() {
                        @Override
                        public void a(List<AmtTrans> amtTransResponses) throws Exception {
                            PropsCache.getInstance().setAmtTrans(amtTransResponses);
                        }
                    });

            configAPI.getConfigDict()
                    .c(io.a.l.a_2.b())
                    .a(io.a.l.a_2.b())
                    .j(new g<List<Dict>>() {
                        @Override
                        public void a(List<Dict> dictResponses) throws Exception {
                            PropsCache.getInstance().setDicts(dictResponses);
                        }
                    });

            configAPI.getConfigProperties()
                    .c(io.a.l.a_2.b())
                    .a(io.a.l.a_2.b())
                    .j(new g<List<Dict>>() {
                        @Override
                        public void a(List<Dict> configTypeResponses) throws Exception {
                            PropsCache.getInstance().setSecondaryDicts(configTypeResponses);
                        }
                    });

            configAPI.getConfigProps()
                    .c(io.a.l.a_2.b())
                    .a(io.a.l.a_2.b())
                    .j(new g<List<Item>>() {
                        @Override
                        public void a(List<Item> itemResponses) throws Exception {
                            PropsCache.getInstance().setItems(itemResponses);
                        }
                    });
        }

        return handled;
    }
}
