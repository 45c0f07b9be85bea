/*
 * Expandable list adapter holding titled groups, each with exactly one child that shows the
 * group's data string. Groups are keyed by title: addOrUpdateGroup replaces the data of a group
 * whose title already exists and otherwise appends a new one. Group rows show the title from
 * base_explist_header and child rows show the data from base_explist_item, reusing convertView
 * when the list supplies one.
 */
package de.eltarix.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.eltarix.app.R;

import java.util.ArrayList;

public class ExpandableAdapter extends BaseExpandableListAdapter
{
    /**
     * Groups are only appended, never removed or reordered, so a group's list index is its
     * position and id.
     */
    private ArrayList<GroupEntry> groups = null;
    private Context context = null;

    private class GroupEntry
    {
        String title;
        String data;

        GroupEntry(String title, String data)
        {
            this.title = title;
            this.data = data;
        }
    }

    public ExpandableAdapter(Context context)
    {
        this.context = context;
        groups = new ArrayList<>();
    }

    /**
     * Resolves both string resources, then applies the same add-or-update rules.
     */
    public int addGroupRes(int idTitle, int idData)
    {
        return addOrUpdateGroup(context.getString(idTitle), context.getString(idData));
    }

    /**
     * Returns 1 when a group is appended, 0 when an existing title gets new data, and -1 when the
     * title is null or empty and nothing changes. For example, ("A", "x") returns 1, then ("A",
     * "y") returns 0 and A's data becomes "y", and ("", "z") returns -1. Null or empty data is
     * stored as "".
     */
    public int addOrUpdateGroup(String title, String data)
    {
        boolean groupAdded = false;
        if(!TextUtils.isEmpty(title))
        {
            if(TextUtils.isEmpty(data)) data = "";
            for (GroupEntry ge : groups)
            {
                // Titles match exactly and case-sensitively; the first match is updated.
                if (ge.title.equals(title))
                {
                    ge.data = data;
                    return 0;
                }
            }

            groups.add(new GroupEntry(title, data));
            groupAdded = true;
        }

        return groupAdded ? 1 : -1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // childPosition is ignored because each group has one child.
        return groups.get(groupPosition).data;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // With one child per group this is always 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so layout params on the layout's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.base_explist_item, null);
        }

        GroupEntry entry = groups.get(groupPosition);
        if(entry != null)
        {
            TextView tv = convertView.findViewById(R.id.base_awt_data);
            tv.setText(entry.data);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Fixed at one child, the group's data.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.base_explist_header, null);
        }

        GroupEntry entry = groups.get(groupPosition);
        if(entry != null)
        {
            TextView tv = convertView.findViewById(R.id.base_awt_title);
            tv.setText(entry.title);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are positions, which stay valid because groups are only ever appended.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
