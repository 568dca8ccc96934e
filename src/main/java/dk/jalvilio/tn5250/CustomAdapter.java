/*
 * Fills a list with one row per DataModel, showing its name in a TextView and its checked value in
 * a CheckBox. getCount and getItem read the list given to the constructor, which is also passed to
 * the ArrayAdapter base. getView inflates row_item only when no recycled view is offered. It keeps
 * the row's child views in a ViewHolder stored as the view's tag, so a reused row skips the
 * findViewById lookups.
 */
package dk.jalvilio.tn5250;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<DataModel> {

    /**
     * Holds the same list that is handed to super. Row count and items always come from this list.
     */
    private ArrayList<DataModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        CheckBox checkBox;
    }

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        super(context, R.layout.row_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public int getCount() {
        return this.dataSet.size();
    }

    @Override
    public DataModel getItem(int position) {
        return this.dataSet.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no recycled row is available. A new row is inflated and its
        // holder is attached through setTag; a reused row brings its holder back through getTag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_item, parent, false);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        // Both views are set on every call, reused rows included. A recycled row therefore never
        // shows the previous item's name or check state.
        viewHolder.txtName.setText(dataModel.name);
        viewHolder.checkBox.setChecked(dataModel.checked);
        return convertView;
    }



}
