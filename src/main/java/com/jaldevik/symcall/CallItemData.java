/*
 * Holds the call-record list in two static collections that every user of the class shares, and
 * converts such lists to and from a JSON object under the "call_record_list" key. addItem and
 * clearAll keep the list and the number-keyed map in step, so change them only through these two
 * methods. The decoder and the encoder use the same field keys, so the encoder's output can be fed
 * back to the decoder.
 */
package com.jaldevik.symcall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录列表数据类
 */
public class CallItemData {

    /**
     * The five keys below are shared by decoding and encoding; renaming one stops JSON written
     * under the old name from being read.
     */
    public static final String ELEM_OBJ_CALL_LIST = "call_record_list";
    public static final String ELEM_OBJ_CALL_NUMBER = "number";
    public static final String ELEM_OBJ_CALL_NAME = "name";
    public static final String ELEM_OBJ_CALL_DATE = "date";
    public static final String ELEM_OBJ_CALL_ANSWERED = "isAnswered";

    /**
     * An array of call items
     */
    public static final List<CallItem> ITEMS = new ArrayList<CallItem>();
    /**
     * A map of call items, by number
     */
    public static final Map<String, CallItem> ITEM_MAP = new HashMap();


    private static CallItemData instance = null; //单例模式

    protected CallItemData() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CallItemData getInstance() {

        if (null == instance) {
            instance = new CallItemData();
        }

        return instance;
    }

    /**
     * Appends to the list and maps by number. With two records from the same number, the list
     * keeps both entries while the map holds only the later one.
     */
    public static void addItem(CallItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.number, item);
    }

    public static void clearAll() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * Takes name before number but passes them to the constructor in its number-first order, so
     * swapping arguments here silently swaps the two fields.
     */
    public static CallItem createCallItem(String name, String number, String date, boolean isAnswered) {
        return new CallItem(number, name, date, isAnswered);
    }

    /**
     * A call item.
     */
    public static class CallItem {
        public final String number;
        public final String name;
        public final String date;
        public boolean isAnswered;

        public CallItem(String number, String name, String date, boolean isAnswered) {
            this.name = name;
            this.number = number;

            this.date = date;
            this.isAnswered = isAnswered;
        }
    }

    /**
     * 解析Preference的通话记录列表
     *
     * @param jObject preference通话记录对象
     * @return 通话记录列表
     */
    public ArrayList<CallItem> decodePrefCallList(JSONObject jObject) {
        ArrayList<CallItem> callRecordList = null;

        try {
            // Any JSONException sends control to the catch block and the whole list is returned as
            // null; this covers a missing key or a wrong-typed field in a single entry. An empty
            // array yields an empty list instead.
            JSONArray mJArray = jObject.getJSONArray(ELEM_OBJ_CALL_LIST);

            if (mJArray != null) {
                Utils.logwtf("call list:" + mJArray.toString());
                callRecordList = new ArrayList<CallItem>();
                for (int i = 0; i < mJArray.length(); i++) {  //通话记录或许为空

                    JSONObject mOBJ = mJArray.getJSONObject(i);

                    String number = mOBJ.getString(ELEM_OBJ_CALL_NUMBER);
                    String name = mOBJ.getString(ELEM_OBJ_CALL_NAME);
                    String date = mOBJ.getString(ELEM_OBJ_CALL_DATE);
                    boolean isAnswered = mOBJ.getBoolean(ELEM_OBJ_CALL_ANSWERED);
                    callRecordList.add(new CallItem(number, name, date, isAnswered));
                }
            }
        } catch (JSONException exception) {
            Utils.logwtf("decode call list exception");
            exception.printStackTrace();
            return null;
        }

        return callRecordList;
    }

    /**
     * 通话记录列表转化成Preference Json风格，默认编码，无加密
     *
     * @param callRecordList 通话记录列表
     * @return 通话记录列表字符串
     */
    public String encodePrefCallList(ArrayList<CallItem> callRecordList) {

        String strCallRecordList;
        JSONArray mJArray = new JSONArray();
        JSONObject mOBJList = new JSONObject();

        try {
            // For one answered call the result holds
            // {"call_record_list":[{"name":...,"number":...,"date":...,"isAnswered":true}]}; an
            // empty list still writes the key with an empty array.
            for (int i = 0; i < callRecordList.size(); i++) {  //通话记录或许为空

                String number = callRecordList.get(i).number;
                String name = callRecordList.get(i).name;
                String date = callRecordList.get(i).date;
                boolean isAnswered = callRecordList.get(i).isAnswered;

                JSONObject mOBJ = new JSONObject();

                // org.json drops a key whose value is null, so an item with a null name, number or
                // date is written without that key and then fails to decode.
                mOBJ.put(ELEM_OBJ_CALL_NAME, name);
                mOBJ.put(ELEM_OBJ_CALL_NUMBER, number);
                mOBJ.put(ELEM_OBJ_CALL_DATE, date);
                mOBJ.put(ELEM_OBJ_CALL_ANSWERED, isAnswered);
                mJArray.put(mOBJ);

            }

            mOBJList.put(ELEM_OBJ_CALL_LIST, mJArray);

        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }

        strCallRecordList = mOBJList.toString();

        return strCallRecordList;
    }

}
