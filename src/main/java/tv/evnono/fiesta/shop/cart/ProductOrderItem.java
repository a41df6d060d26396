/*
 * Uses the one-argument ProductItem constructor, so quantity stays 0.
 */
package tv.evnono.fiesta.shop.cart;

import tv.evnono.fiesta.data.model.live.shop.Product;

public class ProductOrderItem extends ProductItem {

  public ProductOrderItem(Product product) {
    super(product);
  }
}
