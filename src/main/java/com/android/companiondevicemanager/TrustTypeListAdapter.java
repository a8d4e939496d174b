/*
 * Renders trust type codes as rows with a title and a collapsible summary, both looked up in
 * CompanionDeviceResources. The activity fills the adapter's three public fields before attaching
 * it. Expansion state is kept per position in mExpandedPositions. Tapping a row, or pressing
 * Space, Enter or D-pad center on it, toggles that entry and calls notifyItemChanged. That rebinds
 * the row, so onBindViewHolder redraws the summary visibility, the chevron icon and the
 * accessibility label.
 */
package com.android.companiondevicemanager;

import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Adapter for recycler view that presents trust type items. */
public final class TrustTypeListAdapter
        extends RecyclerView.Adapter<TrustTypeListAdapter.ViewHolder> {

    public List<Integer> mTrustTypes;
    public SparseBooleanArray mExpandedPositions;
    public TrustPairingInitiatorActivity mContext;

    @Override
    public int getItemCount() {
        // Reports zero rows until mTrustTypes is assigned.
        return mTrustTypes != null ? mTrustTypes.size() : 0;
    }

    /** Sets the contents in the view holder for the specified position. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final int type = mTrustTypes.get(position);
        // Codes missing from the title or summary maps fall back to fixed English placeholder
        // text.
        final Integer title = CompanionDeviceResources.TRUST_TYPE_TITLES.get(type);
        final Integer summary = CompanionDeviceResources.TRUST_TYPE_SUMMARIES.get(type);
        if (title != null) {
            holder.mTrustTypeName.setText(title);
        } else {
            holder.mTrustTypeName.setText("Unknown trust type");
        }
        if (summary != null) {
            holder.mTrustTypeSummary.setText(summary);
        } else {
            holder.mTrustTypeSummary.setText("Unknown trust type summary");
        }

        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        // The expand button takes neither focus nor clicks, so both go to the whole row, which
        // owns the toggle.
        holder.mExpandButton.setFocusable(false);
        holder.mExpandButton.setClickable(false);
        // Positions absent from the array read as false, so every row starts collapsed.
        boolean expanded = mExpandedPositions.get(position);

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // Only key-down of these three keys acts as a click; key-up and all other keys fall
            // through to default handling.
            if (keyCode == KeyEvent.KEYCODE_SPACE
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                v.callOnClick();
                return true;
            } else {
                return false;
            }
        });

        holder.mTrustTypeSummary.setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.mExpandButton.setVisibility(View.VISIBLE);
        holder.mExpandButton.setImageResource(expanded
                ? R.drawable.btn_expand_less
                : R.drawable.btn_expand_more);

        // The action label names what a click will do next, followed by the type title, for
        // example the expand string, then ", " and then the title for a collapsed row.
        final int stringId = expanded ? R.string.permission_collapse : R.string.permission_expand;
        // Rows whose type has no title resource get no custom accessibility delegate here.
        if (title != null) {
            String trustTypeTitle = mContext.getString(title);
            holder.itemView.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host,
                        AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.addAction(
                            new AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK,
                                    mContext.getString(stringId) + ", " + trustTypeTitle));
                }
            });
        }
        holder.itemView.setOnClickListener((v) -> {
            // Both expanded and position are captured at bind time. Each toggle triggers a rebind
            // that installs a new listener holding the updated state. Collapsing deletes the entry
            // rather than storing false.
            if (!expanded) {
                mExpandedPositions.put(position, true);
            } else {
                mExpandedPositions.delete(position);
            }
            notifyItemChanged(position);
        });
    }

    /** Creates new views for the list. */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View layout = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_trust_type, parent, false);
        ViewHolder holder = new ViewHolder(layout);
        // Child views are looked up once per holder here, so each rebind reuses these references
        // instead of searching the layout again.
        holder.mTrustTypeName = layout.findViewById(R.id.trust_type_name);
        holder.mTrustTypeSummary = layout.findViewById(R.id.trust_type_summary);
        holder.mExpandButton = layout.findViewById(R.id.trust_type_expand_button);

        return holder;
    }

    /** Each entry/item in the list is represented by this View Holder. */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTrustTypeName;
        TextView mTrustTypeSummary;
        protected ImageButton mExpandButton;

        ViewHolder(View expandableLayout) {
            super(expandableLayout);
        }
    }
}
