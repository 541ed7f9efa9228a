package com.selterix.sdk;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class has a set of functions that handle the Server API Data Format
 * 서버 API에서 사용하는 데이터 포맷을 처리하기 위한 클래스
 * <p>[JSON FORMAT API]</p>
 */
public class JSONHelper {

    /**
     * Both instances are created lazily and shared by every static method. The check-then-create
     * has no locking, so two threads racing here may each build one.
     */
    private static Gson gson = null;
    private static JsonParser parser = null;

    //To make Instance (lazy initialization)
    private static Gson gson(){

        if(gson == null){
            gson = new Gson();
        }

        return gson;

    }

    /**
     * Same lazy pattern as gson(). The JsonParser instance form is used, so parse() is called on
     * this shared object.
     */
    private static JsonParser parser(){

        if(parser == null){
            parser = new JsonParser();
        }

        return parser;

    }

    /**
     * get List From String
     * <p>Selterix has a format of String. It is a List which has Maps.</p>
     * <p>This function makes a List, decoding the String</p>
     * <p>[String을 List로 변환]</p>
     */
    public static List<Map<String, String>> getListFromString(String data){

        List<Map<String, String>> list;

        if(data == null) {
            list = Collections.emptyList();
        }else if(data.indexOf("[") != 0) { //문자열의 첫번째가 [가 아닐경우
            list = Collections.emptyList();
        }else {
            try {

                JsonElement jElement = parser().parse(data);
                if (jElement == null) {
                    list = Collections.emptyList();
                } else {
                    JsonArray jArr = jElement.getAsJsonArray();

                    list = new ArrayList<Map<String, String>>();

                    Type type = new TypeToken<HashMap<String, String>>() {
                    }.getType();

                    // Each element must be a JSON object whose values convert to String. A nested
                    // object or array throws, and the whole call falls to the catch, dropping
                    // elements already added.
                    for (JsonElement jEle : jArr) {
                        Map<String, String> map = gson().fromJson(jEle, type);

                        list.add(map);
                    }
                }
            } catch (Exception e) {
                // Any exception, including an element that is not an object, is logged and turned
                // into an empty list rather than thrown.
                DebugM.w("(getListFromString)잘못된 파싱으로 빈값 리턴");
                list = Collections.emptyList();
            }
        }


        return list;
    }

    /**
     * get List From response
     * <p>If you analyze the response, it makes a List.</p>
     * <p>[API 리스폰스를 통한 List 생성.참조구분 값과 list를 포함하는 배열이 필요]</p>
     */
    public static List<Map<String, String>> getListFromResponse(String response){

        int nResponseResult = getIntFromJSONString(response, "result");

        if(nResponseResult != 1){

            return null;
        }else{

            // "data" comes back as raw JSON text when it is an array or object, so it can be
            // parsed again here.
            String jsD = getStringFromJSONString(response, "data");

            return getListFromString(jsD);
        }
    }

    /**
     * get Map From String
     * <p>Selterix has a format of String. It is a Map.</p>
     * <p>This function makes a Map, decoding the String</p>
     * <p>[시스템에서 사용하는 String을 Map으로 변환]</p>
     */
    public static Map<String, String> getMapFromString(String data){

        Map<String, String> mResult;

        if(data == null) {
            mResult = Collections.emptyMap();
        }else {

            try {
                JsonElement jElement = parser().parse(data);
                if (jElement == null) {
                    mResult = Collections.emptyMap();
                } else {
                    JsonObject jObj = null;

                    if (jElement.isJsonArray()) {

                        // Only index 0 is read; later elements are ignored. An empty array throws
                        // and ends in the catch.
                        jObj = jElement.getAsJsonArray().get(0).getAsJsonObject();

                    } else if (jElement.isJsonObject()) {

                        jObj = jElement.getAsJsonObject();
                    }

                    mResult = new HashMap<String, String>();

                    String sValue;
                    JsonElement je;
                    // jObj stays null when the top level is neither array nor object, such as a
                    // bare string or number. The dereference then throws and the catch returns the
                    // empty map.
                    for (Map.Entry<String, JsonElement> ielement : jObj.entrySet()) {

                        je = ielement.getValue();

                        // Nested arrays and objects are kept as their JSON text, so a caller can
                        // pass the value back into these helpers.
                        if (je.isJsonArray() || je.isJsonObject()) {

                            //배열이나 객체 그대로 갖고 있도록..
                            sValue = je.toString();

                        } else {

                            // Scalars are read as String, so the number 1 becomes "1" and a JSON
                            // null becomes a null value.
                            sValue = gson().fromJson(ielement.getValue(), String.class);
                        }

                        mResult.put(ielement.getKey(), sValue);
                    }

                }
            } catch (Exception e) {
                DebugM.w("(getMapFromString)잘못된 파싱으로 빈값 리턴");
                mResult = Collections.emptyMap();
            }
        }

        return mResult;

    }

