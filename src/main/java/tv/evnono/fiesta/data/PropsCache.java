package tv.evnono.fiesta.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.evnono.fiesta.data.model.app.AmtTrans;
import tv.evnono.fiesta.data.model.app.Dict;
import tv.evnono.fiesta.data.model.app.Item;

/**
 * Process-wide cache of the configuration lists fetched by ConfigSync: props items, the
 * dictionaries and the amount transforms. Lists are replaced whole; until a list arrives the
 * lookups see it empty.
 */
public class PropsCache {

    /**
     * Made when the class loads, so getInstance needs no lock.
     */
    private static final PropsCache instance = new PropsCache();

    /**
     * Empty immutable lists until a setter runs, so the lookups find nothing rather than failing
     * on null.
     */
    private List<AmtTrans> amtTrans = Collections.emptyList();
    private List<Dict> dicts = Collections.emptyList();
    private List<Dict> secondaryDicts = Collections.emptyList();
    private List<Item> items = Collections.emptyList();

    private PropsCache() {}

    public static PropsCache getInstance() {
        return instance;
    }

    /**
     * The setters keep each list as passed, not copied; later changes by the caller are seen by
     * the lookups.
     */
    public synchronized void setAmtTrans(List<AmtTrans> amtTrans) {
        this.amtTrans = amtTrans;
    }

    public synchronized void setDicts(List<Dict> dicts) {
        this.dicts = dicts;
    }

    public synchronized void setSecondaryDicts(List<Dict> secondaryDicts) {
        this.secondaryDicts = secondaryDicts;
    }

    public synchronized void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * The amount transforms of one AMT_TRANS_TYPE_* type, in server order.
     */
    public synchronized List<AmtTrans> getAmtTransByType(int type) {
        // A new list on each call, so callers may change it without touching the cache; empty when
        // no transform has the type.
        List<AmtTrans> result = new ArrayList<>();
        for (AmtTrans trans : amtTrans) {
            if (trans.type == type) {
                result.add(trans);
            }
        }
        return result;
    }

    /**
     * The items of one PROPS_ITEM_TYPE_* type, in server order.
     */
    public synchronized List<Item> getItemsByType(int type) {
        List<Item> result = new ArrayList<>();
        for (Item item : items) {
            if (item.getPropsType() == type) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The first item of the type, or null when there is none.
     */
    public synchronized Item findItemByType(int type) {
        // When several items share a type, server order decides which one is returned.
        for (Item item : items) {
            if (item.getPropsType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * The item of the type with the given pid, or null when there is none.
     */
    public synchronized Item findItem(int type, String pid) {
        for (Item item : items) {
            // An item without a pid never matches, even when the pid asked for is null.
            if (item.getPropsType() == type && item.getPid() != null && item.getPid().equals(pid)) {
                return item;
            }
        }
        return null;
    }
}
