/*
 * Replacement for the contents client's item model.
 */
package jp.co.vellato.android.spcms.model;

import java.util.HashMap;
import java.util.Map;

public class Item {
    public enum ItemType {
        zip
    }

    private int mId;
    private int mProductId;
    private String mName;
    private final Map<String, String> mLocalNames = new HashMap<String, String>();
    private String mDetail;
    private String mCreateTime;
    private String mUpdateTime;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int productId) {
        mProductId = productId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /** The name in the given language, null when the item has none. */
    public String getName(String lang) {
        return mLocalNames.get(lang);
    }

    public void setName(String name, String lang) {
        mLocalNames.put(lang, name);
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        mCreateTime = createTime;
    }

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }
}
