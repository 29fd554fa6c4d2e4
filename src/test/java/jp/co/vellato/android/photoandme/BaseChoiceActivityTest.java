/*
 * Robolectric tests for the launcher list. The "spcms.contents" property points the content store
 * at stubs/spcms, and clearing it makes the fetch fail as if offline. setUp clears the
 * application's stored list so every launch fetches, and tearDown puts the default locale back to
 * Locale.US.
 */
package jp.co.vellato.android.photoandme;

import static jp.co.vellato.android.photoandme.TestFrames.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseChoiceActivityTest {
    private BaseChoiceActivity activity;

    @Before
    public void setUp() {
        // Without this, a list stored by an earlier launch would be shown and no fetch would run.
        PhotoMeApplication.setStoredItemList(null);
        System.setProperty("spcms.contents", new File("stubs/spcms").getAbsolutePath());
    }

    @After
    public void tearDown() {
        // The offline test switches the default locale to Japanese, which is global state.
        Locale.setDefault(Locale.US);
    }

    /**
     * Builds and resumes a new activity, then polls until showItems has set the adapter after the
     * background load.
     */
    private ListAdapter launch() throws Exception {
        activity = Robolectric.buildActivity(BaseChoiceActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_items);
        await(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    @Test
    public void listsTheStoreItemsAndOpensTheTappedOne() throws Exception {
        ListAdapter items = launch();
        // The stub store holds two items; in the US locale item 0 shows its plain name.
        assertEquals(2, items.getCount());
        assertEquals("Orange frame", items.getItem(0));
        // Tapping row 1 must start ResultActivity with that item's ids and shown title and finish
        // the launcher.
        shadowOf((ListView) activity.findViewById(R.id.list_items)).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("product_id", -1));
        assertEquals(2, intent.getIntExtra("item_id", -1));
        assertEquals("Teal frame", intent.getStringExtra("title"));
        assertTrue(activity.isFinishing());
        // The fetch must also have written both items to the cache.
        CacheDatabase db = new CacheDatabase(RuntimeEnvironment.getApplication());
        assertEquals(2, db.getAllCachedItemList(CacheDatabase.SortOrder.OrderAsc).size());
        db.close();
    }

    @Test
    public void offlineShowsTheCachedListInJapanese() throws Exception {
        // The cache is empty here, so the offline launch shows no rows and the connection error
        // toast.
        System.clearProperty("spcms.contents");
        assertEquals(0, launch().getCount());
        assertEquals(activity.getString(R.string.error_internet_connection), ShadowToast.getTextOfLatestToast());

        // One launch with the store fills the cache; the stored list is then cleared so the third
        // launch must fetch, fail and read the cache.
        System.setProperty("spcms.contents", new File("stubs/spcms").getAbsolutePath());
        assertEquals(2, launch().getCount());
        PhotoMeApplication.setStoredItemList(null);
        System.clearProperty("spcms.contents");
        // With a Japanese default locale the first item shows its ja name and the second, having
        // none, its plain name.
        Locale.setDefault(Locale.JAPANESE);
        ListAdapter items = launch();
        assertEquals("オレンジのフレーム", items.getItem(0));
        assertEquals("Teal frame", items.getItem(1));
    }
}
