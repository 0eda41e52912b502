/*
 * Feeds a ListView with a timeline of posts and wires each row's buttons to screens and web calls.
 * getView inflates a row or reuses a recycled one, fetching child views through a ViewHolder kept
 * in the view's tag. It fills the row from the Post at that position only when it is an
 * InstagramPost, with images loaded through ImageManager. Tapping a row opens the image viewer,
 * video player, place grid, profile, comments or an options dialog. Star, delete and report go
 * through WebServiceClient, and their inner callbacks change the shared post list and then call
 * notifyDataSetChanged.
 */
package com.jalvito.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.data.InstagramPost;
import com.jalvito.data.Place;
import com.jalvito.data.Post;
import com.jalvito.data.User;
import com.jalvito.image.ImageManager;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.starpin.CommentsActivity;
import com.talnomex.starpin.ImagePinchActivity;
import com.talnomex.starpin.PostGridActivity;
import com.talnomex.starpin.ProfileActivity;
import com.talnomex.starpin.R;
import com.talnomex.starpin.TabActivityGroup;
import com.talnomex.starpin.VideoPlayerWallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BaseAdapter over a mutable List of Post; getCount, getItem and getView all read the same list,
 * so any change to it must be followed by notifyDataSetChanged.
 */
public class PostAdapter_good extends BaseAdapter {

    /**
     * Backing list, kept by reference. The callback classes change entries and remove them by
     * index directly in this list.
     */
    private List<Post> listAdapter;
    private Context context;
    private ImageReceivedCallback imageRenderCallback;
    private LayoutInflater mInflater;
    /**
     * Public switch read in getView: when true, the bottom bar is made non-focusable. getView only
     * turns focus off and never turns it back on.
     */
    public boolean disableClick = false;
    /**
     * Rebuilt by initChooseDialog on each tap of the "more" button and shown right after, so it
     * always refers to the latest post's dialog.
     */
    private AlertDialog dialog;
    /**
     * Reference to this adapter, used by the star callback to call notifyDataSetChanged.
     */
    private PostAdapter_good ownAdapter;

    private Resources res;
    /**
     * Written both when getView binds a row and in every click handler. After scrolling it can
     * therefore hold the last bound position rather than the last clicked one.
     */
    public int lastPositionClick = -1;

    public PostAdapter_good(Context context, ImageReceivedCallback imgRendererCallback) {
        super();

        // Caches the LayoutInflater for quicker reuse
        mInflater = LayoutInflater.from(context);
        // Starts with an empty list, so getCount is 0 until setListAdapter supplies posts.
        this.listAdapter = new ArrayList<Post>();
        res = context.getResources();
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        this.ownAdapter = this;

    }

    public PostAdapter_good(Context context,
                            ImageReceivedCallback imgRendererCallback, List<Post> listAdapter) {
        super();

        res = context.getResources();
        // Uses the caller's list itself, so later changes the caller makes to it are seen by this
        // adapter.
        this.setListAdapter(listAdapter);
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        this.ownAdapter = this;

    }

