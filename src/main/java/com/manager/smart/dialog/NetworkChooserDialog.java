/*
 * Offers a two-tab picker of cloud and remote network locations, built from CloudOrRemoteChooser
 * adapters with one list per tab in a ViewPager. Tapping an entry asks MainActivity to navigate to
 * that entry's location and index, then closes the dialog. The pages are the two lists already
 * inflated in the dialog layout, looked up by id rather than created by the pager. Tab selection
 * and swiping are kept in step in both directions.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.util.AppUtils;
import com.manager.smart.widget.CloudOrRemoteChooser;
import com.smart.file.manager.commander.R;

public class NetworkChooserDialog extends DialogFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        final Context context = ab.getContext();
        final CloudOrRemoteChooser adapter1 = CloudOrRemoteChooser.createCloudChooser(context);
        final CloudOrRemoteChooser adapter2 = CloudOrRemoteChooser.createRemoteChooser(context);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_choose_network, null, false);
        ListView list1 = (ListView)v.findViewById(R.id.list1);
        list1.setAdapter(adapter1);
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CloudOrRemoteChooser.NetworkItem item = adapter1.getNetworkItem(position);

                // Navigation happens only while the fragment is attached to a MainActivity. The
                // dialog is dismissed either way, allowing state loss so that a tap after the host
                // has saved its state doesn't throw.
                if (isAdded() && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToLocation(item.location, item.index);
                }

                // close dialog
                dismissAllowingStateLoss();
            }
        });

        ListView list2 = (ListView)v.findViewById(R.id.list2);
        list2.setAdapter(adapter2);
        list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CloudOrRemoteChooser.NetworkItem item = adapter2.getNetworkItem(position);

                if (isAdded() && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToLocation(item.location, item.index);
                }

                // close dialog
                dismissAllowingStateLoss();
            }
        });

        // The tags name each tab, and the tabs are added in the same order as the pager pages,
        // cloud first.
        TabLayout tabLayout = (TabLayout)v.findViewById(R.id.tab_layout);
        addTab(tabLayout, "CLOUD", R.string.location_cloud);
        addTab(tabLayout, "REMOTE", R.string.location_remote);

        ab.setView(v);
        ab.setCancelable(true);

        ViewPager pager = (ViewPager)v.findViewById(R.id.view_pager);

        // Sizes the pager for the longer list at 48 dp per row plus 10 dp. For example, 5 cloud
        // and 3 remote entries give 5 × 48 + 10 = 250 dp, which is then converted to pixels.
        pager.getLayoutParams().height = AppUtils.dpToPx(context,
                Math.max(adapter1.getCount(), adapter2.getCount()) * 48 + 10);

        // setup pager
        TabPagerAdapter tabAdapter = new TabPagerAdapter();
        // A limit of 2 keeps both pages alive, so the pager has no need to destroy and recreate
        // them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(tabAdapter);
        // Swiping updates the selected tab; the listener below does the reverse, moving the pager
        // when a tab is tapped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Dialog dialog = ab.create();
        // Taps outside the dialog close it, and the back key does too through setCancelable.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void addTab(TabLayout tabLayout, String tag, int labelId) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setTag((Object) tag);
        tab.setText(labelId);
        tabLayout.addTab(tab);
    }

    /**
     * Serves the two pre-inflated lists as pages: position 0 is the cloud list and 1 is the remote
     * list, each returned as its own page key.
     */
    public static class TabPagerAdapter extends PagerAdapter {

        TabPagerAdapter() {
            super();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key is its view, so the match is by identity.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch(position) {
                case 0:
                    view = container.findViewById(R.id.list1);
                    break;
                case 1:
                    view = container.findViewById(R.id.list2);
                    break;
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two tabs.
            return 2;
        }
    }
}
