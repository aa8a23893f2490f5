/*
 * Keeps the user items as static shared state: a list in insertion order and a map from id to
 * item. Both are filled through addItem and emptied by clearAll. The object returned by
 * getInstance holds no data of its own, because every member used here is static.
 */
package com.jaldevik.symcall;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the list of user items shown in the user interface.
 */
public class SymUsrData {


    private static SymUsrData instance = null;
    /**
     * The user items.
     */
    public static final List<SymUsrItem> ITEMS = new ArrayList<SymUsrItem>();

    /**
     * The user items, by ID.
     */
    public static final Map<String, SymUsrItem> ITEM_MAP = new HashMap<String, SymUsrItem>();


    protected SymUsrData()
    {

    }

    public static SymUsrData getInstance()
    {
        if (instance == null) {
            instance = new SymUsrData();

        }
        return instance;
    }

    /**
     * Updates both collections together. A repeated id replaces the map entry, while the list
     * keeps both items.
     */
    public static void addItem(SymUsrItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static void clearAll()
    {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static SymUsrItem createSymUsrItem( Drawable drawableUsrIcon,
                                               Drawable drawableCallIcon,
                                               String name,
                                               String id)
    {
        return new SymUsrItem( drawableUsrIcon, drawableCallIcon,name, id);
    }

    /**
     * A user item with its icons, name and ID.
     */
    public static class SymUsrItem {
        /**
         * All fields are final, so an item cannot change after it is built; changing a user means
         * adding a new item.
         */
        public final Drawable usrIcon;
        public final Drawable callIcon;
        public final String name;
        public final String id;

        public SymUsrItem(Drawable usrIcon,Drawable callIcon, String name, String id) {
            this.usrIcon = usrIcon;
            this.callIcon = callIcon;
            this.name = name;
            this.id = id;
        }

    }
}
