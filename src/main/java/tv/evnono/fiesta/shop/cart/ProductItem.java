/*
 * Serializable cart entry pairing a product with a quantity; serializing it also writes the
 * product, which must itself be Serializable.
 */
package tv.evnono.fiesta.shop.cart;

import java.io.Serializable;

import tv.evnono.fiesta.data.model.live.shop.Product;

public class ProductItem implements Serializable {

  private Product product;
  private int quantity;

  /**
   * Quantity keeps its default of 0 with this constructor.
   */
  public ProductItem(Product product) {
    this.product = product;
  }

  public ProductItem(Product product, int quantity) {
    this.product = product;
    this.quantity = quantity;
  }

  public Product getProduct() {
    return product;
  }

  public int getQuantity() {
    return quantity;
  }
}
