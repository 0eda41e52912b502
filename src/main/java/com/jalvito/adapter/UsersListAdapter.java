/*
 * Lists users, with two kinds of row: section headers, which show only the username text, and user
 * rows. A user row shows an avatar, a nickname and a follow button. The button is hidden when the
 * user's id matches the stored USER_ID preference. Tapping the button flips the user's following
 * flag at once, redraws, and posts to the user's follow endpoint. Tapping the avatar or the
 * nickname opens ProfileActivity with the user's id, pushed onto the TabActivityGroup parent when
 * there is one and started as a new activity otherwise. Every getView call inflates a fresh view.
 */
package com.jalvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.data.User;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.Calculation;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.starpin.ProfileActivity;
import com.talnomex.starpin.R;
import com.talnomex.starpin.TabActivityGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public adapter class.
 */
public class UsersListAdapter extends BaseAdapter {

    private Context context;
    private Resources res;

    private List<User> listAdapter;

    /**
     * Decoded once per adapter and shared by every avatar request as its placeholder.
     */
    private Bitmap placeholder;

    private LayoutInflater mInflater;
    private ImageReceivedCallback imageRenderCallback;
    /**
     * Self-reference used by click listeners to redraw the list.
     */
    private BaseAdapter ownAdapter;
    private int listType;

    static class ViewHolder {
        TextView nickname;
        ImageButton avatar;
        Button follow;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

        // The base class rejects a null observer, so a null is ignored instead.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Creates a new empty adapter.
     * 
     * @param context
     *            the context
     * @param imgRendererCallback
     *            the render callback
     */
    public UsersListAdapter(Context context, ImageReceivedCallback imgRendererCallback, int listType) {
        mInflater = LayoutInflater.from(context);
        listAdapter = new ArrayList<User>();
        res = context.getResources();
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        ownAdapter = this;
        // Decoding here avoids re-decoding the resource for every row.
        placeholder = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_myprofile_activity);
        this.listType = listType;

    }

