/*
 * Renders group rows and reports taps. Each row shows a circular avatar, title, text and
 * last-modified time, and a tap on the row's frame passes that group's id to the listener given to
 * setItemClickEventListener. Child views are cached in a ViewHolder stored as the row's tag, so
 * recycled rows skip findViewById. The listener is called directly, so it must be set before rows
 * can be tapped.
 */
package com.bellazo.idolrank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class GroupAdapter extends ArrayAdapter<GroupItem> {
    public static final String TAG = "jlog " + GroupAdapter.class.getSimpleName();
    /**
     * The single receiver of row taps; setting it again replaces the previous one.
     */
    private ItemClickEventListener mItemClickEventListener;

    public interface ItemClickEventListener {
        void onGroupEvent(String id);
    }

    public void setItemClickEventListener(ItemClickEventListener itemClickEventListener) {
        mItemClickEventListener = itemClickEventListener;
    }

    public GroupAdapter(Context context, ArrayList<GroupItem> item) {
        super(context, R.layout.item_group, item);
    }

    /**
     * Caches a row's child views so getView finds them once per inflated row, not once per bind.
     */
    private static class ViewHolder {
        ImageView group_image;
        TextView group_title;
        TextView group_text;
        TextView group_last_modify;
        FrameLayout group_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupItem item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.item_group,parent,false);
            viewHolder.group_image = (ImageView)convertView.findViewById(R.id.group_image);
            viewHolder.group_title = (TextView)convertView.findViewById(R.id.group_title);
            viewHolder.group_text = (TextView)convertView.findViewById(R.id.group_text);
            viewHolder.group_last_modify = (TextView)convertView.findViewById(R.id.group_last_modify);
            viewHolder.group_layout = (FrameLayout)convertView.findViewById(R.id.group_layout);
            convertView.setTag(viewHolder);
        } else {
            // The cast holds because every row inflated above stores a ViewHolder as its tag.
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Remote avatars use DiskCacheStrategy.ALL, so scrolling back re-reads them from disk. An
        // empty URL shows the bundled user_image; both are cropped to a circle.
        if(item.user_image.length() > 0) {
            Glide.with(parent.getContext()).load(item.user_image).crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .into(viewHolder.group_image);
        } else {
            Glide.with(parent.getContext()).load(R.drawable.user_image)
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .into(viewHolder.group_image);
        }

        viewHolder.group_title.setText(item.title);
        viewHolder.group_text.setText(item.text);

        // last_modify is epoch milliseconds, formatted by Utils.formatTimeString.
        Date date = new Date (item.last_modify);
        Utils utils = new Utils();
        viewHolder.group_last_modify.setText(utils.formatTimeString(getContext(), date));

        // The group id is stored on the frame and read back from the clicked view. Since the
        // listener is replaced on every bind, a recycled row always reports the id bound last.
        viewHolder.group_layout.setTag(item.group_id);
        viewHolder.group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickEventListener.onGroupEvent(v.getTag().toString());
            }
        });

        return convertView;
    }
}
