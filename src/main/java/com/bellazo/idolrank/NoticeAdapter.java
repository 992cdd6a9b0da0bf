/*
 * Binds a list of NoticeItem objects to list rows built from the item_notice layout. Each row
 * shows a circle-cropped avatar, a name, a text and a formatted creation time. Rows are recycled
 * through a ViewHolder kept in the view's tag. The avatar is loaded with Glide from the item's
 * image URL, or from a bundled drawable when that URL is empty.
 */
package com.bellazo.idolrank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class NoticeAdapter extends ArrayAdapter<NoticeItem> {
    public static final String TAG = "jlog " + NoticeAdapter.class.getSimpleName();

    /**
     * The list is handed to ArrayAdapter, so getItem and the row count read from it directly.
     */
    public NoticeAdapter(Context context, ArrayList<NoticeItem> story) {
        super(context, R.layout.item_notice, story);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoticeItem notice = getItem(position);

        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled one; caching its child views in the
        // tag lets later calls skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notice, parent, false);
            viewHolder.notice_image = (ImageView) convertView.findViewById(R.id.notice_image);
            viewHolder.notice_name = (TextView) convertView.findViewById(R.id.notice_name);
            viewHolder.notice_text = (TextView) convertView.findViewById(R.id.notice_text);
            viewHolder.notice_creation =  (TextView) convertView.findViewById(R.id.notice_creation);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // user_image must not be null. Both branches load into the same view, so a recycled row
        // never keeps the previous item's avatar.
        if(notice.user_image.length() > 0) {
            Glide.with(parent.getContext())
                    .load(notice.user_image)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .into(viewHolder.notice_image);
        } else {
            // No user image: show the default avatar
            Glide.with(parent.getContext())
                    .load(R.drawable.user_image)
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .into(viewHolder.notice_image);
        }

        viewHolder.notice_name.setText(notice.name);
        viewHolder.notice_text.setText(notice.text);

        // The Date constructor reads creation as milliseconds since the epoch.
        Date date = new Date(notice.creation);
        Utils util = new Utils();
        viewHolder.notice_creation.setText(util.formatTimeString(getContext(), date));

        return convertView;
    }

    /**
     * Holds the four child views of one row.
     */
    private static class ViewHolder {
        ImageView notice_image;
        TextView notice_name;
        TextView notice_text;
        TextView notice_creation;
    }
}
