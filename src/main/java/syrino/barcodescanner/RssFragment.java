/*
 * News list screen. onCreate calls RssService.loadArray, copies RssService.savedItems and shows
 * one row per title. A tap opens the tapped item's link through ACTION_VIEW.
 */
package syrino.barcodescanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The news tab: the titles of the feed's items that RssService saved; a tap opens the item's link.
 */
public class RssFragment extends ListFragment {

    private List<RssItem> items;

    public static RssFragment newInstance() {
        return new RssFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RssService.loadArray(getActivity());
        // The private copy keeps row positions matched to items even if savedItems changes later.
        // titles is filled from it in the same order, so row n is items.get(n).
        items = new ArrayList<RssItem>(RssService.savedItems);
        List<String> titles = new ArrayList<String>();
        for (RssItem item : items) {
            titles.add(item.getTitle());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes items directly. This works because the adapter's titles were
        // built from items index by index.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getLink())));
    }
}
