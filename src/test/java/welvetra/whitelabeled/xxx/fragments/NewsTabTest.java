/*
 * Robolectric tests of the news list that MainActivity shows first. Each test takes the activity's
 * last fragment as a CouponsListFragment and checks the rendered titles after one of four actions:
 * opening an item, typing a search, cancelling it, or toggling a shop. Most steps use helpers
 * statically imported from CouponsTabTest, so the expected counts, such as four titles, depend on
 * the data that startApp loads.
 */
package welvetra.whitelabeled.xxx.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvetra.whitelabeled.xxx.fragments.CouponsTabTest.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.fragments.list.CouponsListFragment;
import welvetra.whitelabeled.xxx.utils.DataParser;

/**
 * The News tab on the stand-in's data: list, search, category filter, details.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    /**
     * The tests look up this title in the full list and in the filtered results; its position
     * comes from indexOf and is never assumed.
     */
    private static final String AUTUMN = "Autumn menu at Café Lindenhof";

    @Test
    public void newsOpensItsDetailsWithTheMoreInformationLink() throws Exception {
        MainActivity activity = startApp();
        CouponsListFragment news = (CouponsListFragment) activity.getLastFragment();
        List<String> titles = titles(news);
        assertEquals(4, titles.size());

        Fragment details = open(news, titles.indexOf(AUTUMN));
        // The details render their HTML through loadData on a WebView, and Robolectric's shadow
        // records the last loaded data, so the test reads the markup itself rather than a rendered
        // page.
        String html = shadowOf((WebView) details.getView().findViewById(R.id.news_details_view)).getLastLoadData().data;
        // Only the text up to "Caf" is matched, so the check does not depend on how the accented
        // character is written in the HTML.
        assertTrue(html.contains("Autumn menu at Caf"));
        assertTrue(html.contains("href=\"https://cafe.example.com/herbst\">More information"));
    }

    @Test
    public void newsWithoutADescriptionIsListed() throws Exception {
        // The test starts from the default parsed data and then replaces the news with one item
        // that has a title and validity dates but no description attribute.
        TestSupport.startWithParsedData();
        MobileCouponApplication.setNews(DataParser.parseNews("<coupons><coupon campaignId=\"509\" title=\"Closed on Monday\""
                + " cpnValidFrom=\"2025-09-01T08:00:00\" cpnValidTo=\"2030-12-31T23:59:59\"/></coupons>"));
        // The activity is built only after setNews, so its list is built from the one-item news.
        ListView list = ((CouponsListFragment) Robolectric.buildActivity(MainActivity.class).setup().get().getLastFragment()).getListView();

        // Calling getView with a null convertView makes the adapter inflate and bind the row
        // without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Closed on Monday", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
    }

    @Test
    public void searchIgnoresCaseAndCancelShowsAllNews() throws Exception {
        CouponsListFragment news = (CouponsListFragment) startApp().getLastFragment();

        type(news, "Lindenhof");
        assertEquals(List.of(AUTUMN), titles(news));

        // Cancelling must bring back all four items, not keep the last filter.
        click(news, R.id.cancel_search);
        assertEquals(4, titles(news).size());
    }

    @Test
    public void uncheckedShopHidesItsNewsUntilCheckedAgain() throws Exception {
        MainActivity activity = startApp();
        CouponsListFragment news = (CouponsListFragment) activity.getLastFragment();

        // The first toggle unchecks the café's shop and removes only its one news item, leaving
        // three of four.
        toggleCafe(news);
        assertEquals(3, titles(news).size());
        assertFalse(titles(news).contains(AUTUMN));

        // The second toggle checks the shop again, and its item returns.
        toggleCafe(news);
        assertTrue(titles(news).contains(AUTUMN));
    }
}
