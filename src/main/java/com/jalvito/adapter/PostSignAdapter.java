/*
 * Shows posts one per row in a recycled list row layout held in a ViewHolder. getView first clears
 * everything a reused row could still show, then sets the place name. For InstagramPost items it
 * also loads the medium picture and the author avatar, and wires a tap that opens
 * ImagePinchActivity with the big image URL. A private web service callback updates a post's
 * starpin flag from a JSON response and redraws the list through ownAdapter.
 */
package com.jalvito.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.data.InstagramPost;
import com.jalvito.data.Post;
import com.jalvito.data.User;
import com.jalvito.image.ImageManager;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.WebServiceClient;
import com.talnomex.starpin.ImagePinchActivity;
import com.talnomex.starpin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The public adapter class.
 */
public class PostSignAdapter extends BaseAdapter {

    private Context context;
    private Resources res;

    private List<Post> listAdapter;

    private LayoutInflater mInflater;
    private ImageReceivedCallback imageRenderCallback;
    /**
     * Self-reference used by the inner callback to notify the list.
     */
    private PostSignAdapter ownAdapter;
    public boolean disableClick = false;

    static class ViewHolder {
        Button placeBtn;
        TextView date;
        TextView nickname;
        ImageButton avatar;
        ImageView picture;
        LinearLayout bottomLlUp;
        LinearLayout bottomLl;
    }

    /**
     * Creates a new empty adapter.
     * 
     * @param context
     *            the context
     * @param imgRendererCallback
     *            the render callback
     */
    public PostSignAdapter(Context context, ImageReceivedCallback imgRendererCallback) {
        mInflater = LayoutInflater.from(context);
        listAdapter = new ArrayList<Post>();
        res = context.getResources();
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        ownAdapter = this;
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
    public PostSignAdapter(Context context, ImageReceivedCallback imgRendererCallback, List<Post> listAdapter) {
        res = context.getResources();
        // Safe to call before mInflater is set, because the setter only assigns the field.
        setListAdapter(listAdapter);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        ownAdapter = this;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            // The base class rejects a null observer, so a null is ignored instead.
            super.unregisterDataSetObserver(observer);
        }

    }

    @Override
    public int getCount() {
        return getListAdapter().size();
    }

    @Override
    public Post getItem(int position) {
        return listAdapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        if (getListAdapter().size() == 0) {
            // An empty list yields a blank TextView instead of an inflated row.
            view = new TextView(mInflater.getContext());
        } else {
            ViewHolder holder;
            // The layout is inflated once per row view. The looked-up child views are cached in
            // the tag and reused when the list hands the view back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_view_factory_post, null);

                holder = new ViewHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.list_view_factory_post_imageView_picture);
                holder.avatar = (ImageButton) convertView.findViewById(R.id.list_view_factory_post_imageBtn_user);
                holder.nickname = (TextView) convertView.findViewById(R.id.list_view_factory_post_textView_username);
                holder.date = (TextView) convertView.findViewById(R.id.list_view_factory_post_textView_date);
                holder.placeBtn = (Button) convertView.findViewById(R.id.list_view_factory_post_button_place);
                holder.bottomLlUp = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_bottom_ll);
                holder.bottomLl = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_bottom_navigation);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row still carries the previous post's image, click listener and
            // visibilities. Clearing them keeps a non-Instagram post from showing or opening
            // another post's picture.
            holder.picture.setImageDrawable(null);
            holder.picture.setOnClickListener(null);
            holder.avatar.setVisibility(View.GONE);
            holder.nickname.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.bottomLl.setVisibility(View.GONE);
            holder.bottomLlUp.setVisibility(View.GONE);

            final Post temp = getListAdapter().get(position);
            // Runs for every post, so each post needs a non-null place.
            holder.placeBtn.setText(temp.getPlace().getName());

            if (temp instanceof InstagramPost) {

                User user = temp.getAuthor();
                temp.getPlace();

                // The picture call passes the fixed value 1 where the avatar call passes the
                // user's avatar timestamp.
                ImageManager.getImage(holder.picture, 1, context, ((InstagramPost) temp)
                        .getMediumUrl(), imageRenderCallback, false);

                ImageManager.getImage(holder.avatar, user.getAvatarTimestamp(), context, user.getAvatarUrl(),
                        imageRenderCallback, false);

                holder.picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(context, ImagePinchActivity.class);
                        // temp is captured per row, so the tap opens the big URL of the post bound
                        // at this moment.
                        intent.putExtra("URL", ((InstagramPost) temp).getBigUrl());
                        context.startActivity(intent);
                    }
                });
            }

            view = convertView;
        }
        return view;
    }

    /**
     * @param listAdapter
     *            the listAdapter to set
     */
    public void setListAdapter(List<Post> listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * @return the listAdapter
     */
    public List<Post> getListAdapter() {
        return listAdapter;
    }

    /**
     * Holds a list position, not a post. The post is looked up only when the response arrives, so
     * it targets whatever item sits at that index then.
     */
    private class WebServiceCallbackStarpin implements WebServiceClient.IWebserviceCallback {

        int position;

        public WebServiceCallbackStarpin(int position) {
            this.position = position;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            Post temp = getListAdapter().get(position);
            // parser.getHasPin reads the pin flag out of the raw response bytes.
            temp.setHasStarpin(parser.getHasPin(response));

            // Redraws the list so the changed flag becomes visible.
            ownAdapter.notifyDataSetChanged();

        }

        @Override
        public void onError(Exception error) {

        }

    }

}
