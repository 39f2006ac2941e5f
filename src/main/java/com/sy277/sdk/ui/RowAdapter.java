/*
 * Parses a JSON array of help entries once, in the constructor, and feeds it to a ListView as one
 * row per object: a title and a collapsed content line. A blank string gives an empty list. A
 * parse error is logged and keeps any rows read before it.
 */
package com.sy277.sdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sy277.sdk.utils.L;
import com.sy277.sdk.utils.MResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助（客服）列表：kefuInfo 为 JSON 数组，每行 {"title": 标题, "content": 内容}
 */
public class RowAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Set at declaration so getCount returns 0, and does not fail, when parsing is skipped or
     * stops early.
     */
    private List<JSONObject> rows = new ArrayList<>();

    public RowAdapter(Context context, String kefuInfo) {
        mContext = context;
        if (!TextUtils.isEmpty(kefuInfo)) {
            try {
                JSONArray array = new JSONArray(kefuInfo);
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws when an element is not an object. For example
                    // [{"title":"a"}, 5] keeps the first row and logs an error for the second.
                    rows.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                L.e("RowAdapter kefuInfo 解析错误: " + e.getMessage());
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because rows carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, and only a new one is inflated. parent is passed for layout
        // params, but the view is not attached.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(MResource.getResourceId(mContext, "layout", "yqsdk_item_row"), parent, false);
        }
        TextView tvTitle = convertView.findViewById(MResource.getResourceId(mContext, "id", "yqsdk_tv_row_title"));
        TextView tvContent = convertView.findViewById(MResource.getResourceId(mContext, "id", "yqsdk_tv_row_content"));
        JSONObject row = rows.get(position);
        // optString yields an empty string for a missing key, so a row without a title or content
        // shows blank text.
        tvTitle.setText(row.optString("title"));
        tvContent.setText(row.optString("content"));
        // 内容默认收起，点击行时由 ExpandableLayoutListView 展开
        tvContent.setVisibility(View.GONE);
        return convertView;
    }
}