    /**
     * Creates a new presolitsed adapter.
     * 
     * @param context
     *            the context
     * @param imgRendererCallback
     *            the render callback
     * @param listAdapter
     *            the listadapter
     */
    public UsersListAdapter(Context context, ImageReceivedCallback imgRendererCallback, List<User> listAdapter) {
        res = context.getResources();
        // Safe before the other fields are set, because the setter only assigns.
        setListAdapter(listAdapter);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        ownAdapter = this;
        placeholder = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_myprofile_activity);
        this.listType = listType;
    }

    @Override
    public int getCount() {
        return getListAdapter().size();
    }

    @Override
    public User getItem(int position) {
        return listAdapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User temp = getListAdapter().get(position);
        View view = null;
        if (getListAdapter().size() == 0) {
            view = new TextView(mInflater.getContext());
        }

        // SECTION
        else if (temp.getUserType() == User.SECTION_HEADER) {
            view = mInflater.inflate(R.layout.list_view_factory_section, null);

            ViewHolder holder;
            holder = new ViewHolder();
            holder.nickname = (TextView) view.findViewById(R.id.list_view_factory_user_textView_nick);
            view.setTag(holder);

            holder.nickname.setText(temp.getUsername());

        } else {

            view = mInflater.inflate(R.layout.list_view_factory_user, null);

            ViewHolder holder;
            holder = new ViewHolder();
            holder.avatar = (ImageButton) view.findViewById(R.id.list_view_factory_user_avatar);
            holder.nickname = (TextView) view.findViewById(R.id.list_view_factory_user_textView_nick);
            holder.follow = (Button) view.findViewById(R.id.list_view_factory_user_follow_btn);
            view.setTag(holder);

            // The avatar timestamp is passed along with the URL, and the shared placeholder shows
            // until the image arrives.
            ImageManager.getInstance().getImage(holder.avatar, temp.getAvatarUrl(), temp.getAvatarTimestamp(),
                    placeholder);

            holder.nickname.setText(temp.getUsername());
            // The comparison ignores case. The id must be non-null, or equalsIgnoreCase throws.
            if (temp.getId().equalsIgnoreCase(PreferencesUtil.getString("USER_ID")) == false) {

                holder.follow.setVisibility(View.VISIBLE);

                // Picks one of two complete button styles from the current flag, so a redraw after
                // a toggle swaps the look.
                if (temp.isFollowing()) {
                    holder.follow.setText(R.string.btn_following);
                    holder.follow.setTextColor(Color.WHITE);
                    holder.follow.setShadowLayer(1, 0, 1, context.getResources().getColor(R.color.shadow_following));
                    holder.follow.setBackgroundDrawable(context.getResources().getDrawable(
                            R.drawable.selector_btn_following_new));
                    // Padding is applied after the background, which can replace it with the
                    // drawable's own padding.
                    holder.follow.setPadding((int) Calculation.convertDpToPixel(14f, context), 0,
                            (int) Calculation.convertDpToPixel(14f, context), 0);
                    holder.follow.refreshDrawableState();
                } else {
                    holder.follow.setText(R.string.btn_follow);
                    holder.follow.setTextColor(context.getResources().getColor(R.color.text_follow));
                    holder.follow.setShadowLayer(1, 0, 1, context.getResources().getColor(R.color.shadow_follow));
                    holder.follow.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.selector_btn_normal));
                    holder.follow.setPadding((int) Calculation.convertDpToPixel(14f, context), 0,
                            (int) Calculation.convertDpToPixel(14f, context), 0);
                    holder.follow.refreshDrawableState();
                }

                holder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag flips and the row redraws before the request is sent. Nothing
                        // shown reverts it if the request fails.
                        getListAdapter().get(position).setFollowing(!temp.isFollowing());
                        ownAdapter.notifyDataSetChanged();
                        
                        // The same URL and an empty body are sent whether following or
                        // unfollowing.
                        String url = "http://app.example/api/users/" + temp.getId() + "/follow";
                        Map<String, String> postData = new HashMap<String, String>();
                        WebServiceCallbackFollow callback = new WebServiceCallbackFollow(position);
                        WebServiceClient.doPost(url, postData, callback);
                    }
                });
            } else {
                holder.follow.setVisibility(View.GONE);
            }

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = (Activity) context;
                    if (activity.getParent() instanceof TabActivityGroup) {
                        // activity opened from a tab -> stack
                        TabActivityGroup parent = ((TabActivityGroup) activity.getParent());

                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("ID", String.valueOf(temp.getId()));

                        // The key combines the activity name and the user id, so each profile gets
                        // its own entry in the tab stack.
                        parent.push(ProfileActivity.class.getSimpleName() + temp.getId(), intent);
                    } else {
                        // activity opened from elsewhere -> open new one
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("ID", String.valueOf(temp.getId()));

                        context.startActivity(intent);
                    }
                }
            });

            // Same navigation as the avatar tap, so either target opens the profile.
            holder.nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = (Activity) context;
                    if (activity.getParent() instanceof TabActivityGroup) {
                        // activity opened from a tab -> stack
                        TabActivityGroup parent = ((TabActivityGroup) activity.getParent());

                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("ID", String.valueOf(temp.getId()));

                        parent.push(ProfileActivity.class.getSimpleName() + temp.getId(), intent);
                    } else {
                        // activity opened from elsewhere -> open new one
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("ID", String.valueOf(temp.getId()));

                        context.startActivity(intent);
                    }
                }
            });

        }
        return view;
    }

    /**
     * @param listAdapter
     *            the listAdapter to set
     */
    public void setListAdapter(List<User> listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * @return the listAdapter
     */
    public List<User> getListAdapter() {
        return listAdapter;
    }

    /**
     * Carries the position of the toggled row, though the shown handlers do not read it.
     */
    private class WebServiceCallbackFollow implements WebServiceClient.IWebserviceCallback {

        int position;

        public WebServiceCallbackFollow(int position) {
            this.position = position;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            // The response is not applied, so the locally toggled flag remains what the list
            // shows.
            JSonParser parser = new JSonParser();
        }

        @Override
        public void onError(Exception error) {

        }

    }

}
