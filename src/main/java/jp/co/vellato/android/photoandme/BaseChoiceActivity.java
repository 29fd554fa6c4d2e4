/*
 * Picks a frame item and hands it to ResultActivity. onCreate shows the list kept in
 * PhotoMeApplication if one is stored. Otherwise loadItems runs an AsyncTask that fetches, writes
 * to CacheDatabase and, on IOException, reads the cache instead; onPostExecute then passes the
 * result to showItems on the main thread. showItems fills mItems and mTitles in the same order,
 * and onItemClick relies on that shared index. The settings entry in the options menu exists only
 * while AppConfig.DEBUG is true.
 */
package jp.co.vellato.android.photoandme;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.funpicty.FunpictyActivity;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.model.Item;

/**
 * The launcher: lists the frame items and opens ResultActivity for the one tapped. The list comes
 * from the content store and is cached in CacheDatabase, so offline the cached list is shown.
 */
public class BaseChoiceActivity extends FunpictyActivity implements AdapterView.OnItemClickListener
{
    /**
     * Id of the settings menu entry; DebugTest clicks menu item 1 to reach SettingActivity.
     */
    private static final int MENU_SETTING = 1;
    private GuiHelper mGuiHelper = new GuiHelper(this);
    private ListView mListView;
    /**
     * mItems and mTitles are only replaced together in showItems, so index i of the list view is
     * item i and title i.
     */
    private List<Item> mItems = new ArrayList<Item>();
    private List<String> mTitles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_choice);
        mListView = (ListView)findViewById(R.id.list_items);
        mListView.setOnItemClickListener(this);

        // A non-null stored list is shown at once with no fetch, even when it is empty.
        final List<Item> storedItems = PhotoMeApplication.getStoredItemList();
        if (storedItems != null)
        {
            showItems(storedItems);
        }
        else
        {
            loadItems();
        }
    }

    private void loadItems()
    {
        new AsyncTask<Void, Void, List<Item>>()
        {
            @Override
            protected List<Item> doInBackground(final Void... params)
            {
                // Opened before the try so the finally closes it on both the fetch path and the
                // cache fallback.
                final CacheDatabase db = new CacheDatabase(getApplicationContext());
                try
                {
                    final List<Item> items = new SpCms(getApplicationContext()).getContentsManager().getItemList();
                    // The fresh list is written to the cache before it is returned, so a later
                    // offline start can show it.
                    db.replaceItemList(items);
                    return items;
                }
                catch (final IOException e)
                {
                    // Offline: the list cached by an earlier run is shown.
                    Logger.e(e.getMessage(), e);
                    // Only IOException falls back; with nothing cached the read gives an empty
                    // list, which showItems reports with a toast.
                    return db.getAllCachedItemList(CacheDatabase.SortOrder.OrderAsc);
                }
                finally
                {
                    db.close();
                }
            }

            @Override
            protected void onPostExecute(final List<Item> items)
            {
                // Only a non-empty list is stored, so after an empty or failed load the next
                // onCreate fetches again.
                if (items != null && !items.isEmpty())
                {
                    PhotoMeApplication.setStoredItemList(items);
                }
                showItems(items);
            }
        }.execute();
    }

    private void showItems(final List<Item> items)
    {
        // null becomes an empty list, and the adapter is still set in every case; the tests wait
        // for that adapter.
        mItems = items == null ? new ArrayList<Item>() : items;
        if (mItems.isEmpty())
        {
            mGuiHelper.raiseToast(getString(R.string.error_internet_connection));
        }
        // Built in item order so mTitles.get(i) is the title of mItems.get(i).
        mTitles = new ArrayList<String>(mItems.size());
        for (final Item item : mItems)
        {
            mTitles.add(getItemTitle(item));
        }
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mTitles));
    }

    /**
     * The Japanese name for a Japanese default locale when the item has one, else the name.
     */
    private String getItemTitle(final Item item)
    {
        final String nameJa = item.getName("ja");
        // Only the language is compared, so ja with or without a country qualifies; an item whose
        // ja name is null or empty keeps its plain name, e.g. the stub's second item stays "Teal
        // frame".
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) && !TextUtils.isEmpty(nameJa))
        {
            return nameJa;
        }
        return item.getName();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // position comes from the adapter built on mTitles, which runs parallel to mItems.
        final Item item = mItems.get(position);
        final Intent intent = new Intent(this, ResultActivity.class);
        // ResultActivity reads these three extras; the title sent is the one shown, possibly the
        // Japanese name.
        intent.putExtra("product_id", item.getProductId());
        intent.putExtra("item_id", item.getId());
        intent.putExtra("title", mTitles.get(position));
        startActivity(intent);
        // The launcher leaves the back stack; ResultActivity starts a new one on back, as its test
        // checks.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // DEBUG is read each time the menu is built; true is returned even when no entry was
        // added.
        if (AppConfig.DEBUG)
        {
            menu.add(0, MENU_SETTING, 0, "Setting");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == MENU_SETTING)
        {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
