/*
 * Lists the child forums of one forum, or of the top level, from the module's cached forum tree. A
 * background task first loads the module's config and session if they are missing. A tapped forum
 * opens another browse level when it is subOnly or has children, and otherwise its topic list.
 * Either screen is pushed onto the parent fragment's child back stack, each in its own frame.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.AppyetDisplayMode;
import com.learn.english.in.nepali.R;

import java.util.ArrayList;
import java.util.List;

import helper.AsyncTaskBase;
import model.Forum;
import model.ForumInfo;
import util.DensityUtils;
import util.ErrorLogger;

/** The forums under "ForumId" (top level when absent) of module "ModuleId". */
public class ForumBrowseListFragment extends ListFragment {
    private ApplicationContext appContext;
    private long moduleId;
    /**
     * Id of the parent forum whose children are listed; "-1" stands for the top level.
     */
    private String forumId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireContext().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        // With no ForumId, the forums listed are those whose parentId is "-1".
        if (forumId == null) {
            forumId = "-1";
        }
        // 110 dp of top padding; with clipToPadding off, rows scroll up into that area instead of
        // being cut off at its edge.
        int top = DensityUtils.dpToPx(appContext, 56 + 54);
        getListView().setPadding(0, top, 0, 0);
        getListView().setClipToPadding(false);
        getListView().setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        // The list has no adapter until the task finishes.
        new LoadForumsTask().execute();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Forum forum = (Forum) getListAdapter().getItem(position);
        // Browses when the forum is subOnly or when any forum in the module names it as parent.
        // For example, tapping forum 7 browses if some forum has parentId 7.
        boolean browse = forum.subOnly;
        for (Forum child : appContext.forumManager.getForumInfo(moduleId).forums) {
            browse |= forum.forumId.equals(child.parentId);
        }
        Fragment frag = browse ? new ForumBrowseFragment() : new ForumTopicFragment();
        Bundle args = new Bundle();
        // The two screens read different keys: the browse screen reads ModuleId and ForumId, the
        // topic list the ARG_ keys plus the Browse display mode.
        if (browse) {
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
        } else {
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", AppyetDisplayMode.Browse);
        }
        frag.setArguments(args);
        String tag = frag.getClass().getSimpleName();
        // Tagged with the class name and added to the back stack, so back undoes this step;
        // commitAllowingStateLoss lets a tap that arrives after state saving still commit.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(browse ? R.id.forum_browse_root_frame : R.id.forum_topic_root_frame, frag, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    private class LoadForumsTask extends AsyncTaskBase<Void, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                // The forum module's first screen also opens the session, as the topic lists do.
                ForumInfo forumInfo = appContext.forumManager.getForumInfo(moduleId);
                // The config and then the session are loaded, each only when the ForumInfo still
                // lacks it.
                if (forumInfo.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumInfo.session == null) {
                    appContext.forumManager.loadSession(moduleId);
                }
                // Keeps the module's forums whose parentId equals forumId, in the tree's order.
                List<Forum> forums = new ArrayList<>();
                for (Forum forum : forumInfo.forums) {
                    if (forumId.equals(forum.parentId)) {
                        forums.add(forum);
                    }
                }
                return forums;
            } catch (Exception ex) {
                // Any failure, including one in config or session loading, returns null, which
                // onPostExecute reports.
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> forums) {
            // Results that arrive after the fragment has been removed are dropped.
            if (!isAdded()) {
                return;
            }
            if (forums == null) {
                // After the toast an empty adapter is still set, so the list leaves its loading
                // state.
                Toast.makeText(appContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
                forums = new ArrayList<>();
            }
            final int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            setListAdapter(new ArrayAdapter<Forum>(appContext, layout, forums) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A row the list passes in is reused; both card layouts must contain a title
                    // view and an icon view.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                    }
                    Forum forum = getItem(position);
                    ((TextView) convertView.findViewById(R.id.title)).setText(forum.name);
                    ((ImageView) convertView.findViewById(R.id.icon)).setColorFilter(appContext.themeManager.getPrimaryColor());
                    return convertView;
                }
            });
        }
    }
}
