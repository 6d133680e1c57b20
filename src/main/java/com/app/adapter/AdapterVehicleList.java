/*
 * Binds a list of Workpalce records to recycled rows and keeps one marked row in step with the
 * vehicle id held in SessionManager. Each getView call reads the session id to set the radio
 * button. Each row tap writes that row's id and type image back to the session and calls
 * notifyDataSetChanged, so every visible row is redrawn against the new id.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.citycabs.R;
import com.app.pojo.Workpalce;
import com.app.utility.SessionManager;

import java.util.ArrayList;

/**
 * One row per vehicle (plate, brand and model). Tapping a row stores its id and type image in the
 * session; the row whose id equals the session's vehicle id is shown as selected, so clearing the
 * id in the session clears the mark.
 */
public class AdapterVehicleList extends BaseAdapter {

    private Context mContext;
    private ArrayList<Workpalce> workplaces;
    private SessionManager sessionMgr;
    /**
     * Becomes true on any row tap and is never set back to false in this class.
     */
    public boolean isVehicleSet;

    public AdapterVehicleList(Context context, ArrayList<Workpalce> workplaces) {
        this.mContext = context;
        this.workplaces = workplaces;
        // The selection is read from and written to this SessionManager instead of being kept in a
        // field of the adapter.
        this.sessionMgr = new SessionManager(context);
    }

    @Override
    public int getCount() {
        return workplaces.size();
    }

    @Override
    public Object getItem(int position) {
        return workplaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow list order rather than the vehicle.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates the row and looks up its views only for a new row; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.vehicle_list_row, parent, false);
            holder = new ViewHolder();
            holder.tv_plate = (TextView) convertView.findViewById(R.id.tv_vehicle_plate);
            holder.tv_brand_model = (TextView) convertView.findViewById(R.id.tv_vehicle_brand_model);
            holder.rb_selected = (RadioButton) convertView.findViewById(R.id.rb_vehicle_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Workpalce workpalce = workplaces.get(position);
        holder.tv_plate.setText(workpalce.getLicPlateNum());
        holder.tv_brand_model.setText(workpalce.getBrand() + " " + workpalce.getVehModle());
        // A record with a null vehicle id is never shown as selected, even when the session id is
        // also null.
        holder.rb_selected.setChecked(workpalce.getVehileId() != null
                && workpalce.getVehileId().equals(sessionMgr.getVehicleID()));

        // A new listener is set on each bind because a recycled row may now show a different
        // vehicle; the final workpalce ties the tap to this position's record.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMgr.setVehicleID(workpalce.getVehileId());
                sessionMgr.setTypeImage(workpalce.getTypeImage());
                isVehicleSet = true;
                // Redraws all rows, so the previous row loses its check and the tapped row gains
                // it.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView tv_plate, tv_brand_model;
        RadioButton rb_selected;
    }
}
