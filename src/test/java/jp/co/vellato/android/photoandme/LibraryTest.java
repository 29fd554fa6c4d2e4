/*
 * Unit tests for CacheDatabase, SettingManager and BindData2 under Robolectric. The item helper
 * builds an Item with both names, a detail and a create time to store. The BindData2 tests set the
 * static ContentsPath first, because loading a frame zip copies its image there and a null path
 * ends in IllegalStateException.
 */
package jp.co.vellato.android.photoandme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.spcms.model.Item;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * productId is always 9 and the detail is "detail " plus the id, so each read-back field can
     * be matched to its item.
     */
    private static Item item(int id, String name, String nameJa, String created) {
        Item item = new Item();
        item.setId(id);
        item.setProductId(9);
        item.setName(name);
        item.setName(nameJa, "ja");
        item.setDetail("detail " + id);
        item.setCreateTime(created);
        return item;
    }

    @Test
    public void cacheDatabaseKeepsItemListsAndItems() throws Exception {
        CacheDatabase db = new CacheDatabase(RuntimeEnvironment.getApplication());
        // Stored out of order, the ascending read puts id 1 first, keeps its ja name, gives null
        // for id 2's missing ja name, and returns the create time as the update time.
        db.replaceItemList(Arrays.asList(item(2, "Two", null, "t2"), item(1, "One", "イチ", "t1")));
        List<Item> asc = db.getAllCachedItemList(CacheDatabase.SortOrder.OrderAsc);
        assertEquals("One", asc.get(0).getName());
        assertEquals("イチ", asc.get(0).getName("ja"));
        assertNull(asc.get(1).getName("ja"));
        assertEquals("t1", asc.get(0).getUpdateTime());
        assertEquals(9, asc.get(0).getProductId());
        assertEquals("detail 1", asc.get(0).getDetail());
        // Descending order puts id 2 first.
        assertEquals(2, db.getAllCachedItemList(CacheDatabase.SortOrder.OrderDes).get(0).getId());

        // A list holding only id 2 updates its name and leaves id 1 in place; an item with a null
        // name returns -1 and is not added, so two rows remain.
        db.replaceItemList(Arrays.asList(item(2, "Two again", null, "t3")));
        assertEquals("Two again", db.getAllCachedItemList(CacheDatabase.SortOrder.OrderDes).get(0).getName());
        assertEquals(-1, db.replaceItemList(Arrays.asList(item(3, null, null, "t4"))));
        assertEquals(2, db.getAllCachedItemList(CacheDatabase.SortOrder.OrderAsc).size());

        // An unknown id gives two empty strings, a stored id its JSON and image name, and
        // deleteAll brings back the empty pair and empties the item list.
        assertArrayEquals(new String[] { "", "" }, db.findCachedItem(5));
        db.replaceItem(5, "{\"name\":\"x\"}", "x.png");
        assertArrayEquals(new String[] { "{\"name\":\"x\"}", "x.png" }, db.findCachedItem(5));
        db.deleteAll();
        assertArrayEquals(new String[] { "", "" }, db.findCachedItem(5));
        assertEquals(0, db.getAllCachedItemList(CacheDatabase.SortOrder.OrderAsc).size());

        // An installed database of an older version is rebuilt when it is opened.
        db.replaceItem(5, "{}", "x.png");
        // The helper is private, so reflection reaches it to call onUpgrade from version 0
        // directly.
        Field field = CacheDatabase.class.getDeclaredField("mDatabaseHelper");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(db);
        helper.onUpgrade(helper.getWritableDatabase(), 0, CacheDatabase.DATABASE_VERSION);
        assertArrayEquals(new String[] { "", "" }, db.findCachedItem(5));
        db.close();
    }

    @Test
    public void settingManagerKeepsSettingsInTheSettingFile() {
        Context context = RuntimeEnvironment.getApplication();
        // The same context yields the same instance, and each value lands in the "setting"
        // preferences file under its key.
        SettingManager settings = SettingManager.getInstance(context);
        assertSame(settings, SettingManager.getInstance(context));
        SharedPreferences file = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        assertFalse(settings.hasPurchased("frame1"));
        settings.setPurchased("frame1", true);
        assertTrue(settings.hasPurchased("frame1") && file.getBoolean("frame1", false));
        assertFalse(settings.hasDeniedExplainDialog(SettingManager.DIALOG_SAVED));
        settings.setDeniedExplainDialog(SettingManager.DIALOG_SAVED, true);
        assertTrue(file.getBoolean(SettingManager.DIALOG_SAVED, false));
        settings.setProfileImageName("me.png");
        assertEquals("me.png", settings.getProfileImageName());

        // The tab index defaults to 2; -1 and 5 throw IllegalArgumentException and leave the
        // stored 4 untouched, so 4 is accepted and 5 is not.
        assertEquals(2, settings.getGalleryTabIndex());
        settings.setGalleryTabIndex(4);
        assertEquals(4, settings.getGalleryTabIndex());
        for (int wrong : new int[] { -1, 5 }) {
            try {
                settings.setGalleryTabIndex(wrong);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals(4, settings.getGalleryTabIndex());
            }
        }
    }

    @Test
    public void bindDataLoadsAFrameZip() throws Exception {
        File contents = tmp.newFolder("contents");
        BindData2.ContentsPath = contents.getPath();
        File download = tmp.newFolder("download");
        // Loading the "green" frame zip leaves the download folder empty and puts its image into
        // ContentsPath under a digits-only .png name.
        BindData2 data = new BindData2(TestFrames.writeFrameZip(tmp.newFolder("frame"), new File(download, "f.zip"), "green").getPath());
        assertEquals("green", data.getTitle());
        assertEquals(0, download.list().length);
        assertTrue(data.getImageFileName().matches("\\d+\\.png"));
        assertArrayEquals(new String[] { data.getImageFileName() }, contents.list());

        // toJSON writes each set's corners under second_array and position; this frame's
        // bottom-right and bottom-left X are 540 and 100, and its bottom-left Y is 540.
        JSONObject corners = data.toJSON().getJSONArray("second_array").getJSONObject(0).getJSONObject("position");
        assertEquals(540, corners.getJSONObject("pos_right_bottom").getDouble("x"), 0);
        assertEquals(100, corners.getJSONObject("pos_left_bottom").getDouble("x"), 0);
        assertEquals(540, corners.getJSONObject("pos_left_bottom").getDouble("y"), 0);
        // With a null overlay and these arguments, mergeDebugPics gives null.
        assertNull(data.mergeDebugPics(TestFrames.solid(8, 8, Color.RED), null, 0, 1, false));
    }

    @Test
    public void bindDataRefusesBrokenZipsAndAMissingContentsPath() throws Exception {
        BindData2.ContentsPath = tmp.newFolder("contents").getPath();
        // Zips whose only metadata is "green.txt" or the dot-led ".green.json" must be refused
        // with IOException.
        for (String json : new String[] { "green.txt", ".green.json" }) {
            File dir = tmp.newFolder();
            FileEx.writeText(new File(dir, json).getPath(), "{}");
            FileEx.writeText(new File(dir, "green.png").getPath(), "png");
            FileEx.createZipArchive(dir.getPath(), new File(dir.getParent(), json + ".zip").getPath());
            try {
                new BindData2(new File(dir.getParent(), json + ".zip").getPath());
                fail(json);
            } catch (IOException expected) {
            }
        }
        // The zip passed is one of the broken ones above, so getting IllegalStateException rather
        // than IOException shows that the null ContentsPath is checked first.
        BindData2.ContentsPath = null;
        try {
            new BindData2(new File(tmp.getRoot(), "green.txt.zip").getPath());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void titleIsTheFileNameWithoutItsLastExtension() throws Exception {
        // One window built from TestFrames.WINDOW; the title drops only the last extension and
        // keeps a dot-led name whole, so ".hidden" stays ".hidden".
        BindData2 data = new BindData2(BindData2.createBindData2(new float[][] { TestFrames.WINDOW }, "n"), "n.png");
        String[][] cases = { { "photo.jpg", "photo" }, { "noext", "noext" }, { ".hidden", ".hidden" } };
        for (String[] c : cases) {
            data.setImageFileName(c[0]);
            assertEquals(c[1], data.getTitle());
        }
    }
}
