/*
 * Renders ChatItem rows into the item_chat layout for a ListView. Each recycled row view carries a
 * ViewHolder in its tag, so the child views are looked up only when the row is first inflated. The
 * avatar is loaded with Glide and cropped to a circle, falling back to a bundled drawable when
 * user_image is empty. The time shown comes from creation through Utils.formatTimeString.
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

public class ChatAdapter extends ArrayAdapter<ChatItem>{
    public static final String TAG = "jlog " + ChatAdapter.class.getSimpleName();

    public ChatAdapter(Context context, ArrayList<ChatItem> item) {
        super(context, R.layout.item_chat, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatItem item = getItem(position);

        ViewHolder viewHolder;

        // A row view is inflated only when the ListView has none to recycle.
        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_chat, parent, false);

            viewHolder.chat_image = (ImageView) convertView.findViewById(R.id.chat_image);
            viewHolder.chat_name = (TextView) convertView.findViewById(R.id.chat_name);
            viewHolder.chat_text = (TextView) convertView.findViewById(R.id.chat_text);
            viewHolder.chat_creation = (TextView) convertView.findViewById(R.id.chat_creation);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // user_image must not be null. An empty string means the default avatar is shown.
        if (item.user_image.length() > 0) {
            Glide.with(parent.getContext()).load(item.user_image).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CropCircleTransformation(getContext())).into(viewHolder.chat_image);
        } else {
            Glide.with(parent.getContext()).load(R.drawable.user_image)
                    .bitmapTransform(new CropCircleTransformation(getContext())).into(viewHolder.chat_image);
        }

        viewHolder.chat_name.setText(item.name);
        viewHolder.chat_text.setText(item.text);

        // The Date constructor reads creation as milliseconds since the epoch.
        Date date = new Date(item.creation);
        Utils util = new Utils();
        viewHolder.chat_creation.setText(util.formatTimeString(getContext(),date));

        return convertView;
    }

    // View lookup cache
    private static class ViewHolder {
        ImageView chat_image;
        TextView chat_name;
        TextView chat_text;
        TextView chat_creation;
    }
}
