/*
 * Checks the main screen on already parsed data: once MainActivity is set up and the main looper's
 * pending work has run, the action bar must be in tab mode with three tabs and the first one
 * selected. The news fragment filling the content area must list at least one item, and the
 * selected tab's tag must be the news string.
 */
package welvetra.whitelabeled.xxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.fragments.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsThreeTabsWithTheNewsList() throws Exception {
        TestSupport.startWithParsedData();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper during setup, so that the fragment and its list
        // exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals(3, actionBar.getTabCount());
        assertEquals(0, actionBar.getSelectedNavigationIndex());

        NewsFragment news = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = news.getListView();
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals(activity.getString(R.string.news), activity.getCurrentSelectedTabTag());
    }
}
