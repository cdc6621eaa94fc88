/*
 * Shows a shopping cart as sections: a header for each shop (convertHead) followed by product rows
 * (convert), where each Shop wrapper holds its Product in t. Rows and shop headers carry their
 * Shop as a view tag for the shared click listener, and the quantity view carries its Product for
 * the amount listener. The host context must be a ShopCartActivity, whose long-click listener is
 * attached to every product row.
 */
package com.velteza.smartlife.user.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.Product;
import com.velteza.smartlife.user.bean.Shop;
import com.velteza.smartlife.user.ui.ShopCartActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.view.AmountView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShopCartAdapter extends BaseSectionQuickAdapter<Shop, BaseViewHolder> {
    View.OnClickListener clickListener;
    AmountView.AmountChangeListener amountListener;
    /**
     * Set from outside; it applies to every row only while selectMode is 1.
     */
    public boolean isChecked = false;
    public int selectMode = 0;

    public ShopCartAdapter(int layoutResId, int headerResId, List<Shop> data,
                           View.OnClickListener listener,
                           AmountView.AmountChangeListener amountViewListener) {
        super(layoutResId, headerResId, data);
        this.clickListener = listener;
        this.amountListener = amountViewListener;
    }

    /**
     * In select-all mode (selectMode 1), the checkbox shows the adapter-wide isChecked instead of
     * the product's own flag. shopProductPrice must parse as a double and shopProductSum as an int,
     * or binding throws.
     */
    @Override
    protected void convert(BaseViewHolder helper, Shop item, int type) {
        Product product = item.t;
        helper.getView(R.id.main_content).setTag(item);
        helper.getView(R.id.main_content).setOnLongClickListener(((ShopCartActivity) (helper.getView(R.id.main_content).getContext())).onLongClickListener);
        helper.getView(R.id.cb_isDisplay).setTag(item);

        helper.getView(R.id.cb_isDisplay).setOnClickListener(clickListener);
        ((CheckBox) helper.getView(R.id.cb_isDisplay)).setChecked(selectMode == 1 ? isChecked : product.isCheck);
        // The product image is resized to 200x200 and center-cropped; the layout's placeholder and
        // failure images cover loading and errors.
        Picasso.with(SmartApplication.application)
                .load(product.shopProductImg)
                .placeholder(R.mipmap.ic_placeholderimg)
                .error(R.mipmap.load_failure)
                .resize(200, 200)
                .centerCrop()
                .into(((ImageView) helper.getView(R.id.product_img)));
        ((TextView) helper.getView(R.id.product_name)).setText(product.shopProductName);
        ((TextView) helper.getView(R.id.product_price)).setText(CommonUtils.twoDecimal(Double.parseDouble(product.shopProductPrice)));

        // The Product tag tells the amount listener which product's quantity changed.
        helper.getView(R.id.amount).setTag(product);
        ((AmountView) helper.getView(R.id.amount)).setOnAmountChangeListener(amountListener);
        ((AmountView) helper.getView(R.id.amount)).etAmount.setText(product.shopProductSum);
        ((AmountView) helper.getView(R.id.amount)).amount = Integer.parseInt(product.shopProductSum);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, Shop titleBean) {
        ((TextView) helper.getView(R.id.shop_name)).setText(titleBean.shopManageName);
        // The Shop header is the tag, so the same click listener can tell which shop was
        // contacted.
        helper.getView(R.id.contact_shop).setTag(titleBean);
        helper.getView(R.id.contact_shop).setOnClickListener(clickListener);
    }
}
