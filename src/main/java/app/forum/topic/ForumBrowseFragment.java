/*
 * Hosts one child list fragment for a single forum inside a root frame. After the activity is
 * created it posts a task. If no child tagged "ForumBrowseFragment" exists yet, that task builds a
 * ForumBrowseListFragment from this fragment's module and forum ids and commits it. On resume it
 * registers a MainActivityCallback with the host MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.learn.english.in.nepali.R;

import e3.MainActivityCallback;
import util.ErrorLogger;

public class ForumBrowseFragment extends Fragment {
	private ApplicationContext applicationContext;
	private long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// A zero-delay post runs the transaction after the current lifecycle callback returns;
			// the isAdded check covers a detach in between.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded())
						return;

					// The tag check keeps an existing or restored child, so only one list sits in
					// the frame.
					if (getChildFragmentManager().findFragmentByTag(
							"ForumBrowseFragment") == null) {
						final Fragment fragment = new ForumBrowseListFragment();
						final Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						args.putString("ForumId", getArguments().getString("ForumId"));
						fragment.setArguments(args);
						fragment.setRetainInstance(true);
						final FragmentTransaction ft = getChildFragmentManager()
								.beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, fragment,
								"ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// moduleId is read here, before onActivityCreated posts the task that passes it on.
		moduleId = getArguments().getLong("ModuleId");

		final View view = inflater.inflate(R.layout.forum_browse_root,
				container, false);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);
			// The cast fails for any other host; that exception is caught and logged.
			final MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity
					.setFragmentCallback(new MainActivityCallback(mainActivity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
