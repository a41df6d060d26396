/*
 * Built from a product alone, leaving the inherited quantity at 0.
 */
package tv.evnono.fiesta.shop.cart;

import tv.evnono.fiesta.data.model.live.shop.Product;

public class SingleProductItem extends ProductItem {

  public SingleProductItem(Product product) {
    super(product);
  }
}
