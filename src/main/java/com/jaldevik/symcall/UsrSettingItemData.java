package com.jaldevik.symcall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Usr Setting helper classes for communication and display
 */
public class UsrSettingItemData {

    /**
     * The setting items in display order.
     */
    public static final List<UsrSettingItem> ITEMS = new ArrayList<UsrSettingItem>();

    /**
     * The setting items, by title.
     */
    public static final Map<String, UsrSettingItem> ITEM_MAP = new HashMap<String, UsrSettingItem>();

    /**
     * All data lives in static fields, so every instance sees the same list and map.
     */
    private static UsrSettingItemData instance = null;

    protected UsrSettingItemData(){};

    static public UsrSettingItemData getInstance(){
        if(instance == null)
            instance = new UsrSettingItemData();
        return instance;
    }

    /**
     * ITEMS keeps every added item in order, while ITEM_MAP keeps only the last item per title.
     * Duplicate titles make the two differ in size.
     */
    public static void addItem(UsrSettingItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.title, item);
    }

    /**
     * Both are cleared together so the list and the map stay in step.
     */
    public static void clearAll(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static UsrSettingItem createUsrSettingItem(String title) {
        return new UsrSettingItem(title);
    }

    /**
     * A setting item shown by its title.
     */
    public static class UsrSettingItem {
        public final String title;

        public UsrSettingItem(String title) {
            this.title = title;
        }
    }
}
