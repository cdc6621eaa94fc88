/*
 * Shows door-access visit records as a timeline in a RecyclerView. Each row has a photo, the visit
 * time, and a date label that consecutive visits on the same day share. When the record array is
 * empty, the adapter reports a single row of view type 1 showing a no-history message. Photos load
 * through a private Picasso instance backed by its own LruCache. removeDatas shuts that instance
 * down and nulls it, so no photo row may be bound afterwards.
 */
package com.velteza.smartlife.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * des:门禁Adapter
 */
public class DoorRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's array, not a copy. The add and clear methods mutate it.
     */
    private JSONArray data;

    /**
     * A separate instance built in the constructor, not the shared one from Picasso.with;
     * removeDatas shuts it down and sets it to null.
     */
    private Picasso picasso;
    private LruCache memoryCache;

    public DoorRecordAdapter(JSONArray arr, Context context){
        this.data = arr;
        Picasso.Builder builder = new Picasso.Builder(context);

        // 20 * 1024 * 1024 = 20,971,520 bytes of decoded bitmaps, kept in memory for this
        // adapter's loads only.
        memoryCache = new LruCache(20 * 1024 * 1024);
        builder.memoryCache(memoryCache);
        picasso = builder.build();
    }
    public void addJSONArray(JSONArray arr){
        // Appends to the caller's array and redraws every row; records already present are
        // appended again as they are.
        data.addAll(arr);
        notifyDataSetChanged();
    }
    public void clearArray(){
        // No notify call follows here, unlike addJSONArray, so the caller must notify the adapter
        // itself for the list to reflect the empty array.
        data.clear();
    }
    public void removeDatas(){
        // Evicts each record's photoUrl from the cache before shutdown; records with an empty or
        // missing photoUrl are skipped.
        for(int i=0; i<data.size(); i++){
            JSONObject obj = data.getJSONObject(i);
            String url = obj.getString("photoUrl");
            if(!TextUtils.isEmpty(url))
                picasso.invalidate(url);
        }
        // After this point, picasso and memoryCache are null, so binding a photo row would throw
        // NullPointerException; the caller's array is emptied as well.
        picasso.shutdown();
        picasso = null;

        memoryCache.clear();
        memoryCache = null;
        data.clear();
        System.gc();
        Runtime.getRuntime().gc();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a visit row and type 1 is the empty-state row. The null fallback is never
        // reached, because getItemViewType returns only 0 or 1.
        if(viewType == 0){
            return new DoorRecordItemViewHolder(View.inflate(parent.getContext(), R.layout.door_img_fragment_item, null));
        }else if(viewType == 1){
            return new EmptyViewHolder(View.inflate(parent.getContext(), R.layout.no_message, null));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the whole array is empty, not on the position.
        int size = data.size();
        if(size == 0){
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder != null){
            if(holder instanceof DoorRecordItemViewHolder){
                final DoorRecordItemViewHolder itemViewHolder = (DoorRecordItemViewHolder)holder;
                JSONObject obj = data.getJSONObject(position);
                // visitTime arrives as a yyyy-MM-dd HH:mm:ss string and is parsed to a timestamp.
                // It is then reduced to a yyyy/MM/dd day key, which serves both the today check
                // and the grouping below.
                long timeLong = CommonUtils.getDataByString(obj.getString("visitTime"), "yyyy-MM-dd HH:mm:ss");
                String door_time_str = CommonUtils.getTimeDataToString(timeLong, "yyyy/MM/dd");
                if(TextUtils.equals(door_time_str, CommonUtils.getTimeDataToString(System.currentTimeMillis(), "yyyy/MM/dd"))){
                    //今天
                    itemViewHolder.divider.setBackgroundResource(R.color.color_blue_0888ff);
                    itemViewHolder.doorTime.setBackgroundResource(R.drawable.shape_familymember);
                    itemViewHolder.doorTime.setText("今天");
                    itemViewHolder.doorTimeItem.setBackgroundResource(R.drawable.shape_familymember_alpha);
                }else{
                    itemViewHolder.divider.setBackgroundResource(R.color.color_gray_bfc2c5);
                    itemViewHolder.doorTime.setBackgroundResource(R.drawable.door_manager_gray);
                    itemViewHolder.doorTime.setText(door_time_str);
                    itemViewHolder.doorTimeItem.setBackgroundResource(R.drawable.door_manager_gray_alpha);
                }
                itemViewHolder.doorTimeItem.setText(CommonUtils.getTimeDataToString(timeLong, "HH:mm"));

                // Only the first row of each run of same-day records shows the day label. Example:
                // visits at 09:00 and 08:00 on one day followed by a visit on the previous day
                // show the label at rows 0 and 2 and hide it at row 1. This depends on records of
                // one day sitting next to each other in the array.
                if(position == 0){
                    itemViewHolder.doorTime.setVisibility(View.VISIBLE);
                }else if(TextUtils.equals(door_time_str, CommonUtils.getTimeDataToString(CommonUtils.getDataByString(data.getJSONObject(position - 1).getString("visitTime"), "yyyy-MM-dd HH:mm:ss"), "yyyy/MM/dd"))){
                    itemViewHolder.doorTime.setVisibility(View.GONE);
                }else{
                    itemViewHolder.doorTime.setVisibility(View.VISIBLE);
                }

                // The stored photoUrl goes through CommonUtils.getImg before loading. RGB_565 uses
                // 2 bytes per pixel instead of ARGB_8888's 4, so the cache holds more photos.
                picasso.load(CommonUtils.getImg(obj.getString("photoUrl")))
                        .placeholder(R.mipmap.door_icon)
                        .error(R.mipmap.load_failure)
                        .config(Bitmap.Config.RGB_565)
                        .into(itemViewHolder.doorImage);

            }else if(holder instanceof EmptyViewHolder){
                EmptyViewHolder noViewHolder = (EmptyViewHolder)holder;
                noViewHolder.noMessageText.setText("没有访客历史记录");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty array so the empty-state holder appears, matching
        // getItemViewType, which returns 1 only in that case.
        return data.size() == 0 ? 1 : data.size();
    }
    public class DoorRecordItemViewHolder extends RecyclerView.ViewHolder{
        private View divider;
        private ImageView doorImage;
        private RelativeLayout doorItem;
        private TextView doorTime;
        private TextView doorTimeItem;

        public DoorRecordItemViewHolder(View itemView){
            super(itemView);
            this.divider = itemView.findViewById(R.id.xian_view);
            this.doorImage = (ImageView)itemView.findViewById(R.id.door_img);
            this.doorItem = (RelativeLayout)itemView.findViewById(R.id.door_img_item);
            this.doorTime = (TextView)itemView.findViewById(R.id.door_time);
            this.doorTimeItem = (TextView)itemView.findViewById(R.id.door_time_item);
            // Posted so the width is read after layout; in the constructor getWidth would still
            // return 0.
            this.doorImage.post(new Runnable() {
                @Override
                public void run() {
                    //获取imageView的宽
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)doorImage.getLayoutParams();
                    // Integer division comes first, so width 1080 gives 1080 / 4 * 3 = 810 pixels
                    // of height.
                    int i = doorImage.getWidth() / 4 * 3; //计算宽高比：3/4
                    lp.height = i;
                    doorImage.setLayoutParams(lp);

                    RelativeLayout.LayoutParams xian_view_lp = (RelativeLayout.LayoutParams)divider.getLayoutParams();
                    // The divider is 10dp taller than the photo so the timeline line spans the
                    // whole row.
                    xian_view_lp.height = lp.height + ScreenUtils.dip2px(10.0F);
                    divider.setLayoutParams(xian_view_lp);


                }
            });
        }
    }
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        private TextView noMessageText;
        public EmptyViewHolder(View itemView) {
            super(itemView);
            noMessageText = (TextView)itemView.findViewById(R.id.noMessage);
        }
    }
}
