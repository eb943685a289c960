/*
 * Holder for the shared item frame that looks up the content container, title and label by id. Any
 * view whose id is absent from the inflated item leaves its field null.
 */
package com.qualerix.glass.imusdk.core.ui.recyclerview;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qualerix.glass.imusdk.R;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public ConstraintLayout itemContent;
    public TextView itemTitle;
    TextView itemLabel;

    public BaseViewHolder(View view) {
        super(view);
        itemContent = view.findViewById(R.id.item_content);
        itemLabel = view.findViewById(R.id.item_label);
        itemTitle = view.findViewById(R.id.item_title);
    }
}
