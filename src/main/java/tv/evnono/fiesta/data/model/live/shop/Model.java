package tv.evnono.fiesta.data.model.live.shop;

import java.util.LinkedHashMap;

/**
 * One model (variant) entry of a product, kept as the server sent it, key by key, so it travels
 * on unchanged with the product.
 */
public class Model extends LinkedHashMap<String, Object> {
}