    /**
     * get Map From response
     * <p>If you analyze the response, it makes a Map.</p>
     * <p>[API 리스폰스를 통한 Map 생성 (Json Key value 구조)]</p>
     */
    public static Map<String, String> getMapFromResponse(String response){

        int nResponseResult = getIntFromJSONString(response, "result");

        if(nResponseResult != 1){

            return null;
        }else{

            String jsD = getStringFromJSONString(response, "data");

            return getMapFromString(jsD);
        }
    }

    /**
     * get Bundle From String
     * <p>Selterix has a format of String. It is a tree type.</p>
     * <p>This function makes the bundle, decoding the String</p>
     * <p>[시스템에서 사용하는 String을 Bundle 데이터로 변환]</p>
     */
    public static Bundle getBundleFromString(String data){

        Bundle bResult;

        if(data == null) {
            // Bundle.EMPTY is a shared immutable instance, so callers must not put values into it.
            bResult = Bundle.EMPTY;
        }else {

            try {
                JsonElement jElement = parser().parse(data);
                if (jElement == null) {
                    bResult = Bundle.EMPTY;
                } else {
                    JsonObject jObj = null;

                    if (jElement.isJsonArray()) {

                        jObj = jElement.getAsJsonArray().get(0).getAsJsonObject();

                    } else if (jElement.isJsonObject()) {

                        jObj = jElement.getAsJsonObject();
                    } else {

                        // Unlike getMapFromString, a scalar top level returns early instead of
                        // reaching the catch.
                        bResult = Bundle.EMPTY;
                        return bResult;
                    }

                    bResult = new Bundle();

                    String sValue;
                    JsonElement je;
                    for (Map.Entry<String, JsonElement> ielement : jObj.entrySet()) {

                        je = ielement.getValue();

                        if (je.isJsonArray() || je.isJsonObject()) {

                            //배열이나 객체 그대로 갖고 있도록..
                            sValue = je.toString();

                        } else {

                            sValue = gson().fromJson(ielement.getValue(), String.class);
                        }

                        bResult.putString(ielement.getKey(), sValue);
                    }
                }
            } catch (Exception e) {

                DebugM.w("(getBundleFromString)잘못된 파싱으로 빈값 리턴");
                bResult = Bundle.EMPTY;
            }
        }

        return bResult;

    }

    /**
     * convert List Data to String
     * <p>Selterix has a format of String. It is a List which has Maps.</p>
     * <p>This function encodes the List, and make a String</p>
     * <p>[시스템에서 사용하는 String 포맷으로 List를 변환]</p>
     */
    public static String getStringFromList(List<Map<String, String>> lData){

        String sResult;


        if(lData == null){

            sResult = "";
        }else{

            sResult = gson().toJson(lData);

            if(sResult == null){
                sResult = "";
            }
        }

        return sResult;
    }

    /**
     * convert Map Data to String
     * <p>Selterix has a format of String. It is a Map.</p>
     * <p>This function encodes the Map, and make a String</p>
     * <p>[시스템에서 사용하는 String 포맷으로 Map을 변환]</p>
     */
    public static String getStringFromMap(Map<String, String> mData){

        String sResult;


        if(mData == null){

            sResult = "";
        }else{

            sResult = gson().toJson(mData);

            if(sResult == null){
                sResult = "";
            }
        }

        return sResult;
    }

