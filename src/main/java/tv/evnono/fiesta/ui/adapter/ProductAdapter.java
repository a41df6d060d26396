/*
 * Feeds product rows to a list and turns taps on a row into bus events. getView inflates or reuses
 * a row and fills in the title, delivery text, price and thumbnail. It also stores the Product as
 * the tag of both the thumbnail and the buy button, and onClick reads that tag back to know which
 * product was tapped. A thumbnail tap posts a ProductOrderItem. A buy tap by the owner asks the
 * server to recommend the product and posts a SingleProductItem once that completes. A buy tap by
 * anyone else posts a CountedProductItem with the row's picked quantity.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.data.model.live.shop.RecommendRequest;
import tv.evnono.fiesta.shop.cart.CountedProductItem;
import tv.evnono.fiesta.shop.cart.ProductOrderItem;
import tv.evnono.fiesta.shop.cart.SingleProductItem;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.res.R;
import tv.evnono.fiesta.ui.widget.EditNumberView;
import tv.evnono.fiesta.init.ImageLoader;
import tv.evnono.fiesta.init.UserChecker;

public class ProductAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Product> products;
    private Context context;
    View.OnTouchListener         touchListener;
    LayoutInflater               inflater;
    // 当前选择的商品
    private int selectedPosition = -1;
    // 初始化购买的数量
    private int initialQuantity = 0;
    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    /**
     * Stores the index as given, with no range check. -1, the initial value, means nothing is
     * selected.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getInitialQuantity() {
        return initialQuantity;
    }

    /**
     * The list is kept by reference, so the caller's later changes to it are seen by getCount and
     * getView.
     */
    public ProductAdapter(Context context, List<Product> products) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    public Product getProduct(int position) {
        return products.get(position);
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder holder ;
        // A new row builds its holder once, wires both clickable views to this adapter and keeps
        // the holder in the row's tag. A recycled row just reads that holder back.
        if(convertView == null){
            convertView = this.inflater.inflate(R.layout.list_item_product, parent,false );
            holder = new ProductViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title_product);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_product);
            holder.expressView = (TextView) convertView.findViewById(R.id.express_product);
            holder.priceView = (TextView) convertView.findViewById(R.id.price_product);
            holder.numberView = (EditNumberView) convertView.findViewById(R.id.number_product);
            holder.buyButton = (Button) convertView.findViewById(R.id.buy_product);
            holder.thumbView.setOnClickListener(this);
            holder.buyButton.setOnClickListener(this);
            convertView.setTag(holder);
        }else{
            holder = (ProductViewHolder) convertView.getTag();
        }
        final  Product p = getProduct(position);
        holder.titleView.setText(p.getDescription());
        holder.expressView.setText(p.getExpressDesc());
        holder.priceView.setText(p.getPriceDesc());
        // Owners see a recommend label and other users a buy label. onClick branches on the same
        // check.
        if(UserChecker.isCurrentUserOwner()){
            holder.buyButton.setText(R.string.recommend);
        }else{
            holder.buyButton.setText(R.string.buy);
        }
        // A recycled row starts its quantity again for another product.
        if (holder.buyButton.getTag() != p) {
            // The tag is read before it is replaced below, so the check compares against the
            // product the row showed last. A fresh row has no tag and also starts at 1. The
            // comparison is by identity.
            holder.numberView.setNumber(1);
        }
        // onClick relies on this tag to find the product, so it is set on every bind.
        holder.buyButton.setTag(p);
        // The thumbnail is scaled to fill its view and cropped at the center.
        ImageLoader.getUrlRequest(context, p.getImageUrl()).fit().centerCrop().into(holder.thumbView);
        holder.thumbView.setTag(p);
        return convertView;
    }

    static class ProductViewHolder{
        TextView titleView;
        ImageView thumbView;
        TextView expressView;
        TextView priceView;
        EditNumberView numberView;
        Button buyButton;
    }

    @Override
    public void onClick(View v) {
        // Views without a Product tag are ignored.
        if(v.getTag() instanceof Product) {
            final Product p = (Product) v.getTag();
            if(v.getId() == R.id.thumb_product) {
                EventBus.getInstance().post(new ProductOrderItem(p));
                return;
            }
            if(v.getId() == R.id.buy_product){
                if(UserChecker.isCurrentUserOwner()){
                    // The request runs on the IO scheduler and its result arrives on the main
                    // thread, so the event is posted there. On error nothing is posted.
                    ApiClient.getLiveApi().recommendProduct(LiveRoomState.getInstance().getRoom().getRoomId(),
                        new RecommendRequest(p)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }

                            @Override
                            public void onComplete() {
                                EventBus.getInstance().post(new SingleProductItem(p));
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
                }else {
                    // The picker is looked up in the button's direct parent. If it is not found
                    // there, the quantity is 1.
                    EditNumberView numView = (EditNumberView) ((View) v.getParent()).findViewById(R.id.number_product);
                    int quantity = numView != null ? numView.getNumber() : 1;
                    EventBus.getInstance().post(new CountedProductItem(p, quantity));
                }
            }
        }
    }

}
