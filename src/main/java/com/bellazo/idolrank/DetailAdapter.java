/*
 * Renders each reply row of the detail list. It inflates item_comment when no recycled view is
 * given, then fills the avatar, text, name and a formatted creation time from the DetailItem at
 * that position. Child views are looked up by id on every call, not cached in a holder.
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

import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class DetailAdapter extends ArrayAdapter<DetailItem> {
    public DetailAdapter(Context context, ArrayList<DetailItem> item) {
        super(context, R.layout.item_comment, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // A recycled row is reused as is; only a missing one is inflated, attached to parent only
        // for its layout params.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_comment, parent, false);
        }

        ImageView profileImageView = (ImageView) convertView.findViewById(R.id.detail_comment_profile);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.detail_comment_user_name);
        TextView titleTextView = (TextView) convertView.findViewById(R.id.detail_comment_text);
        TextView creationTextView = (TextView) convertView.findViewById(R.id.detail_comment_creation);

        DetailItem commentItem = getItem(position);
        // An empty profile_url falls back to the bundled user_image drawable; both cases are
        // cropped to a circle.
        if(commentItem.profile_url.length() > 0) {
            Glide.with(parent.getContext()).load(commentItem.profile_url).crossFade()
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .into(profileImageView);
        } else {
            Glide.with(parent.getContext()).load(R.drawable.user_image)
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .into(profileImageView);
        }
        titleTextView.setText(commentItem.text);
        nameTextView.setText(commentItem.name);

        // creation is epoch milliseconds, formatted relative to the context by
        // Utils.formatTimeString.
        Date date = new Date (commentItem.creation);
        Utils utils = new Utils();
        creationTextView.setText(utils.formatTimeString(getContext(), date));

        return convertView;
    }
}
