/*
 * Each click on a row switches that row's content view between shown and hidden, finding the view
 * by resource name. The state lives only in the view, so when RowAdapter rebinds a row it
 * collapses again.
 */
package com.sy277.sdk.ui.expand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sy277.sdk.utils.MResource;

/**
 * 点击一行时展开或收起该行的内容（yqsdk_tv_row_content）
 */
public class ExpandableLayoutListView extends ListView {

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View content = view.findViewById(MResource.getResourceId(getContext(), "id", "yqsdk_tv_row_content"));
                // Rows whose layout has no such id are left alone rather than causing a null
                // dereference.
                if (content != null) {
                    content.setVisibility(content.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });
    }
}
