/*
 * Builds and parses the JSON messages exchanged over a SymSession, plus the JSON form used to save
 * a symbook. A request is built by encodeHdr, then optional auth, then a get_elems array of
 * element codes. For example, createMsgGetSymbook(7, id, pwd) yields msg_hdr {sym_ver 0, msg_type
 * 1, seq_num 7}, sym_auth {id, pwd} and get_elems [5]. Each encode step signals failure by
 * returning false, which the create methods turn into a null string. Received symbooks are one
 * object of id-to-name pairs, while the saved form is an array of one-pair objects; the decode
 * methods return null on any JSON error.
 */
package com.jaldevik.symcall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymConnMsg {
    /**
     * Values of msg_type in the header; SymConn acts only on replies.
     */
    public static final int YCM_SYM_MSG_REQ = 1;
    public static final int YCM_SYM_MSG_REPLY = 2;

    public static final String YCM_SYM_ELEM_OBJ_MSG_HDR = "msg_hdr";
    public static final String YCM_SYM_ELEM_OBJ_VERSION = "sym_ver";
    public static final String YCM_SYM_ELEM_OBJ_MSG_TYPE = "msg_type";
    public static final String YCM_SYM_ELEM_OBJ_SEQ_NUM = "seq_num";

    public static final String YCM_SYM_ELEM_OBJ_RST_CODE = "rst_code";
    public static final String YCM_SYM_ELEM_OBJ_SYM_AUTH = "sym_auth";
    public static final String YCM_SYM_ELEM_OBJ_USR_ID = "id";
    public static final String YCM_SYM_ELEM_OBJ_USR_PWD = "pwd";

    public static final String YCM_SYM_ELEM_OBJ_SYM_BOOK = "sym_book";
    public static final String YCM_SYM_ELEM_OBJ_USR_NAME = "name";

    public static final String YCM_SYM_ELEM_OBJ_GET_ELEMS = "get_elems";

    public static final String YCM_SYM_ELEM_OBJ_SYM_PBX_INFO = "sym_pbx_info";
    public static final String YCM_SYM_ELEM_OBJ_SYM_PBX_IP = "sym_pbx_ip";
    public static final String YCM_SYM_ELEM_OBJ_SYM_PBX_MAC = "sym_pbx_mac";
    public static final String YCM_SYM_ELEM_OBJ_ERR_INFO = "error_info";

    public static final String YCM_SYM_ELEM_OBJ_MISS_PARM = "miss param";
    public static final String YCM_SYM_ELEM_OBJ_INVALID_PARM = "invalid parm";
    public static final String YCM_SYM_ELEM_OBJ_INVALID_ELEM = "invalid elem";
    public static final String YCM_SYM_ELEM_OBJ_ELEM_TYPE = "elem_type";

    /**
     * Codes placed in get_elems: 3 requests PBX info and 5 requests the symbook.
     */
    public static final int YCM_SYM_ELEM_RESULT_CODE = 1;
    public static final int YCM_SYM_ELEM_GET_ELEMS = 2;
    public static final int YCM_SYM_ELEM_AUTH = 4;
    public static final int YCM_SYM_ELEM_SYM_BOOK = 5;
    public static final int YCM_SYM_ELEM_SYM_PBX_INFO = 3;

    /**
     * Values of rst_code; SymConn treats any nonzero code on a pending symbook request as a
     * refusal.
     */
    public static final int YCM_SYM_RC_SUCCESS = 0;
    public static final int YCM_SYM_RC_GET_FAIL = 1;
    public static final int YCM_SYM_RC_SET_FAIL = 2;
    public static final int YCM_SYM_RC_INVAL_MSG = 3;

    public static class SymElemSymUsr implements Serializable {
        public String usr_id;
        public String usr_name;
    }

    /**
     * The header version is always 0. The result is false for a null message or a JSON error.
     */
    public boolean encodeHdr(JSONObject jsMsg, int msgType, int seqNum) {
        if (jsMsg == null) {
            return false;
        }

        boolean bRet = false;
        JSONObject jsMsgHdr = new JSONObject();
        try {
            jsMsgHdr.put(YCM_SYM_ELEM_OBJ_VERSION, 0);
            jsMsgHdr.put(YCM_SYM_ELEM_OBJ_MSG_TYPE, msgType);
            jsMsgHdr.put(YCM_SYM_ELEM_OBJ_SEQ_NUM, seqNum);

            jsMsg.put(YCM_SYM_ELEM_OBJ_MSG_HDR, jsMsgHdr);
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Adds a sym_auth object holding the id and password.
     */
    public boolean encodeSymAuth(JSONObject jsMsg, String usrId, String usrPwd){
        if (jsMsg == null) {
            return false;
        }

        boolean bRet = false;
        try {
            JSONObject jsSymAuth = new JSONObject();
            jsSymAuth.put(YCM_SYM_ELEM_OBJ_USR_ID, usrId);
            jsSymAuth.put(YCM_SYM_ELEM_OBJ_USR_PWD, usrPwd);

            jsMsg.put(YCM_SYM_ELEM_OBJ_SYM_AUTH, jsSymAuth);
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public boolean encodeElemGetElems(JSONObject jsMsg, JSONArray jsGetElemsArray) {
        if (jsMsg == null || jsGetElemsArray == null) {
            return false;
        }

        boolean bRet = false;
        try {
            jsMsg.put(YCM_SYM_ELEM_OBJ_GET_ELEMS, jsGetElemsArray);
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * A missing or non-integer rst_code yields 1 (YCM_SYM_ELEM_RESULT_CODE), so its absence never
     * reads as 0.
     */
    public int decodeElemRstCode(JSONObject jsMsg) {
        int rstCode;
        try {
            rstCode = jsMsg.getInt(YCM_SYM_ELEM_OBJ_RST_CODE);
        } catch (JSONException e) {
            rstCode = YCM_SYM_ELEM_RESULT_CODE;
            e.printStackTrace();
            Utils.logd("not found Result_Code");
        }

        return rstCode;
    }

    /**
     * Expects sym_book as an object such as {"1001":"Desk","1002":"Lobby"}, which gives two
     * entries. A missing element or a non-string value makes the whole result null rather than a
     * partial list.
     */
    public ArrayList<SymElemSymUsr> decodeElemSymbook(JSONObject jsMsg) {
        ArrayList<SymElemSymUsr> symbook = null;
        Utils.logd("jsMsg:" + jsMsg.toString());
        try {
            JSONObject jsSymbook = jsMsg.getJSONObject(YCM_SYM_ELEM_OBJ_SYM_BOOK);
            if (jsSymbook != null) {
                Utils.logd("symbook:" + jsSymbook.toString());

                symbook = new ArrayList<>();
                for (Iterator<String> it = jsSymbook.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String usrName = jsSymbook.getString(key);
                    Utils.logwtf("usr id:" + key + " usr name:" + usrName);

                    SymElemSymUsr symElemSymUsr = new SymElemSymUsr();
                    symElemSymUsr.usr_id = key;
                    symElemSymUsr.usr_name = usrName;

                    symbook.add(symElemSymUsr);
                }
            }
        } catch (JSONException e) {
            Utils.logd("symbook exception");
            e.printStackTrace();
            return null;
        }
        return symbook;
    }

    public String createMsgGetSymbook(int seqNum, String id, String pwd) {
        JSONObject jsMsg = new JSONObject();

        // 构建消息头
        if (!encodeHdr(jsMsg, YCM_SYM_MSG_REQ, seqNum)) {
            return null;
        }

        // 构建认证参数
        if (!encodeSymAuth(jsMsg, id, pwd)) {
            return null;
        }

        // 构建元素参数
        JSONArray jsGetElemsArray = new JSONArray();

        // Code 5 asks for the symbook.
        jsGetElemsArray.put(YCM_SYM_ELEM_SYM_BOOK);

        if (!encodeElemGetElems(jsMsg, jsGetElemsArray)) {
            return null;
        }

        return jsMsg.toString();
    }

    public String createMsgGetSymPbxInfo(int seqNum) {
        JSONObject jsMsg = new JSONObject();

        // 构建消息头
        if (!encodeHdr(jsMsg, YCM_SYM_MSG_REQ, seqNum)) {
            return null;
        }

        // 构建元素参数
        JSONArray jsGetElemsArray = new JSONArray();

        // Code 3 asks for PBX info; no auth element is added.
        jsGetElemsArray.put(YCM_SYM_ELEM_SYM_PBX_INFO);

        if (!encodeElemGetElems(jsMsg, jsGetElemsArray)) {
            return null;
        }

        return jsMsg.toString();
    }

    /**
     * Reads the saved form {"sym_book":[{"1001":"Desk"},{"1002":"Lobby"}]}. Only the first key of
     * each array element is read, so extra pairs are ignored. An empty array gives an empty list,
     * and a missing key or bad entry gives null.
     */
    public ArrayList<SymElemSymUsr> decodePrefSymbook(JSONObject jsSymbookArray) {
        ArrayList<SymElemSymUsr> symbook = null;

        try {
            JSONArray symbookArray = jsSymbookArray.getJSONArray(YCM_SYM_ELEM_OBJ_SYM_BOOK);
            if (symbookArray != null) {
                Utils.logwtf("symbook:" + symbookArray.toString());
                symbook = new ArrayList<>();

                for (int i = 0; i < symbookArray.length(); i++) {
                    JSONObject child = symbookArray.getJSONObject(i);
                    String usrId = child.keys().next();
                    String usrName = child.getString(usrId);

                    SymElemSymUsr symElemSymUsr = new SymElemSymUsr();
                    symElemSymUsr.usr_id = usrId;
                    symElemSymUsr.usr_name = usrName;
                    symbook.add(symElemSymUsr);
                }
            }
        } catch (JSONException e) {
            Utils.logwtf("symbook exception");
            e.printStackTrace();
            return null;
        }
        return symbook;
    }

    /**
     * Inverse of decodePrefSymbook: each entry becomes a one-pair object, an empty list gives
     * {"sym_book":[]}, and a JSON error returns null.
     */
    public String encodePrefSymbook(ArrayList<SymElemSymUsr> symbook) {
        JSONArray jsSymbook = new JSONArray();
        JSONObject jsAll = new JSONObject();

        try {
            for (int i = 0;i < symbook.size(); i++) {
                String usrId = symbook.get(i).usr_id;
                String usrName = symbook.get(i).usr_name;
                JSONObject jsUsr = new JSONObject();
                jsUsr.put(usrId, usrName);
                jsSymbook.put(jsUsr);
            }

            jsAll.put(YCM_SYM_ELEM_OBJ_SYM_BOOK, jsSymbook);
        } catch (JSONException e) {
            Utils.logd("encode symbook exception");
            e.printStackTrace();
            return null;
        }

        return jsAll.toString();
    }
}
