/*
 * Lays a flat list of posts out as a grid of rows, each row being one adapter item. prepareListRow
 * splits the flat list into rows of maxPost posts, and on the way getMaxCountOfRow sets the shared
 * layout fields margin, thumbSize and maxPost from the screen width. Because of that, context must
 * be an Activity, and the rows must be rebuilt before getView or setEmptyRow read those fields.
 * The constructors, setListAdapter and notifyDataSetChanged all rebuild the rows. Tapping a
 * thumbnail stores the whole flat list in PostManager and opens PostListActivity at that post's
 * flat index, inside the tab group when there is one.
 */
package com.jalvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.data.InstagramPost;
import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Util;
import com.talnomex.starpin.PostListActivity;
import com.talnomex.starpin.R;
import com.talnomex.starpin.TabActivityGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The public adapter class.
 */
public class PostGridAdapter extends BaseAdapter {

    /**
     * Starts at 70 and is overwritten with a computed pixel size whenever getMaxCountOfRow runs,
     * so any row built after the constructor uses the computed size.
     */
    private int thumbSize = 70;
    private Bitmap placeholder = null;
    private Context context;
    private Resources res;

    /**
     * The flat list, which is the source of truth. The click handler hands it to PostManager, and
     * flat indices into it are what PostListActivity receives.
     */
    private List<Post> listAdapter;
    /**
     * Derived from listAdapter by prepareListRow. Each inner list is one grid row, and only the
     * last row may be shorter than maxPost.
     */
    private List<List<Post>> listAdapterRow;

    private LayoutInflater mInflater;
    private ImageReceivedCallback imageRenderCallback;
    private String name;
    private String url;
    /**
     * Right padding of each row in pixels, computed from 4 dp in getMaxCountOfRow.
     */
    private int margin;
    /**
     * Cell count per row. It is used to pad short rows and to turn (row, column) back into a flat
     * index.
     */
    private int maxPost;

    static class ViewHolder {
        ImageView picture1;
        ImageView picture2;
        ImageView picture3;
        ImageView picture4;
    }

    /**
     * Creates a new empty adapter.
     * 
     * @param context
     *            the context
     * @param imgRendererCallback
     *            the render callback
     */
    public PostGridAdapter(Context context, ImageReceivedCallback imgRendererCallback, String url, String name) {
        mInflater = LayoutInflater.from(context);
        // The list must exist before prepareListRow runs, because that method iterates over it.
        listAdapter = new ArrayList<Post>();
        res = context.getResources();
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;

        // Runs before url and name are set, which is harmless because prepareListRow does not read
        // them.
        prepareListRow();

        this.url = url;
        this.name = name;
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
    public PostGridAdapter(Context context, ImageReceivedCallback imgRendererCallback, List<Post> listAdapter, String url, String name) {
        res = context.getResources();
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.imageRenderCallback = imgRendererCallback;
        this.url = url;
        this.name = name;
        // setListAdapter rebuilds the rows, so context must already be assigned above for
        // getMaxCountOfRow to cast it.
        setListAdapter(listAdapter);
    }

    /**
     * Builds a standalone row of maxPost empty placeholder cells, outside the adapter's items. It
     * rebuilds the rows first so that margin, thumbSize and maxPost hold current values.
     */
    public View setEmptyRow() {
        prepareListRow();
        
        LinearLayout llRoot = new LinearLayout(context);
        llRoot.setPadding(0, 0, margin, 0);       
        llRoot.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(thumbSize, thumbSize);
        LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Equal weights share the row width evenly between the cells.
        lpImg.weight = 1;

        llRoot.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < maxPost; i++) {

            View view = mInflater.inflate(R.layout.grid_image, null);

            ImageView picture = (ImageView) view.findViewById(R.id.grid_image);
            picture.setLayoutParams(lp);
            picture.setImageResource(R.drawable.grid_placeholder_empty);

            llRoot.addView(view, lpImg);
        }

        return llRoot;

    }

    /**
     * Rebuilds the rows before notifying, so getCount and getItem reflect changes made to the flat
     * list in place.
     */
    @Override
    public void notifyDataSetChanged() {
        prepareListRow();

        super.notifyDataSetChanged();
    }

    /**
     * Always returns 4. As a side effect it sets margin, thumbSize and maxPost. For example, with
     * a 1080 px screen and a margin of 12 px, the available width is 1080 - 12 * 4 = 1032, so
     * thumbSize = 258.
     */
    public int getMaxCountOfRow() {
        int maximalCount = 4;

        // Throws ClassCastException if the adapter was built with a non-Activity context.
        Activity activity = (Activity) context;
        int maxWidth = Util.getScreenWidth(activity);

        margin = (int) Calculation.convertDpToPixel(4f, context);

        int availableWidth = maxWidth - margin * maximalCount;
        thumbSize = availableWidth / maximalCount;
        maxPost = maximalCount;
        int dpWidth = (int) Calculation.convertDpToPixel(thumbSize, context);

        return maximalCount;
    }

