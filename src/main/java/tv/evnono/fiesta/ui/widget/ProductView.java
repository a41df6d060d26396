package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.init.ImageLoader;

/**
 * Card of the product the broadcaster recommends in the live room: its picture, description and
 * price.
 */
public class ProductView extends LinearLayout {

    private ImageView thumbView;
    private TextView titleView;
    private TextView priceView;
    private Product product;

    public ProductView(Context context) {
        super(context);
        initViews();
    }

    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_product, this, true);
        thumbView = (ImageView) findViewById(R.id.thumb_product_view);
        titleView = (TextView) findViewById(R.id.title_product_view);
        priceView = (TextView) findViewById(R.id.price_product_view);
    }

    public Product getProduct() {
        return product;
    }

    /**
     * Shows the product; null empties the card.
     */
    public void setProduct(Product product) {
        this.product = product;
        if (product == null) {
            thumbView.setImageDrawable(null);
            titleView.setText(null);
            priceView.setText(null);
            return;
        }
        titleView.setText(product.getDescription());
        priceView.setText(product.getPriceDesc());
        if (!TextUtils.isEmpty(product.getImageUrl())) {
            ImageLoader.getUrlRequest(getContext(), product.getImageUrl()).fit().centerCrop().into(thumbView);
        } else {
            thumbView.setImageResource(R.drawable.placeholder_picture);
        }
    }
}
