/*
 * Replacement for the contents client and its server. The server is a folder on this machine, the
 * content store, named by the system property "spcms.contents": items.json lists the items, and
 * <productId>/<itemId>.<type> holds each item's data. A store that is unset or missing is an
 * unreachable server.
 */
package jp.co.vellato.android.spcms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.model.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsManager {
    public static final String STORE_PROPERTY = "spcms.contents";

    private File getStore() throws IOException {
        String path = System.getProperty(STORE_PROPERTY);
        if (path == null || !new File(path).isDirectory()) {
            throw new IOException("The content store can't be reached: " + path);
        }
        return new File(path);
    }

    /** The item's data, or null when the store has no such item. */
    public byte[] getBinaryItem(int productId, int itemId, Item.ItemType type) throws IOException {
        File file = new File(getStore(), productId + File.separator + itemId + "." + type.name());
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    public List<Item> getItemList() throws IOException {
        File file = new File(getStore(), "items.json");
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<Item> items = new ArrayList<Item>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Item item = new Item();
                item.setId(json.getInt("id"));
                item.setProductId(json.getInt("product_id"));
                item.setName(json.getString("name"));
                item.setName(json.optString("name_ja", null), "ja");
                item.setDetail(json.optString("detail", null));
                item.setCreateTime(json.optString("create_time", null));
                items.add(item);
            }
            return items;
        } catch (JSONException e) {
            throw new IOException("Broken item list " + file, e);
        }
    }
}
