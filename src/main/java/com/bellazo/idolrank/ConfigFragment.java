/*
 * Builds the settings screen: the stored nickname and profile image, buttons that route nickname
 * and image changes to mainActivity, and share, rate and contact actions. Share and rate also call
 * hartAdd with a reason string before starting their intent. The notification switch stores its
 * state through utils and then tells mainActivity. The fragment stores itself on the application
 * object, and updateUserInfo can be called again later to refresh the name and image.
 * updateUserInfo reads views through v, so it only works after onCreateView has run.
 */
package com.bellazo.idolrank;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ConfigFragment extends Fragment {
    public static final String TAG = "jlog " + ConfigFragment.class.getSimpleName();
    IdolrankApplication idolrankApplication;
    /**
     * Root view kept so that updateUserInfo can find its views after onCreateView returns.
     */
    View v;
    Utils utils = new Utils();
    /**
     * Package name used to build the store links for sharing and rating.
     */
    String pName;

    DBHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_config, container, false);

        idolrankApplication = (IdolrankApplication) getActivity().getApplication();
        idolrankApplication.configFragment = this;

        pName = getContext().getPackageName();

        Button name_btn = (Button) v.findViewById(R.id.config_name_btn);
        name_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idolrankApplication.mainActivity.nickNameChange();
            }
        });

        Button profile_btn = (Button) v.findViewById(R.id.config_profile_image_btn);
        profile_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idolrankApplication.mainActivity.selectGalleryOrCamera();
            }
        });

        Button config_share = (Button) v.findViewById(R.id.config_share);
        config_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idolrankApplication.hartAdd("share");

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared text is the store details address for this package, offered through a
                // chooser.
                msg.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + pName);
                msg.setType("text/plain");
                startActivity(Intent.createChooser(msg, "Share"));
            }
        });

        Button config_rate = (Button) v.findViewById(R.id.config_rate);
        config_rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                idolrankApplication.hartAdd("rate");

                Uri uri = Uri.parse("market://details?id=" + pName);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // If no app handles the market link, a toast is shown instead.
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button email_inquiry = (Button) v.findViewById(R.id.config_email_inquiry);
        email_inquiry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("mailto:contact@mail.example");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(it);
            }
        });

        Button config_line_inquiry = (Button) v.findViewById(R.id.config_line_inquiry);
        config_line_inquiry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // If no app handles the messaging link, nothing happens.
                try {
                    Uri uri = Uri.parse("line://msg/text/hi");

                    Intent msg = new Intent(Intent.ACTION_VIEW);
                    msg.setData(uri);

                    startActivity(msg);

                } catch (ActivityNotFoundException e) {

                }
            }
        });

        Switch config_notification_switch = (Switch) v.findViewById(R.id.config_notification_switch);
        // The switch takes the stored value before its listener is attached, so this setChecked
        // call neither saves anything nor calls notificationUpdate.
        boolean notification_push_flag = utils.loadBool(getContext(), "notification_push_flag");
        config_notification_switch.setChecked(notification_push_flag);
        config_notification_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved before notificationUpdate runs, so the stored value already
                // matches the switch when it does.
                utils.saveBool(getContext(), "notification_push_flag", isChecked);
                idolrankApplication.mainActivity.notificationUpdate();
            }
        });


        updateUserInfo();
        return v;
    }

    /**
     * Reads the name, user_image and image_url from utils storage. The image address here is the
     * plain concatenation of image_url and user_image, and a transparent placeholder shows while
     * Glide loads it.
     */
    public void updateUserInfo(){


        String name = utils.loadStr(getContext(),"name");
        TextView config_name = (TextView) v.findViewById(R.id.config_name);
        ImageView config_profile_image = (ImageView) v.findViewById(R.id.config_profile_image);

        config_name.setText(name);

        String user_image = utils.loadStr(getContext(),"user_image");
        String imageUrl = utils.loadStr(getContext(), "image_url");

        Glide.with(getActivity()).load(imageUrl + user_image).crossFade()
                .bitmapTransform(new CropCircleTransformation(getContext())).placeholder(R.drawable.transparency)
                .into(config_profile_image);


    }


}
