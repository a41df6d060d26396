/*
 * ProductItem built with both a product and an explicit quantity.
 */
package tv.evnono.fiesta.shop.cart;

import tv.evnono.fiesta.data.model.live.shop.Product;

public class CountedProductItem extends ProductItem {

  public CountedProductItem(Product product, int quantity) {
    super(product, quantity);
  }
}
