// Stand-in for UltimateRecyclerView's easy regular adapter, under the obfuscated name the app uses (no
// registry serves the library): rows from a List kept in the public `jsonArray`, one layout (a()), a
// holder maker (b(View)) and a bind callback. Rows are bound through the Object overload, since items
// may be JSONObjects or beans; subclasses also declare the JSONObject overload.
package com.marshalchen.ultimaterecyclerview.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.marshalchen.ultimaterecyclerview.b;

import java.util.List;

public abstract class a<T> extends RecyclerView.Adapter<b> {

    public List<T> jsonArray;

    public a(List<T> list) {
        jsonArray = list;
    }

    /** The row layout id. */
    protected abstract int a();

    /** Makes the holder of an inflated row. */
    protected abstract b b(View view);

    protected abstract void a(b holder, Object data, int position);

    protected abstract void a(b holder, JSONObject data, int position);

    @Override
    public b onCreateViewHolder(ViewGroup parent, int viewType) {
        return b(LayoutInflater.from(parent.getContext()).inflate(a(), parent, false));
    }

    @Override
    public void onBindViewHolder(b holder, int position) {
        Object item = jsonArray.get(position);
        a(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return jsonArray == null ? 0 : jsonArray.size();
    }

    public void insertFirst(T item) {
        jsonArray.add(0, item);
        notifyItemInserted(0);
    }

    public void removeAt(int position) {
        jsonArray.remove(position);
        notifyItemRemoved(position);
    }
}
