/*
 * Shows a paged list of forum conversations for one module and passes a tapped conversation to the
 * host activity. onActivityCreated wires the list with a spacer header, a loading footer, and
 * click and scroll listeners, then starts the first LoadConversationsTask. Each task fetches page
 * currentPage + 1 in the background. On the UI thread it then grows one shared
 * ConversationAdapter, advances currentPage, and drops the footer once a short page arrives.
 * Refresh and a new-conversation result both clear the adapter and reset currentPage to -1, so
 * loading starts again at page 0.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.english.in.nepali.R;

import model.ConversationList;
import model.ForumConversation;
import model.ForumInfo;
import util.ColorUtil;
import util.DateFormatter;
import util.DensityUtils;
import util.ErrorLogger;
import api.ApiResult;
import helper.AsyncTaskBase;
import helper.MenuIconUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
	/**
	 * Binds each ForumConversation to a card row. The row is inflated from layoutResourceId, not
	 * from the resource id handed to the superclass.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		private ApplicationContext applicationContext;
		private List<ForumConversation> items;
		private int layoutResId;
		private LayoutInflater inflater;

		/**
		 * items keeps the list handed to the superclass, so rows read the same list that the
		 * adapter's addAll and clear change.
		 */
		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects, int layoutResourceId) {
			super(context, resource, objects);
			this.applicationContext = (ApplicationContext) context.getApplicationContext();
			this.items = objects;
			this.layoutResId = layoutResourceId;
			this.inflater = (LayoutInflater) this.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public View getView(int position, View convertView, ViewGroup parent) {

			//A ViewHolder keeps references to children views to avoid unneccessary calls
			//to findViewById() on each row.
			ConversationViewHolder holder;

			try {
				//When convertView is not null, we can reuse it directly, there is no need
				//to reinflate it. We only inflate a new View when the view supplied by ListView is null.
				if (convertView == null) {

					// A new row is built only when the list has none to recycle; its holder is
					// cached in the row tag for later binds.
					convertView = inflater.inflate(layoutResId, null,false);
					//If convertView is null, then it is necessary to inflate it.
					holder = new ConversationViewHolder();
					holder.authorView = convertView.findViewById(R.id.conversationauthor);
					holder.timeView = convertView.findViewById(R.id.conversationtime);
					holder.titleView = convertView.findViewById(R.id.conversationtitle);
					holder.contentView = convertView.findViewById(R.id.shortcontent);
					holder.avatarView = convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);

				} else{

					//Skip all the expensive inflation/findViewById and just get the viewholder.
					holder = (ConversationViewHolder) convertView.getTag();
				}

				// The author's name and avatar come from the participants map entry keyed by
				// authorId. The username is stored as a byte array and is decoded with the
				// platform default charset.
				final ForumConversation conversation = items.get(position);
				HashMap<String, Object> userDict = null;
				String authorName = null;
				String avatarPath = null;
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.authorId)) {
						userDict = (HashMap<String, Object>) conversation.participants.get(conversation.authorId);
						if (userDict.containsKey("icon_url"))
							avatarPath = (String)userDict.get("icon_url");
						if (userDict.containsKey("username"))
							authorName = new String((byte[])userDict.get("username"));
					}
				}
				// With no avatar URL the default avatar replaces a recycled row's image.
				if (avatarPath != null && avatarPath.length() > 0) {
					Uri uri = Uri.parse(avatarPath);
					// Passing the recycled row's current controller lets Fresco reuse it instead
					// of building a new one for each bind.
					DraweeController dc = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
					holder.avatarView.setController(dc);
				} else {
                    if (applicationContext.themeManager.isDarkTheme()) {
                         holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
               }

				// Falls back to the raw authorId when there is no participants map, no entry for
				// the author, or no username.
				if (authorName == null)
					authorName = conversation.authorId;

				holder.authorView.setText(authorName);

				Date dateStamp = conversation.timestamp;
				if (dateStamp != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// A timestamp from today shows only the time; an older one shows the date.
					// Both use the device's default time zone.
					if (DateFormatter.isSameDay(dateStamp, new Date()) == true)
						holder.timeView.setText(DateFormatter.formatTime(applicationContext, dateStamp, TimeZone.getDefault()));
					else
						holder.timeView.setText(DateFormatter.formatDate(applicationContext, dateStamp, TimeZone.getDefault()));
				}
				else {
					// With no timestamp the text is cleared, so a recycled row does not keep the
					// previous conversation's time.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Text colours are set on every bind from the current theme, so a recycled row
				// always matches it.
				if (applicationContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title view, and a later bind with a title makes
				// it visible again.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				}
				else
					holder.titleView.setVisibility(View.GONE);

			} catch (Exception ex) {
				// Any failure while binding is logged, and the row is still returned, possibly
				// only partly filled.
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ConversationViewHolder {
		public SimpleDraweeView avatarView;
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
	}

	/**
	 * Sets the progress bar to GONE when its fade-out ends, so the bar stays hidden after the
	 * animation finishes.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/** The conversation list async task. */
	private class LoadConversationsTask extends AsyncTaskBase<Void, Void, ApiResult.PagedResult<ConversationList>> {
		@Override
		public ApiResult.PagedResult<ConversationList> doInBackground(
				Void... params) {
			try {
				// Asks for the page after the last loaded one: after a reset currentPage is -1, so
				// page 0 is fetched, then 1, 2 and so on. currentPage only moves on success, so a
				// failed page is requested again next time.
				final int nextPage = currentPage + 1;
				return applicationContext.forumManager.getConversations(
						moduleId, nextPage, pageSize);
			} catch (Exception ex) {
				// An exception becomes a null result, which onPostExecute handles as an error.
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPreExecute() {

			// A reload from page 0 pages again, so the footer that the last page removed is back.
			if (getCurrentPage() == -1 && !isHasMore()) {
				setHasMore(true);
				getListView().addFooterView(getFooterView());
			}
			// The empty view is hidden while the fetch runs and the progress bar is shown.
			getEmptyView().setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(ApiResult.PagedResult<ConversationList> result) {
			
			// If the fragment was detached while the fetch ran, no view or toast is touched.
			if (!isAdded())
				return;

			// Error path: hides the list, shows the empty view, toasts a message and leaves
			// currentPage unchanged.
			if (result == null || result.success == false || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				getListView().setVisibility(View.GONE);
	            getEmptyView().setVisibility(View.VISIBLE);
				String message = getString(R.string.standard_error_message);
				// The server's own message is preferred over the standard one when it is
				// non-empty.
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				
				fadeOutProgressAnimated();
				return;
			}
			
			// Marks the page as loaded; the first success moves currentPage from -1 to 0.
			incrementPage();
			// Update the adapter
			if (getAdapter() == null) {
                if (applicationContext.themeManager.isDarkTheme()) {
                    // The first page creates the adapter around the result's own list, and the
                    // dark or light card layout is fixed for that adapter's lifetime.
                    setAdapter(new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark));
                } else {
                    setAdapter(new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light));
                }
                
				getListView().setAdapter(getAdapter());
			} else {
				// Later pages are appended. The list may have lost its adapter if its view was
				// rebuilt, so it is reattached.
				getAdapter().addAll(result.data.conversations);
				if (getListView().getAdapter() == null)
					getListView().setAdapter(getAdapter());
			}
			// A page shorter than pageSize ends paging. With pageSize 20, a page of 12 items sets
			// hasMore false; a full page of 20 keeps it true, so one more request follows.
			if (result.data.conversations.size() < pageSize) {
				setHasMore(false);
			}

			// With no more pages the loading footer is removed, which also stops the scroll
			// listener from reaching a new end.
			if (!isHasMore())
				getListView().removeFooterView(getFooterView());

			// The empty view shows only when the adapter has no rows at all.
			if (getAdapter() == null || getAdapter().getCount() == 0) {
				getListView().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.VISIBLE);
			} else {
				getListView().setVisibility(View.VISIBLE);
				getEmptyView().setVisibility(View.GONE);
			}

			// After the first page the list jumps to the first row just below the spacer header.
			if (getCurrentPage() == 0) {
				getListView().setSelectionAfterHeaderView();
			}

			setLoading(false);
			fadeOutProgressAnimated();
		}
	}
		
	/**
	 * The same key names the module id both in this fragment's arguments and in the extras of the
	 * activities it starts.
	 */
	private static final String ARG_MODULE_ID = "ARG_MODULE_ID";
	/**
	 * Request code for the new-conversation screen; onActivityResult reloads the list when it
	 * comes back with result code 1.
	 */
	public static final int REQUEST_NEW_CONVERSATION = 8;
	private ApplicationContext applicationContext;
	private ConversationAdapter adapter;
	private LoadConversationsTask loadTask;
	private TextView emptyView;
	private ListView listView;
	private ForumInfo account;
	private long moduleId;
	/**
	 * -1 means no page is loaded yet, so the next fetch asks for page 0.
	 */
	private int currentPage = -1;
	private int pageSize = 20;
	/**
	 * Cleared when a short page arrives; it decides whether the footer is shown and whether
	 * scrolling loads more.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * The host activity, set in onAttach, which receives the selected conversation.
	 */
	OnConversationSelectedListener listener;
	// Loading Footer
	private View footerView;

	/**
	 * Reads the theme's actionBarSize attribute in pixels, or -1 if the attribute is not set.
	 */
	private int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int[] actionBarSizeTypedArray = { R.attr.actionBarSize };
		final TypedArray a = getActivity().obtainStyledAttributes(tv.data,
				actionBarSizeTypedArray);
		final int h = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return h;
	}

	/**
	 * Fades the progress bar out, and FadeOutListener hides it at the end. It returns quietly when
	 * the fragment has no view.
	 */
	private void fadeOutProgressAnimated() {
		try {
			if (getView() == null)
				return;
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			fadeOut.setAnimationListener(new FadeOutListener(progressBar));
			progressBar.startAnimation(fadeOut);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	ConversationAdapter getAdapter() {
		return adapter;
	}
	
	TextView getEmptyView() {
		return emptyView;
	}
	
	View getFooterView() {
		return footerView;
	}
	
	ListView getListView() {
		return listView;
	}
	
	private void openConversation(int position) {
		
		// Position 0 is the spacer header, so list position 1 maps to adapter item 0.
		position = position - 1;
		// The loading footer row, past the last conversation, opens nothing.
		if (position >= adapter.getCount())
			return;
		ForumConversation conversation = adapter.getItem(position);
		// The conversation is stored in the shared forum session before the listener is told, so
		// the receiver can read the full object.
		applicationContext.forumSession.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.conversationId);
	}

	private void showProgressBar() {
		try {
			// A missing view throws here, and the exception is logged rather than passed on.
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View layoutView = getView();
			
		try {
			// Get ActionBar object from the Activity (Because this
			// is a Fragment)
			final ActionBar actionBar = ((AppCompatActivity) getActivity())
					.getSupportActionBar();
			// Any failure during this setup, such as a missing action bar, is caught by the
			// handler at the end and logged.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// Get module id
			moduleId = getArguments().getLong(ARG_MODULE_ID);

			// Cache account
			account = applicationContext.forumManager
					.getForumInfo(moduleId);

			// Get empty view
			emptyView = layoutView.findViewById(R.id.empty);
			// The empty view stays hidden until a load result decides between list and empty view.
			emptyView.setVisibility(View.GONE);
			if (applicationContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			

			// Get list view
			listView = layoutView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// Add padding to header view
			final View header = new View(getActivity());
			// The spacer header is as tall as the action bar plus 2dp. For example, a 112px action
			// bar at density 2 gives 112 + 4 = 116px, which keeps the first row below the bar.
			header.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DensityUtils.dpToPx(
									applicationContext, 2.0f)));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Loads the next page once the last row is visible. totalItemCount includes
					// the header and footer. A task must already exist and be finished, so
					// scrolling never starts a fetch before the initial load or during one.
					if (isHasMore() && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
						if (isLoading() == false
								&& getLoadTask() != null
								&& getLoadTask().getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
							setLoadTask(new LoadConversationsTask());
							getLoadTask().execute();
						}
					}
				}
			});
			
			// The footer is added only while more pages are expected. A view rebuilt after the
			// last page has no footer.
			if (hasMore == true) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, this.listView, false);
				this.listView.addFooterView(footerView);
			}

			// A non-null task means this instance already ran this setup once. If that task is
			// finished its adapter is reattached instead of fetching again; if it is still
			// running, its onPostExecute attaches the adapter.
			if (getLoadTask() != null) {
				if (getLoadTask().getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
					// set the data on the adapter
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							getListView().setAdapter(adapter);
							getListView().setVisibility(View.VISIBLE);
							getEmptyView().setVisibility(View.GONE);							
						} else {
							getListView().setAdapter(adapter);
							getListView().setVisibility(View.GONE);
							
							getEmptyView().setVisibility(View.VISIBLE);
						}
					} else {
						// No adapter yet after a finished task, so the list gets no adapter and
						// the empty view is shown.
						getListView().setAdapter(adapter);
						getListView().setVisibility(View.GONE);
						
						getEmptyView().setVisibility(View.VISIBLE);
					}
				}
			} else {
				setLoadTask(new LoadConversationsTask());
				getLoadTask().execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case REQUEST_NEW_CONVERSATION:
			// Only result code 1 triggers a reload, done the same way as a manual refresh from
			// page 0.
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.GONE);
				}
				currentPage = -1;
				setLoadTask(new LoadConversationsTask());
				getLoadTask().execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnConversationSelectedListener; otherwise attaching
			// fails with a ClassCastException that names the activity.
			this.listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// applicationContext is set here, before onActivityCreated and the menu callbacks use it
		// for the managers and the theme.
		setHasOptionsMenu(true);
		applicationContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu
					.findItem(R.id.menu_new_conversation);
			// Icons are tinted white when white is the contrast colour for the action bar
			// background, and grey600 otherwise.
			boolean bright = ColorUtil.getContrastColor(applicationContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE;
			if (bright) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconUtil.tintIcon(applicationContext, refreshItem,
						R.color.white);

				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconUtil.tintIcon(applicationContext, newConversationItem,
						R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconUtil.tintIcon(applicationContext, refreshItem,
						R.color.grey600);

				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconUtil.tintIcon(applicationContext, newConversationItem,
						R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box,
				null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		final int itemId = item.getItemId();
		if (itemId == R.id.menu_new_conversation) {
			// A signed-out user is sent to sign-in with no result expected. A signed-in user opens
			// the new-conversation screen with REQUEST_NEW_CONVERSATION.
			if (account.isLoggedIn() == false) {
				Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				getActivity().startActivity(intent);
			} else {
				Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				getActivity().startActivityForResult(intent, REQUEST_NEW_CONVERSATION);
			}
		} else if (itemId == R.id.menu_refresh) {
			// Refresh is ignored while a task is running, so two fetches never advance currentPage
			// together.
			if (loadTask == null
					|| loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				currentPage = -1;
				setLoadTask(new LoadConversationsTask());
				getLoadTask().execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Refresh stays enabled every time the menu is prepared, even while a load is running.
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
    private boolean isHasMore() {
		return hasMore;
	}

    private boolean isLoading() {
		return loading;
	}
    
    private void setLoading(boolean loading) {
		this.loading = loading;
	}

    private LoadConversationsTask getLoadTask() {
		return loadTask;
	}

    private void setLoadTask(LoadConversationsTask loadTask) {
		this.loadTask = loadTask;
	}

    private int getCurrentPage() {
		return currentPage;
	}

    /**
     * Called only after a successful fetch, so currentPage always counts the pages loaded minus
     * one.
     */
    private void incrementPage() {
		currentPage++;
	}

	private void setAdapter(ConversationAdapter adapter) {
		this.adapter = adapter;
	}
	
	private void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public interface OnConversationSelectedListener {
		void onConversationSelected(Long moduleId, String conversationKey);
	}
}
