/*
 * Turns member-API reply text into a result code and two optional row lists, and carries that
 * result between components as a Parcel. Any parse failure, such as a missing or non-integer
 * resultCode, yields code 102 with both lists null.
 */
package com.ixbevan.lms.mobile.services;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A member-API reply: {"resultCode":N,"values":[...],"groupValues":[...]}. Each value is one row,
 * its fields joined by a backtick. Text that is null or not such JSON reads as code 102.
 */
public class DataResult implements Parcelable {

    public int resultCode;
    public ArrayList<String> values;
    public ArrayList<String> groupValues;

    private DataResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public static DataResult create(String result) {
        try {
            JSONObject json = new JSONObject(result);
            DataResult dr = new DataResult(json.getInt("resultCode"));
            // optJSONArray gives null when a key is absent or not an array, so either list can be
            // null even on a good code.
            dr.values = toList(json.optJSONArray("values"));
            dr.groupValues = toList(json.optJSONArray("groupValues"));
            return dr;
        } catch (Exception e) {
            return new DataResult(102);
        }
    }

    /**
     * An empty array gives an empty list, not null.
     */
    private static ArrayList<String> toList(JSONArray array) throws Exception {
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    protected DataResult(Parcel in) {
        resultCode = in.readInt();
        // createStringArrayList gives back null where writeStringList wrote null, so a missing
        // list stays missing after parceling.
        values = in.createStringArrayList();
        groupValues = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeStringList(values);
        dest.writeStringList(groupValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataResult> CREATOR = new Creator<DataResult>() {
        @Override
        public DataResult createFromParcel(Parcel in) {
            return new DataResult(in);
        }

        @Override
        public DataResult[] newArray(int size) {
            return new DataResult[size];
        }
    };
}
