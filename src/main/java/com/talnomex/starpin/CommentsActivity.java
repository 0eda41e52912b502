/*
 * Shows the comments of one post, whose id comes from the "ID" extra, and lets the user add a
 * comment. Loading chains two requests: the post is fetched first, its callback parses it into
 * mainPost and then fetches the comment list. The list callback puts the post's title in front as
 * a row when it is non-empty, rebuilds the adapter and sets isLoaded. Sending a comment reuses
 * that same list callback, so the list is rebuilt from the POST response. On back, the number of
 * comment rows is stored in PostListActivity.commentsSynchronize under the post id.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalvito.adapter.CommentAdapter;
import com.jalvito.data.Comment;
import com.jalvito.data.InstagramPost;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsActivity extends Activity implements ImageReceivedCallback {

	/**
	 * Becomes true only after a list response has built the adapter, so the back handlers never
	 * read a null adapter.
	 */
	private boolean isLoaded = false;
	
	private Context con;
	private CommentsActivity ownActivity;

	private EditText editComment;
	private ImageButton sendComment;

	private ListView listView;
	CommentAdapter adapter;
	
	private List<Comment> list;

	private ImageButton backBtn;
	private ImageButton radiusBtn;
	private Button logoBtn;
	private ImageButton refreshBtn;
	private ProgressBar progressBar;

	private String postId;
	private String url;
	private String urlPost;
	
	/**
	 * Stays null until the post response arrives; the title-row logic checks for null before using
	 * it.
	 */
	private InstagramPost mainPost;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this,"FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		con = this;
		ownActivity = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing extra leaves postId null, and string concatenation then puts "null" into both
		// URLs.
		postId = getIntent().getStringExtra("ID");
		setContentView(R.layout.comments);
		
		// The same comments URL serves both the GET of the list and the POST of a new comment.
		url = "http://app.example/api/posts/"+postId+"/comments";
		urlPost = "http://app.example/api/posts/"+postId;

		// Order matters: startProgress, called by initListView, uses sendComment from initGui and
		// refreshBtn and progressBar from initHeader, so a different order would hit null fields.
		initGui();
		initHeader(this);
		initListView();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void initListView() {		
		// The post callback calls stopProgress before requesting the comments, so the spinner is
		// hidden during the second request.
		startProgress();
		WebServiceClient.doGet(urlPost, new WebServicePost());
	}

	private void startProgress() {
		sendComment.setEnabled(false);
		refreshBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void stopProgress() {
		sendComment.setEnabled(true);
		refreshBtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		refreshBtn.setClickable(true);
	}

	public void initHeader(final Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout layoutControlBtn = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);
		progressBar = (ProgressBar) activity.findViewById(R.id.header_progressbar);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);
		ImageButton filterBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
		logoBtn.setText(R.string.comments_header);	

		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initListView();
			}
		});

		radiusBtn.setVisibility(View.GONE);

		// With FIRST equal to 1 the on-screen back button gets no listener; the hardware back key
		// is still handled in onKeyDown.
		if (activity.getIntent().getIntExtra("FIRST", -1) == 1) 
			backBtn.setVisibility(View.GONE);
		else {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: a post with a non-empty title and 5 rows stores 4, because the
					// title row is not a comment.
					if (isLoaded) {
						// the post's title is shown as the first row and is not a comment
						if (mainPost != null && !mainPost.getTitle().equalsIgnoreCase(""))
							PostListActivity.commentsSynchronize.put(postId,
									adapter.getListAdapter().size()-1);
						else
							PostListActivity.commentsSynchronize.put(postId,
									adapter.getListAdapter().size());
					}
					finish();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The count is only recorded here; returning super's result lets the default back handling
		// finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLoaded) {
				// the post's title is shown as the first row and is not a comment
				if (mainPost != null && !mainPost.getTitle().equalsIgnoreCase(""))
					PostListActivity.commentsSynchronize.put(postId,
							adapter.getListAdapter().size()-1);
				else
					PostListActivity.commentsSynchronize.put(postId,
							adapter.getListAdapter().size());
			}
		}
	     return super.onKeyDown(keyCode, event);
	}

	private void initGui() {
		sendComment = (ImageButton) findViewById(R.id.comments_btn_post);
		editComment = (EditText) findViewById(R.id.comments_edittext);
		listView = (ListView) findViewById(R.id.comments_listview);
		listView.setDivider(con.getResources().getDrawable(R.drawable.separator_tableview_solid));
		
		// Stays disabled until the text watcher sees at least one character.
		sendComment.setEnabled(false);

		sendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendComment();
			}
		});

		editComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text, including only spaces, enables sending.
				if (editComment.length() == 0)
					sendComment.setEnabled(false);
				else
					sendComment.setEnabled(true);
			}
		});

		editComment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the keyboard; returning false leaves the key event to the
				// EditText's normal handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
				}
				return false;
			}
		});
	}

	private void sendComment() {	
		Map<String, String> params = new HashMap<String, String>();
		params.put("body", editComment.getText().toString());
		
		startProgress();
		// The response is parsed as a full comment list that replaces the adapter. The field is
		// cleared only on success, so the typed text survives a failed send.
		WebServiceClient.doPost(url, params, new WebServiceCommentAdd());

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
	}

	private class WebServicePost implements WebServiceClient.IWebserviceCallback {
		@Override
		public void onResponseReceived(byte[] response) {
			// The controls are re-enabled before the chained comment request starts, so the user
			// can refresh or send while it is pending.
			stopProgress();
			
			JSonParser parser = new JSonParser();
			mainPost = parser.getPost(response);
			// The comment list is requested only after the post has arrived, so mainPost is
			// already set when the title row is built.
			WebServiceClient.doGet(url, new WebServiceCommentAdd());
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();

			// Every error shows the dialog: no connection, a timeout, a refused host or an HTTP
			// error status. When embedded in a TabActivityGroup, the dialog is shown on the parent
			// activity, using the parent's resources.
			if (((Activity) con).getParent() instanceof TabActivityGroup) {
				DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), 
						((Activity) con).getParent().getResources().getString(R.string.connection_error),
						((Activity) con).getParent().getResources().getString(R.string.error_header));
			} else {
				DialogUtil.showDialogNetworkDisabled(con, 
						con.getResources().getString(R.string.connection_error),
						con.getResources().getString(R.string.error_header));
			}
		}
	}
	
	private class WebServiceCommentAdd implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			stopProgress();

			JSonParser parser = new JSonParser();
			List<Comment> list = parser.getComment(response);
			
			if (mainPost != null && !mainPost.getTitle().equalsIgnoreCase(""))
			{
				// The title row is built from the post's title and author fields and placed at
				// index 0, which is why the back handlers subtract one from the row count.
				Comment mainComment = new Comment("main",mainPost.getTitle(),mainPost.getAuthor().getId(),
						mainPost.getAuthor().getAvatarUrl(),mainPost.getAuthor().getAvatarTimestamp(),
						mainPost.getAuthor().getUsername(),-1);
				list.add(0, mainComment);
			}

			// A new adapter is created on every response, so the list always shows the latest
			// result in full.
			adapter = new CommentAdapter(con, ownActivity, list, postId);
			listView.setAdapter(adapter);
			// Clears the input after each successful load, including the first load, when it is
			// normally still empty.
			editComment.setText("");
			
			isLoaded = true;
		}

		/**
		 * Delegating to WebServicePost.onError also calls stopProgress, so a failed send or list
		 * load re-enables the controls.
		 */
		@Override
		public void onError(Exception exception) {
			// handled like a failed post fetch
			new WebServicePost().onError(exception);
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// runOnUiThread runs the displayer on the UI thread, where views may be touched.
		this.runOnUiThread(displayer);
	}
}
