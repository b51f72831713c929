/*
 * Shows a Profiles tree as an indented flat list in which inner nodes expand or collapse and only
 * leaves carry a checkbox. The constructor walks the tree depth-first into both node lists.
 * expandOrCollapse and expandToLevel then rebuild the visible list and call notifyDataSetChanged.
 * Ticking or clearing a leaf's checkbox adds or removes its id in the list the caller passed in,
 * which is kept by reference, so the caller sees each change directly.
 */
package com.norlelor.asset.retailapp.profiling;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat list adapter that shows a profile tree. allNodes holds the rows now visible, while
 * allNodesCache holds every node in depth-first order and serves as the source for expandToLevel.
 */
public class ProfileTreeAdapter extends BaseAdapter {
    private int expandedIcon = -1;
    private int collapsedIcon = -1;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Ids of checked leaves. The checkbox listener edits this list in place and never adds an id
     * twice.
     */
    private List<String> mCheckedIds;

    public List<String> getCheckedIds() {
        return mCheckedIds;
    }

    public void setCheckedIds(List<String> checkedIds) {
        this.mCheckedIds = checkedIds;
    }

    public ProfileTreeAdapter(Context context, Profiles profiles, List<String> checkedIds) {
        this.mCheckedIds = checkedIds;
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root itself becomes the first row; in a tree from JsonParser it is at level 0.
        addAllNodes(profiles);
    }

    /**
     * These fields are initialized before the constructor body runs, so they are ready when
     * addAllNodes is called.
     */
    private List<Profiles> allNodes = new ArrayList<Profiles>();
    private List<Profiles> allNodesCache = new ArrayList<Profiles>();

    @Override
    public int getCount() {
        return allNodes.size();
    }

    @Override
    public Object getItem(int location) {
        return allNodes.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever rows are inserted or removed.
        return position;
    }

    public class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.profiling_child, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) v.findViewById(R.id.checked);

            holder.textView = (TextView) v.findViewById(R.id.item);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }
        Profiles p = allNodes.get(position);
        if (p != null) {
            holder.textView.setText(p.getName());
            if (!p.isLeaf()) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The tag is set before setChecked, so on a recycled view any listener still
                // attached from the old row reads this row's id. Because the checked state then
                // matches mCheckedIds, that callback changes nothing.
                holder.checkBox.setTag(p.getId());
                if (mCheckedIds.contains(p.getId())) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                holder.checkBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean isChecked) {
                                final String id = buttonView.getTag().toString();
                                if (isChecked) {
                                    if (!mCheckedIds.contains(id)) {
                                        mCheckedIds.add(id);
                                    }
                                } else {
                                    if (mCheckedIds.contains(id)) {
                                        mCheckedIds.remove(id);
                                    }
                                }

                            }
                        });
            }
        }

        // Indents 30 pixels per level, so a level-2 node starts 60 pixels in.
        v.setPadding(p.getLevel() * 30, 5, 5, 5);
        return v;

    }

    /**
     * Adds the node and then each child's subtree in turn, giving preorder: root, first child and
     * its subtree, then the second child.
     */
    public void addAllNodes(Profiles node) {
        allNodes.add(node);
        allNodesCache.add(node);

        if (!node.isLeaf()) {
            for (int i = 0; i < node.getChildrenProfiles().size(); i++) {
                addAllNodes(node.getChildrenProfiles().get(i));
            }
        }
    }

    /**
     * Expanding inserts only the direct children right after the clicked row. For example, a node
     * at position 3 with two children puts them at 4 and 5. Collapsing removes the visible subtree
     * through removeNode, and the flag is flipped afterwards.
     */
    public void expandOrCollapse(int location) {

        Profiles n = allNodes.get(location);
        Log.i("Click", n.getName() + " isExpanded:" + n.isExpanded());
        if (n != null) {
            if (!n.isLeaf()) {
                if (!n.isExpanded()) {
                    for (int i = 0; i < n.getChildrenProfiles().size(); i++) {

                        allNodes.add((location + 1) + i, n.getChildrenProfiles().get(i));
                    }
                } else {

                    removeNode(n);
                }

                n.setExpanded(!n.isExpanded());

                notifyDataSetChanged();
            }
        }

    }

    /**
     * Removes each child from the visible rows, first recursing into children that are expanded
     * inner nodes so their descendants leave as well.
     */
    public void removeNode(Profiles n) {

        for (int i = 0; i < n.getChildrenProfiles().size(); i++) {
            Profiles item = n.getChildrenProfiles().get(i);
            if (!item.isLeaf() && item.isExpanded()) {
                removeNode(item);
                item.setExpanded(!n.isExpanded());

            }

            // List.remove(Object) uses equals, which Profiles does not override, so this exact
            // instance is the one removed.
            allNodes.remove(item);
        }

    }

    /**
     * Rebuilds the visible rows from the cache. Nodes at or above the level are shown; shallower
     * ones are marked expanded and those exactly at the level collapsed. Deeper nodes are hidden
     * and marked collapsed. For example, expandToLevel(1) shows the root expanded and the level-1
     * nodes collapsed.
     */
    public void expandToLevel(int level) {
        allNodes.clear();
        for (int i = 0; i < allNodesCache.size(); i++) {
            Profiles m = allNodesCache.get(i);
            if (m.getLevel() <= level) {
                if (m.getLevel() < level) {
                    m.setExpanded(true);
                } else {
                    m.setExpanded(false);
                }
                allNodes.add(m);
            } else {
                m.setExpanded(false);
            }
        }
        notifyDataSetChanged();

    }

    public void setIcon(int expandedIcon, int collapsedIcon) {
        this.expandedIcon = expandedIcon;
        this.collapsedIcon = collapsedIcon;
    }
}
