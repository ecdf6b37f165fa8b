/*
 * getGroupCount comes from ids, while getGroup reads grupos and getChildrenCount reads hijos. So
 * ids, grupos and hijos must have the same length, with one child list per group; an index past
 * the end of any of them throws IndexOutOfBoundsException. A view is inflated only when no
 * recycled view is offered, and it comes back unfilled.
 */
package www.elecon.cl.conductoreselecon.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * Expandable list over parallel lists: group i is grupos.get(i) and its children are
 * hijos.get(i). The views only inflate the layouts; subclasses fill them.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context contexto;
    /**
     * Only its size is used here.
     */
    private ArrayList<String> ids;
    private ArrayList<?> grupos;
    private ArrayList<ArrayList<?>> hijos;
    private int layoutGrupo, layoutHijo;

    public ExpandableListAdapter(Context contexto, ArrayList<String> ids, ArrayList<?> grupos, ArrayList<ArrayList<?>> hijos, int layoutGrupo, int layoutHijo) {
        this.contexto = contexto;
        this.ids = ids;
        this.grupos = grupos;
        this.hijos = hijos;
        this.layoutGrupo = layoutGrupo;
        this.layoutHijo = layoutHijo;
    }

    @Override
    public int getGroupCount() {
        return ids.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return hijos.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return grupos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return hijos.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Children in different groups share ids, since only childPosition is used; hasStableIds
        // returning false fits this.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view keeps its old content, so a subclass that fills it must overwrite every
        // field.
        if (convertView == null) {
            convertView = LayoutInflater.from(contexto).inflate(layoutGrupo, parent, false);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(contexto).inflate(layoutHijo, parent, false);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child click listeners fire for all rows.
        return true;
    }
}
