// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (no registry serves the library): a
// RecyclerView adapter over one item layout and a fastjson JSONArray kept in the public `jsonArray`.
// setNewData/addData change that same array in place. Load more: once a listener is set, binding the
// last row asks it for the next page (posted); loadMoreComplete and loadMoreFail allow the next ask,
// loadMoreEnd stops asking until setNewData.
package com.chad.library.adapter.base;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * Unlike the library, every row gets a plain BaseViewHolder cast to K, not the declared holder
 * subclass. There is also no load-more footer row, so a failed or finished load shows nothing on
 * screen.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    protected int mLayoutResId;
    /** The rows; callers read and change it directly. */
    public JSONArray jsonArray;

    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnable;
    private boolean nextLoadEnable;
    private boolean loading;
    private boolean openAnimation;
    private int lastAnimatedPosition = -1;

    public BaseQuickAdapter(int layoutResId, List<?> data) {
        mLayoutResId = layoutResId;
        jsonArray = toJsonArray(data);
    }

    @SuppressWarnings("unchecked")
    private static JSONArray toJsonArray(List<?> data) {
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        // A JSONArray made from a list works on that same list.
        return data == null ? new JSONArray() : new JSONArray((List<Object>) data);
    }

    protected abstract void convert(K helper, T item, int position);

    protected int getLayoutId(int viewType) {
        return mLayoutResId;
    }

    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        // An out-of-range position throws from the array here, whereas the library's getItem
        // returns null.
        return (T) jsonArray.get(position);
    }

    @Override
    public int getItemCount() {
        return jsonArray.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        return (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        bind(holder, getItem(position), position);
        if (position == getItemCount() - 1) {
            requestLoadMore();
        }
    }

    protected void bind(K holder, T item, int position) {
        convert(holder, item, position);
    }

    @Override
    public void onViewAttachedToWindow(K holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        if (openAnimation && position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f).setDuration(300).start();
        }
    }

    private void requestLoadMore() {
        if (loadMoreListener == null || !loadMoreEnable || !nextLoadEnable || loading) {
            return;
        }
        loading = true;
        final RequestLoadMoreListener listener = loadMoreListener;
        Runnable ask = new Runnable() {
            @Override
            public void run() {
                listener.onLoadMoreRequested();
            }
        };
        if (recyclerView != null) {
            recyclerView.post(ask);
        } else {
            new Handler(Looper.getMainLooper()).post(ask);
        }
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        this.loadMoreListener = listener;
        this.recyclerView = recyclerView;
        loadMoreEnable = true;
        nextLoadEnable = true;
        loading = false;
    }

    public void setEnableLoadMore(boolean enable) {
        loadMoreEnable = enable;
    }

    public void loadMoreComplete() {
        loading = false;
    }

    public void loadMoreFail() {
        loading = false;
    }

    public void loadMoreEnd() {
        loading = false;
        nextLoadEnable = false;
    }

    public void openLoadAnimation() {
        openAnimation = true;
    }

    public void setNewData(List<?> data) {
        // The library takes the given list as its new data, but this copies the rows into the
        // existing array, so anyone holding jsonArray sees them. Passing that same array leaves it
        // as it is.
        if (data != jsonArray) {
            jsonArray.clear();
            if (data != null) {
                jsonArray.addAll(data);
            }
        }
        nextLoadEnable = true;
        loading = false;
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public void addData(List<?> data) {
        int start = jsonArray.size();
        jsonArray.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void remove(int position) {
        jsonArray.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, jsonArray.size() - position);
    }
}
