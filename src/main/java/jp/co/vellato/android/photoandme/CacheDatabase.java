/*
 * Caches item data in a local SQLite database through a private SQLiteOpenHelper that builds both
 * tables on first creation and drops and rebuilds them on a version change. The constructor opens
 * one writable handle held in mDb, which every read, replace and delete method uses, so those
 * calls belong between construction and close. Item lists go in through replaceItemList and come
 * back as new Item objects from getAllCachedItemList. Per-item JSON text and image names go
 * through replaceItem and findCachedItem, and deleteAll empties both tables.
 */
package jp.co.vellato.android.photoandme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.model.Item;

/**
 * Cache for two tables keyed by item_id as primary key: CACHE_TABLE keeps JSON text and an image
 * name per item, ITEM_LIST_CACHE_TABLE keeps the item list. Because of that key, each replace
 * overwrites any row with the same id.
 */
public final class CacheDatabase {


    /**
     * this is item info
     */
    public static final String ITEM_ID_COL    = "item_id";

    public static final String PRODUCT_ID_COL = "product_id";

    public static final String ITEM_UPDATE_COL    = "item_updatedate";

    public static final String ITEM_NAME_COL  = "item_name";

    /**
     * Nullable column in the list table, filled only when the item has a non-empty Japanese name.
     */
    public static final String ITEM_NAME_JA_COL  = "item_name_ja";

    /**
     * Keep in step with the column text in createItemListTable, since inserts and reads both
     * address the column by this exact name.
     */
    public static final String ITEM_DETAIL_COL = "item_DETAIL";



    /**
     * this is for cache info
     */
    public static final String IMAGE_NAME_COL = "image_name";

    public static final String JSON_TEXT_COL = "json_text";


    public static final String DATABASE_NAME = "image_cache.db";

    /**
     * Changing this value makes onUpgrade drop and recreate both tables, so every cached row is
     * lost.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String CACHE_TABLE = "item_cache_table";

    public static final String ITEM_LIST_CACHE_TABLE = "item_list_cache_table";

    private DatabaseHelper mDatabaseHelper;

    /**
     * Writable handle opened once in the constructor and shared by every query, replace and delete
     * in this class.
     */
    private SQLiteDatabase mDb;