    /**
     * Splits the flat list in order, so post i lands in row i / maxCount. Ten posts give rows of
     * 4, 4 and 2, and an empty list gives no rows. rowIndex is the index of the row opened last.
     */
    public void prepareListRow() {
        // Starts from a fresh list, so rows from an earlier split never linger.
        setListAdapterRow(new ArrayList<List<Post>>());
        int rowIndex = -1;
        List<Post> listInListAdapter;
        int maxCount = getMaxCountOfRow();
        for (int i = 0; i < listAdapter.size(); i++) {
            if ((i % maxCount) == 0) {
                rowIndex = rowIndex + 1;
                listInListAdapter = new ArrayList<Post>();
                listInListAdapter.add(listAdapter.get(i));
                getListAdapterRow().add(listInListAdapter);
            } else {
                // rowIndex is valid here because i == 0 always takes the branch above and opens
                // row 0 first.
                listInListAdapter = getListAdapterRow().get(rowIndex);
                listInListAdapter.add(listAdapter.get(i));

            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // The base class rejects a null observer with an exception, so a null is ignored instead.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        // Counts rows, not posts. Ten posts give 3.
        return getListAdapterRow().size();
    }

    @Override
    public List<Post> getItem(int position) {
        // Returns a whole row, up to maxPost posts.
        return listAdapterRow.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        // With an empty flat list there are no rows, so a blank TextView is returned.
        if (getListAdapter().size() == 0) {
            view = new TextView(mInflater.getContext());
        } else {

            LinearLayout llRoot = new LinearLayout(context);
            llRoot.setPadding(0, 0, margin, 0);
            llRoot.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(thumbSize, thumbSize);
            LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpImg.weight = 1;

            llRoot.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < getListAdapterRow().get(position).size(); i++) {

                final Post post = getListAdapterRow().get(position).get(i);

                view = mInflater.inflate(R.layout.grid_image, null);

                // media type 1 is a video
                if (post.getMediaType() == Post.MEDIA_VIDEO) {
                    View viewVideoIcon = view.findViewById(R.id.grid_image_video);
                    viewVideoIcon.setVisibility(View.VISIBLE);
                }

                llRoot.addView(view, lpImg);

                ImageView picture = (ImageView) view.findViewById(R.id.grid_image);
                picture.setLayoutParams(lp);
                picture.setImageResource(R.drawable.grid_placeholder_media);

                final int listPos = i;

                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Turns the row and column back into a flat index. Row 2, column 1 with
                        // maxPost 4 gives 9.
                        int selectedId = position * maxPost + listPos;
                        // The cast requires the flat list to be an ArrayList.
                        PostManager.setPostsList((ArrayList<Post>) getListAdapter());
                        Activity ownActivity = (Activity) context;

                        if (ownActivity.getParent() instanceof TabActivityGroup) {
                            // activity opened from a tab -> stack
                            TabActivityGroup parent = ((TabActivityGroup) ownActivity.getParent());

                            Intent intent = new Intent(context, PostListActivity.class);
                            intent.putExtra("SELECTED_ID", selectedId);
                            intent.putExtra("URL", url);
                            intent.putExtra("NAME", name);

                            // The key combines the activity name and the index, so opening
                            // different posts pushes distinct entries.
                            parent.push(PostListActivity.class.getSimpleName() + selectedId, intent);
                        } else {
                            // activity opened from elsewhere -> open new one
                            Intent intent = new Intent(context, PostListActivity.class);
                            intent.putExtra("SELECTED_ID", selectedId);
                            intent.putExtra("URL", url);
                            intent.putExtra("NAME", name);
                            context.startActivity(intent);
                        }

                    }
                });

                // Only InstagramPost thumbnails are loaded. Other posts keep the media
                // placeholder.
                if (post instanceof InstagramPost) {
                    ImageManager.getInstance().getImage(picture, post.getThumbnailUrl(),
                            1, null);
                }
            }
            // Pads short rows with empty cells so every row has maxPost equal-width cells. A last
            // row of 2 posts gets 2 empty cells.
            for (int y = 0; y < maxPost - getListAdapterRow().get(position).size(); y++) {
                view = mInflater.inflate(R.layout.grid_image, null);

                ImageView picture = (ImageView) view.findViewById(R.id.grid_image);
                picture.setLayoutParams(lp);
                picture.setImageResource(R.drawable.grid_placeholder_empty);

                llRoot.addView(view, lpImg);
            }

            view = llRoot;
        }
        return view;
    }

    /**
     * @param listAdapter
     *            the listAdapter to set
     */
    public void setListAdapter(List<Post> listAdapter) {
        this.listAdapter = listAdapter;
        prepareListRow();
    }

    /**
     * @return the listAdapter
     */
    public List<Post> getListAdapter() {
        return listAdapter;
    }

    /**
     * @return the listAdapterRow
     */
    public List<List<Post>> getListAdapterRow() {
        return listAdapterRow;
    }

    /**
     * @param listAdapterRow
     *            the listAdapterRow to set
     */
    public void setListAdapterRow(List<List<Post>> listAdapterRow) {
        this.listAdapterRow = listAdapterRow;
    }

}
