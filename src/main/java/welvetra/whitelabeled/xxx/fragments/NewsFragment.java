/*
 * Shows a tab list of news items. At construction it registers itself with the module as an
 * observer and as a listener for onFilterChanged. Clicking an item replaces this fragment with a
 * NewsDetailsFragment that carries the item's campaign id, and pushes that fragment onto the
 * MainActivity stack. Every refresh path, whether search, updateList or a filter notification,
 * ends in updateData. updateData picks search results or filtered news based on the inherited
 * searchQuery, then either creates the adapter or hands the new list to it.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Observer;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.adapters.NewsArrayAdapter;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.fragments.list.TabCouponsListFragment;
import welvetra.whitelabeled.xxx.listeners.EventListener;
import welvetra.whitelabeled.xxx.listeners.NotificationManager;

public class NewsFragment extends TabCouponsListFragment implements Observer, EventListener {

    /**
     * Registration happens in the constructor, so each new instance is added to the observer and
     * listener sets once.
     */
    public NewsFragment() {
        MobileCouponModule.getInstance().registerObserver(this);
        NotificationManager nm = MobileCouponModule.getInstance().getNotificationManager();
        nm.addListener("onFilterChanged", this);
    }

    @Override
    protected void setUpClickListener() {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Coupon news = (Coupon) getListView().getItemAtPosition(position);
                showNews(news);
            }
        });
    }

    private void showNews(Coupon news) {
        NewsDetailsFragment newsDetailsFragment = new NewsDetailsFragment();

        //Pass campain id.
        Bundle bundle = new Bundle();
        // The key must match the one NewsDetailsFragment reads in onCreateView.
        bundle.putString("campaignId", news.getCampaignId());
        newsDetailsFragment.setArguments(bundle);

        final MainActivity mainActivity = (MainActivity) getActivity();

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Puts the details fragment into the container this fragment currently occupies.
        fragmentTransaction = fragmentTransaction.replace(this.getId(), newsDetailsFragment);
        mainActivity.setCurrentFragmentId(newsDetailsFragment.getId());
        fragmentTransaction.commit();

        //Add the details fragment to the stack
        mainActivity.addFragmentToStack(newsDetailsFragment);
        mainActivity.setCurrentFragmentId(newsDetailsFragment.getId());
    }

    @Override
    protected void performSearch(String searchQuery) {
        List<Coupon> news;
        // A null or empty query shows the filtered news. "".equals(null) is false, so a null query
        // also reaches the else branch.
        if (!"".equals(searchQuery) && searchQuery != null) {
            news = MobileCouponApplication.getNews().getNewsBySearch(searchQuery);
        } else {
            news = MobileCouponModule.getInstance().getNews().getFilteredNews();
        }
        updateList(news);
    }

    @Override
    public void updateList(List<Coupon> news) {
        updateData();
    }

    @Override
    public void updateData() {
        // Refreshes can arrive from the observer or a notification while no view exists, and this
        // check skips them.
        if (getView() != null) {
            ListView lv = getListView();
            if (lv != null) {
                List<Coupon> news;
                if (searchQuery != null && !"".equals(searchQuery)) {
                    news = MobileCouponModule.getInstance().getNews().getNewsBySearch(searchQuery);
                } else {
                    news = MobileCouponModule.getInstance().getNews().getFilteredNews();
                }
                // The first refresh creates the adapter. Later refreshes pass the new list to the
                // existing adapter, so the ListView keeps the same adapter instance.
                if (lv.getAdapter() == null) {
                    NewsArrayAdapter adapter = new NewsArrayAdapter(getActivity(), R.layout.row_news, news);
                    lv.setAdapter(adapter);
                } else {
                    NewsArrayAdapter adapter = (NewsArrayAdapter) lv.getAdapter();
                    adapter.setData(news);
                }
            }
        }
    }

    @Override
    public void onNotification(String event) {
        // isAdded skips notifications while the fragment is detached, since the listener
        // registration lasts longer than the attachment.
        if ("onFilterChanged".equals(event) && isAdded()) {
            updateData();
        }
    }

}