    public CacheDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // getWritableDatabase runs onCreate when the database file does not exist yet, and
        // onUpgrade when the stored version differs from DATABASE_VERSION.
        mDb = mDatabaseHelper.getWritableDatabase();
        if(AppConfig.DEBUG)
            Log.d("photoandme","Transaction DB is opnened");
    }

    public void close(){
        // Closing the helper also closes the handle in mDb, so the other methods need a new
        // instance afterwards.
        mDatabaseHelper.close();
        if(AppConfig.DEBUG)
            Log.d("photoandme","Transaction DB is closed");
    }

    /**
     * Writes each item as one row, replacing any row with the same item_id, and returns the row id
     * of the last replace. Because item_id is an integer primary key, a successful replace returns
     * that item's id, e.g. 42 when the last item has id 42. The result is -1 for an empty list or
     * a failed last replace. Rows are written one statement at a time with no wrapping
     * transaction, so earlier rows stay stored if a later one fails.
     */
    public int replaceItemList(List<Item> list){
        int ret = -1;
        for(Item item:list){
            ContentValues values = new ContentValues();
            values.put(ITEM_ID_COL, item.getId());
            values.put(PRODUCT_ID_COL, item.getProductId());
            values.put(ITEM_NAME_COL, item.getName());
            // The Japanese name is put only when non-empty, so an item without one is stored with
            // NULL in item_name_ja.
            if(!TextUtils.isEmpty(item.getName("ja")))
                values.put(ITEM_NAME_JA_COL, item.getName("ja"));
            values.put(ITEM_DETAIL_COL, item.getDetail());
            // The create time goes into the update-date column and comes back through
            // setUpdateTime when read.
            values.put(ITEM_UPDATE_COL, item.getCreateTime());
            ret = (int) mDb.replace(ITEM_LIST_CACHE_TABLE, null, values);
        }

        return ret;
    }

    /**
     * Supplies the SQL keyword appended after item_id in the ORDER BY of getAllCachedItemList.
     */
    public enum SortOrder {
        OrderAsc("asc"),
        OrderDes("desc");

        private String mOrderName;
        private SortOrder(String ordername){
            this.mOrderName = ordername;
        }

        public String getSort(){
            return mOrderName;
        }
    }

    /**
     * Returns every cached list row as an Item, ordered by item_id in the given direction; e.g.
     * OrderDes builds "item_id desc" and yields ids 9, 5, 2. The result is null only if the query
     * gives no cursor, and the cursor is closed on every path.
     */
    public List<Item> getAllCachedItemList(SortOrder order){
        Cursor c = null;
        List<Item> items = null;
        try{
            c = mDb.query(ITEM_LIST_CACHE_TABLE, null, null, null, null, null
                    , ITEM_ID_COL + " " + order.getSort());
            if(c!=null)
            {
                items = itemListResultSet(c);
                if(AppConfig.DEBUG)
                    Log.d("photoandme","Getting items count is " + items.size());
            }


        }finally{
            if(c!=null){
                c.close();
            }
        }
        return items;
    }

    /**
     * Looks up each column index once, then walks the cursor from its start position to build one
     * Item per row. It relies on the cursor not having been moved yet, and leaves closing it to
     * the caller.
     */
    private List<Item> itemListResultSet(Cursor c) {
        int item_id_col_index = c.getColumnIndex(ITEM_ID_COL);
        int product_id_col_index = c.getColumnIndex(PRODUCT_ID_COL);
        int item_name_col_index = c.getColumnIndex(ITEM_NAME_COL);
        int item_detail_col_index = c.getColumnIndex(ITEM_DETAIL_COL);
        int item_update_col_index = c.getColumnIndex(ITEM_UPDATE_COL);
        int item_name_col_index_ja = c.getColumnIndex(ITEM_NAME_JA_COL);

        List<Item> items = new ArrayList<Item>(c.getCount());
        while(c.moveToNext()){
            Item item = new Item();
            item.setId(c.getInt(item_id_col_index));
            item.setProductId(c.getInt(product_id_col_index));
            item.setName(c.getString(item_name_col_index));
            item.setDetail(c.getString(item_detail_col_index));
            item.setUpdateTime(c.getString(item_update_col_index));
            // A NULL Japanese name reads back as null and is set as is.
            item.setName(c.getString(item_name_col_index_ja),"ja");
            items.add(item);
        }

        return items;
    }

    /**
     * Stores the JSON text and image file name for one item, overwriting any earlier row for that
     * id. Both columns are NOT NULL, so a null argument makes the replace fail and no row is
     * written.
     */
    public void replaceItem(int itemId,String jsonText,String imageName){
        ContentValues values = new ContentValues();
        values.put(ITEM_ID_COL, itemId);
        values.put(JSON_TEXT_COL, jsonText);
        values.put(IMAGE_NAME_COL, imageName);
        mDb.replace(CACHE_TABLE, null, values);
    }

    /**
     * Returns a two-element array holding the JSON text at index 0 and the image name at index 1.
     * With no matching row, both are empty strings. If the query gives no cursor, both stay null.
     */
    public String[] findCachedItem(int itemId){
        Cursor c = null;
        String[] ret = new String[2];
        try{
            c = mDb.query(CACHE_TABLE, null, "item_id =?", new String[]{String.valueOf(itemId)}
                    ,null, null, null, "1");
            if(c!=null)
            {
                // Moves to the single possible row, since the query is limited to 1; getCount then
                // decides whether that row exists.
                c.moveToNext();
                if(c.getCount()>0){
                    ret[0] = c.getString(c.getColumnIndex(JSON_TEXT_COL));
                    ret[1] = c.getString(c.getColumnIndex(IMAGE_NAME_COL));
                }
                else{
                    ret[0] = "";
                    ret[1] = "";
                }

            }


        }finally{
            if(c!=null){
                c.close();
            }
        }
        return ret;
    }

    /**
     * Clears both tables but keeps their schemas.
     */
    public void deleteAll(){
        mDb.delete(CACHE_TABLE, null, null);
        mDb.delete(ITEM_LIST_CACHE_TABLE, null, null);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createItemTable(db);
            createItemListTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version difference drops and recreates both tables instead of migrating them, so
            // cached data does not survive an upgrade.
            if (oldVersion != newVersion) {
                Log.w("photoandme", "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("drop table if exists " + CACHE_TABLE);
                createItemTable(db);
                db.execSQL("drop table if exists " + ITEM_LIST_CACHE_TABLE);
                createItemListTable(db);
            }
        }

        /**
         * JSON text and image name are NOT NULL here, unlike most columns of the list table.
         */
        private void createItemTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CACHE_TABLE + "(" +
                    "item_id integer primary key," +
                    "image_name text not null," +
                    "json_text text not null" +
                    ")");
        }
        private void createItemListTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ITEM_LIST_CACHE_TABLE + " (" +
                    "item_id integer primary key," +
                    "product_id integer, " +
                    "item_name text not null," +
                    "item_name_ja text," +
                    "item_DETAIL text ," +
                    "item_updatedate text" +
                    ")"
            );
        }
    }
}
