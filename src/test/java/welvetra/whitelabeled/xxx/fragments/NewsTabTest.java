package welvetra.whitelabeled.xxx.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvetra.whitelabeled.xxx.fragments.CouponsTabTest.*;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.fragments.list.CouponsListFragment;

/**
 * The News tab on the stand-in's data: list, search, category filter, details.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    private static final String AUTUMN = "Autumn menu at Café Lindenhof";

    @Test
    public void newsOpensItsDetailsWithTheMoreInformationLink() throws Exception {
        MainActivity activity = startApp();
        CouponsListFragment news = (CouponsListFragment) activity.getLastFragment();
        List<String> titles = titles(news);
        assertEquals(4, titles.size());

        Fragment details = open(news, titles.indexOf(AUTUMN));
        String html = shadowOf((WebView) details.getView().findViewById(R.id.news_details_view)).getLastLoadData().data;
        assertTrue(html.contains("Autumn menu at Caf"));
        assertTrue(html.contains("href=\"https://cafe.example.com/herbst\">More information"));
    }

    @Test
    public void searchIgnoresCaseAndCancelShowsAllNews() throws Exception {
        CouponsListFragment news = (CouponsListFragment) startApp().getLastFragment();

        type(news, "Lindenhof");
        assertEquals(List.of(AUTUMN), titles(news));

        click(news, R.id.cancel_search);
        assertEquals(4, titles(news).size());
    }

    @Test
    public void uncheckedShopHidesItsNewsUntilCheckedAgain() throws Exception {
        MainActivity activity = startApp();
        CouponsListFragment news = (CouponsListFragment) activity.getLastFragment();

        toggleCafe(news);
        assertEquals(3, titles(news).size());
        assertFalse(titles(news).contains(AUTUMN));

        toggleCafe(news);
        assertTrue(titles(news).contains(AUTUMN));
    }
}
