/*
 * Wraps one Product behind a getter; the field is package-private and mutable.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.live.shop.Product;

public class ProductHolder {

  Product product;

  public ProductHolder(Product product) {
    this.product = product;
  }

  public Product getProduct() {
    return product;
  }
}