    /**
     * Forwards only non-null observers to BaseAdapter; a null observer is ignored.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {

        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        // Row count comes straight from the backing list.
        return getListAdapter().size();
    }

    @Override
    public Post getItem(int i) {
        // Direct index into the list; an index out of range throws IndexOutOfBoundsException.
        return listAdapter.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a removal the ids of later rows shift down by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        this.lastPositionClick = position;

        // Branch for an empty list: the row is a bare, unrecycled TextView.
        if (getListAdapter().size() == 0) {
            TextView noDataFound = new TextView(mInflater.getContext());
            convertView = noDataFound;
        } else {
            final ViewHolder holder;

            // No recycled view: inflate the row layout, look up each child view once and keep them
            // in the tag for later reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_view_factory_post, null);

                holder = new ViewHolder();

                holder.picture = (ImageView) convertView
                        .findViewById(R.id.list_view_factory_post_imageView_picture);
                holder.picturePlay = (ImageView) convertView
                        .findViewById(R.id.list_view_factory_post_imageView_play);
                holder.avatar = (ImageButton) convertView
                        .findViewById(R.id.list_view_factory_post_imageBtn_user);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.list_view_factory_post_textView_username);
                holder.date = (TextView) convertView
                        .findViewById(R.id.list_view_factory_post_textView_date);
                holder.placeBtn = (Button) convertView
                        .findViewById(R.id.list_view_factory_post_button_place);

                holder.starBtn = (LinearLayout) convertView
                        .findViewById(R.id.list_view_factory_post_button_star);

                holder.commentBtn = (LinearLayout) convertView
                        .findViewById(R.id.list_view_factory_post_button_comment);

                holder.moreLl = (LinearLayout) convertView
                        .findViewById(R.id.list_view_factory_post_button_more);

                holder.bottomStarIcon = (ImageView) convertView
                        .findViewById(R.id.list_view_factory_post_button_star_image);

                holder.bottomStarText = (TextView) convertView
                        .findViewById(R.id.list_view_factory_post_button_star_text);

                holder.bottomCommentText = (TextView) convertView
                        .findViewById(R.id.list_view_factory_post_button_comment_text);

                holder.bottomLl = (LinearLayout) convertView
                        .findViewById(R.id.list_view_factory_post_bottom_navigation);

                convertView.setTag(holder);

                // The picture is sized to App.maxWidth by App.maxHeightTimeline only when the row
                // is created; recycled rows keep that size.
                FrameLayout.LayoutParams layoutParamsF = new FrameLayout.LayoutParams(
                        App.maxWidth, App.maxHeightTimeline);
                holder.picture.setLayoutParams(layoutParamsF);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // SET PLACE HOLDER IMAGE
            holder.picture.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.placeholder_photo_timeline));

            // Placeholders are set first because a recycled row still shows the previous post's
            // images until ImageManager delivers the new ones.
            holder.avatar.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.placeholder_user_timeline));

            // Applied on every bind, whether the row is new or recycled.
            if (disableClick) {
                holder.bottomLl.setFocusable(false);
                holder.bottomLl.setFocusableInTouchMode(false);
            }

            // Final so that every listener below captures this exact Post rather than re-reading
            // the list when clicked.
            final Post temp = getListAdapter().get(position);

            // For other Post types only the placeholders are set. Texts and listeners from an
            // earlier bind of a recycled view stay as they were.
            if (temp instanceof InstagramPost) {
                final User author = temp.getAuthor();
                final Place place = temp.getPlace();

                // Any media type other than MEDIA_PHOTO shows the play overlay.
                if (temp.getMediaType() == Post.MEDIA_PHOTO) {
                    holder.picturePlay.setVisibility(View.GONE);
                } else {
                    holder.picturePlay.setVisibility(View.VISIBLE);
                }

                // The picture is requested with the constant 1 in the slot where the avatar passes
                // the author's avatar timestamp.
                ImageManager.getImage(holder.picture, 1,
                        context, ((InstagramPost) temp).getMediumUrl(), imageRenderCallback,
                        false);
                ImageManager.getImage(holder.avatar, author.getAvatarTimestamp(),
                        context, author.getAvatarUrl(), imageRenderCallback, false);

                holder.picture.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        lastPositionClick = position;

                        // Photos open ImagePinchActivity with the big URL under "URL"; every other
                        // media type builds a video URL and opens the video player.
                        if (temp.getMediaType() == Post.MEDIA_PHOTO) {
                            Intent intent = new Intent(context,
                                    ImagePinchActivity.class);
                            intent.putExtra("URL", ((InstagramPost) temp).getBigUrl());
                            context.startActivity(intent);
                        } else {

                            // Video folder: first four characters of the id, right-padded with zeros
                            String videoFolder = "";
                            // Example: id "42" has 2 missing characters, so the padding is "00"
                            // and the folder becomes "4200". Id "123456" takes the else branch and
                            // gives "1234"; an id of exactly four characters is used whole.
                            if (temp.getId().length() < 4) {
                                int missing = 4 - temp.getId().length();
                                for (int i = 0; i < missing; i++) {
                                    videoFolder += "0";
                                }
                                videoFolder = temp.getId() + videoFolder;
                            } else {
                                videoFolder = temp.getId().substring(0, 4);
                            }
                            // Folder, then the full id, then the original.mp4 file name; the big
                            // picture URL is passed along as the player's thumbnail.
                            String postVideoUrl = "http://static.app.example/video/"
                                    + videoFolder
                                    + "/"
                                    + temp.getId()
                                    + "/original.mp4";

                            Intent intent = new Intent(context,
                                    VideoPlayerWallActivity.class);
                            intent.putExtra("THUMB", ((InstagramPost) temp).getBigUrl());
                            intent.putExtra("VIDEO", postVideoUrl);
                            context.startActivity(intent);
                        }
                    }
                });

                holder.nickname.setText(author.getUsername());
                holder.date.setText(temp.getTitle());
                holder.placeBtn.setText(place.getName());

                // A count of zero or less shows an empty label instead of "0".
                if (temp.getCommentsCount() > 0) {
                    holder.bottomCommentText.setText(String.valueOf(temp.getCommentsCount()));
                } else {
                    holder.bottomCommentText.setText("");
                }
                if (temp.getStarpinCount() > 0) {
                    holder.bottomStarText.setText(String.valueOf(temp.getStarpinCount()));
                } else {
                    holder.bottomStarText.setText("");
                }

                // The key passed to push joins the activity's simple name with the place id, so
                // each place gets its own entry in the tab group. Outside a tab group the same
                // intent is started normally.
                holder.placeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        lastPositionClick = position;
                        // Casting context to Activity requires the adapter to be built with an
                        // Activity context; any other Context throws ClassCastException on click.
                        Activity mainActivity = (Activity) context;
                        // Are we inside tab context? Maybe TabActivityGroup?
                        if (mainActivity.getParent() instanceof TabActivityGroup) {
                            // Handle adding of new activity to tab
                            TabActivityGroup tabActivityGroup = (TabActivityGroup) mainActivity
                                    .getParent();

                            Intent i = new Intent(context,
                                    PostGridActivity.class);
                            i.putExtra("PLACE_ID", place.getId());
                            // LAT and LON are passed as the integer microdegree values (E6) of the
                            // place's point, not as doubles.
                            i.putExtra("LAT", place.getgPoint().getLatitudeE6());
                            i.putExtra("LON", place.getgPoint().getLongitudeE6());
                            i.putExtra("NAME", place.getName());
                            tabActivityGroup.push(PostGridActivity.class.getSimpleName() + place.getId(), i);
                        } else {
                            Intent i = new Intent(context,
                                    PostGridActivity.class);
                            i.putExtra("PLACE_ID", place.getId());
                            i.putExtra("LAT", place.getgPoint().getLatitudeE6());
                            i.putExtra("LON", place.getgPoint().getLongitudeE6());
                            i.putExtra("NAME", place.getName());
                            context.startActivity(i);
                        }
                    }
                });

                // Same tab-or-start choice as the place button. Here the push key joins the simple
                // name with the User object itself, so it depends on User's string form.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        lastPositionClick = position;
                        Activity mainActivity = (Activity) context;
                        // Are we inside tab context? Maybe TabActivityGroup?
                        if (mainActivity.getParent() instanceof TabActivityGroup) {
                            // Handle adding of new activity to tab
                            TabActivityGroup tabActivityGroup = (TabActivityGroup) mainActivity
                                    .getParent();
                            Intent i = new Intent(context,
                                    ProfileActivity.class);
                            // The author id is passed as a String under "ID".
                            i.putExtra("ID", String.valueOf(temp.getAuthor().getId()));
                            tabActivityGroup.push(ProfileActivity.class.getSimpleName() + temp.getAuthor(), i);
                        } else {
                            Intent i = new Intent(context,
                                    ProfileActivity.class);
                            i.putExtra("ID", String.valueOf(temp.getAuthor().getId()));
                            context.startActivity(i);
                        }
                    }
                });

                // The star icon reflects the post's current starpin flag at bind time; it changes
                // only when the list is updated and the rows are rebound.
                if (temp.isHasStarpin()) {
                    holder.bottomStarIcon.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.icon_star_timeline_selected));
                } else {
                    holder.bottomStarIcon.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.icon_star_timeline_unselected));
                }

                // Posts with an empty parameter map. The callback is given the row position, not
                // the Post, so the reply is applied to whatever post sits at that index when it
                // arrives.
                holder.starBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lastPositionClick = position;
                        String url = "http://app.example/api/posts/"
                                + temp.getId()
                                + "/starpin";

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        WebServiceClient.doPost(url, parameters, new WebServiceCallbackStarpin(position));

                    }
                });

                // Opens the comments screen with the post id under "ID"; unlike the place and
                // avatar buttons, it never pushes into a tab group.
                holder.commentBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lastPositionClick = position;
                        Activity mainActivity = (Activity) context;

                        Intent i = new Intent(context,
                                CommentsActivity.class);
                        i.putExtra("ID", temp.getId());
                        context.startActivity(i);
                    }
                });

                // The dialog field is empty until initChooseDialog runs, so it must be called
                // before show; it is rebuilt each time so the options match this post.
                holder.moreLl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lastPositionClick = position;
                        initChooseDialog(temp);
                        dialog.show();
                    }
                });
            }
        }
        return convertView;
    }

    // Custom View Holder which stores references to UI elements
    static class ViewHolder {
        /**
         * ViewHolder fields store the child views found once when a row is inflated, so a recycled
         * row skips findViewById on every bind.
         */
        ImageView picture;
        ImageView picturePlay;
        ImageButton avatar;
        TextView nickname;
        TextView date;
        Button placeBtn;
        LinearLayout starBtn;
        LinearLayout commentBtn;
        LinearLayout moreLl;
        ImageView bottomStarIcon;
        TextView bottomStarText;
        TextView bottomCommentText;
        LinearLayout bottomLl;
    }

    /**
     * Builds the options dialog for one post and stores it in the dialog field without showing it.
     * The builder uses the parent activity when this screen runs inside a TabActivityGroup.
     */
    private void initChooseDialog(final Post post) {
        AlertDialog.Builder builder;
        if (((Activity) context).getParent() instanceof TabActivityGroup) {
            builder = new AlertDialog.Builder(((Activity) context).getParent());
        } else {
            builder = new AlertDialog.Builder(context);
        }
        ListView lv = new ListView(context);
        String[] list;
        // The owner check compares the author id with the stored USER_ID, ignoring case. Both
        // branches give three items, and only the third differs: delete for the owner, report for
        // anyone else.
        if (post.getAuthor().getId().equalsIgnoreCase(PreferencesUtil.getString("USER_ID"))) {
            list = new String[3];
            list[0] = context.getString(R.string.dialog_share_post);
            list[1] = context.getString(R.string.dialog_get_directions);
            list[2] = context.getString(R.string.dialog_delete_post);
        } else {
            list = new String[3];
            list[0] = context.getString(R.string.dialog_share_post);
            list[1] = context.getString(R.string.dialog_get_directions);
            list[2] = context.getString(R.string.dialog_report_post);
        }
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Item indexes are fixed: 0 shares, 1 opens directions, 2 deletes or reports.
                if (item == 0) {
                    // Shares a plain-text post link through the system chooser, which gets an
                    // empty title.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/*");
                    String url = "http://app.example/post/" + post.getId();
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                    context.startActivity(Intent.createChooser(sharingIntent, ""));
                    dialog.dismiss();
                } else if (item == 1) {
                    // Converts microdegrees to degrees, for example 40416775 / 1E6 = 40.416775.
                    double latDest = post.getPlace().getgPoint().getLatitudeE6() / 1E6;
                    double lonDest = post.getPlace().getgPoint()
                            .getLongitudeE6() / 1E6;

                    // The start point is App.getLocation at the moment of the click and the
                    // destination is the post's place.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr="
                                    + App.getLocation().getLatitude()
                                    + ","
                                    + App.getLocation().getLongitude()
                                    + "&daddr="
                                    + latDest + "," + lonDest));
                    context.startActivity(intent);
                    dialog.dismiss();
                } else if (item == 2) {
                    // Ownership is checked again when the item is clicked. The owner sends a
                    // DELETE handled by WebServicePostDelete; anyone else sends a GET to the
                    // report endpoint handled by WebServicePostReport.
                    if (post.getAuthor().getId().equalsIgnoreCase(PreferencesUtil.getString("USER_ID"))) {
                        String url = "http://app.example/api/posts/" + post.getId();
                        WebServiceClient.doDelete(url, new WebServicePostDelete(post));
                        dialog.dismiss();
                    } else {
                        String url = "http://app.example/api/posts/" + post.getId() + "/report";
                        WebServiceClient.doGet(url, new WebServicePostReport(post));
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog = builder.create();
    }

    /**
     * Replaces the backing list reference without notifying observers.
     */
    public void setListAdapter(List<Post> listAdapter) {
        this.listAdapter = listAdapter;
    }

    public List<Post> getListAdapter() {
        return listAdapter;
    }

    /**
     * Applies a star toggle reply to the post at the saved position and adjusts its count.
     */
    private class WebServiceCallbackStarpin implements WebServiceClient.IWebserviceCallback {

        int position;

        public WebServiceCallbackStarpin(int position) {
            this.position = position;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // The count moves by one in the direction of the new state: a count of 5 becomes 6
            // when hasPin is true and 4 when it is false.
            boolean hasPin = parser.getHasPin(response);
            getListAdapter().get(position).setHasStarpin(hasPin);
            if (hasPin) {
                getListAdapter().get(position).setStarpinCount(getListAdapter().get(position).getStarpinCount() + 1);
            } else {
                getListAdapter().get(position).setStarpinCount(getListAdapter().get(position).getStarpinCount() - 1);
            }
            // Rebinds the visible rows so the star icon and count show the new values.
            ownAdapter.notifyDataSetChanged();
        }

        /**
         * Errors are ignored, so a failed request leaves the post and its count unchanged.
         */
        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * Removes the deleted post from the list once the server reply parses as valid.
     */
    private class WebServicePostDelete implements WebServiceClient.IWebserviceCallback {

        Post postToDelete;

        public WebServicePostDelete(Post post) {
            this.postToDelete = post;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            try {
                if (parser.isValid(response)) {
                    // Removes every entry whose id matches, ignoring case. The i-- keeps the loop
                    // from skipping an entry: in [a,b,b,c], removing b at index 1 brings i back to
                    // 0, and the next pass checks the second b, now at index 1.
                    for (int i = 0; i < getListAdapter().size(); i++) {
                        Post post = getListAdapter().get(i);
                        if (post.getId().equalsIgnoreCase(postToDelete.getId())) {
                            getListAdapter().remove(i);
                            i--;
                            // Notifies once per removed entry.
                            notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing or from changing the list is printed and swallowed,
                // so the list stays as it was at that point.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {

        }
    }

    /**
     * Shows a toast once the server accepts a report.
     */
    private class WebServicePostReport implements WebServiceClient.IWebserviceCallback {

        Post reportedPost;

        public WebServicePostReport(Post post) {
            this.reportedPost = post;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            try {
                if (parser.isValid(response)) {
                    // One toast is shown for each list entry with a matching id, and none if the
                    // post is no longer in the list.
                    for (int i = 0; i < getListAdapter().size(); i++) {
                        Post post = getListAdapter().get(i);
                        if (post.getId().equalsIgnoreCase(reportedPost.getId())) {
                            Toast.makeText(context, "Post is reported", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {

        }
    }
}