    /**
     * get Value String for sKey from sData String
     * <p>If you analyze the response, it gets a field value.</p>
     * <p>[API 리스폰스를 통한 Json String 파싱]</p>
     */
    public static String getStringFromJSONString(String sData, String sKey){

        String s;

        if(Util.isNull(sData)){
            s = "";
        }else{

            JsonObject jObj = null;
            try {
                JsonElement jElement = parser().parse(sData);
                if(jElement == null){

                    s = "";
                }else{

                    if(jElement.isJsonArray()){

                        jObj = jElement.getAsJsonArray().get(0).getAsJsonObject();

                    }else if( jElement.isJsonObject() ){

                        jObj = jElement.getAsJsonObject();
                    }

                    // jObj is null for a scalar top level, and the exception lands in the catch,
                    // giving "".
                    if(jObj.has(sKey)) {
                        JsonElement je = jObj.get(sKey);

                        if(je.isJsonArray()){

                            //배열 그대로 갖고 있도록..
                            JsonArray jA= je.getAsJsonArray();

                            s = jA.toString();

                        }else if(je.isJsonObject()){
                            //객체 그대로 갖고 있도록..
                            JsonObject jO = je.getAsJsonObject();

                            s = jO.toString();
                        }else{

                            // A JSON null value leaves s null here, so callers may see null as
                            // well as "".
                            s = gson().fromJson(je, String.class);
                        }

                    }else{

                        s = "";
                    }
                }
            }catch (Exception e){

                DebugM.w("(getStringFromJSONString)잘못된 파싱으로 빈값을 리턴");
                s = "";
            }
        }

        return s;
    }

    /**
     * get Value Int for sKey from sData String
     * <p>If you analyze the response, it gets a field value & the data type is int.</p>
     * <p>[API 리스폰스를 통한 Json Int 파싱]</p>
     */
    public static int getIntFromJSONString(String sData, String sKey){

        String sResult =  getStringFromJSONString(sData, sKey);

        int i;

        if(Util.isNull(sResult)){
            DebugM.i("(getIntFromJSONString)string is null");
            i = -990;
        }else{

            i = Integer.parseInt(sResult);
        }

        return i;
    }

    /**
     * check String is a json format
     * <p>Selterix has a format of String. It is a json type.</p>
     * <p>This function returns that the data is json format.</p>
     * <p>[데이터가 JSON Obj Format인지 체크]</p>
     */
    public static boolean isJsonObj(String sData){

        if(sData == null){
            return false;
        }else if(sData.indexOf("{") == 0 || sData.indexOf("[") == 0){
            return true;
        }else{
            return false;
        }


    }

    /**
     * converts String to json format String
     * <p>Selterix uses the JSON format in the communication with the server.</p>
     * <p>This function returns that json format String</p>
     * <p>[주어진 값들로 JSON 형태의 String을 리턴한다.]</p>
     */
    public static String toJSONAPIString(String sResult, String sMessage, String sData){

        StringBuilder sb = new StringBuilder();
        // The message and plain data are quoted and escaped as JSON strings.
        sb.append("{\"result\":\"").append(sResult).append("\",\"message\":").append(JSONObject.quote(sMessage));
        if(JSONHelper.isJsonObj(sData)){
            return sb.append(",\"data\":").append(sData).append("}").toString();
        }else{
            return sb.append(",\"data\":").append(JSONObject.quote(sData)).append("}").toString();
        }
    }

    /**
     * check response succeed
     * <p>Selterix uses the JSON format in the communication with the server.</p>
     * <p>This function returns the result that response   to server succeed</p>
     * <p>[response 값이 성공일 경우에 true를 리턴]</p>
     */
    public static boolean isSuccess(String response){


        // Success means "result" parses to exactly 1. A missing key gives -990 and so false.
        int nResponseResult = getIntFromJSONString(response, "result");

        if(nResponseResult != 1){
            return false;
        }else{
            return true;
        }

    }

}
