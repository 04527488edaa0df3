/*
 * Backs a list view of found Bluetooth devices, one row per device showing its name. addDevice
 * ignores repeats, and getView builds or reuses a row that holds a single text view.
 */
package com.elbeto.smartlock.until;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbeto.smartlock.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Rows appear in the order devices were added. A position indexes straight into this list, so
     * getDevice or getItem throw for a position outside it.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private LayoutInflater inflater;

    DeviceListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    void addDevice(BluetoothDevice device) {
        // contains uses BluetoothDevice.equals, so a device that is reported again is not listed
        // twice.
        if (!this.devices.contains(device)) {
            this.devices.add(device);
        }
    }

    BluetoothDevice getDevice(int position) {
        return this.devices.get(position);
    }

    public void clear() {
        this.devices.clear();
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids no longer point to the same devices after
        // clear empties the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.device_list_item, null);
            convertView.setEnabled(false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);

        } else {
            // A recycled row carries its holder as its tag, so the text view lookup happens only
            // once per row.
            holder = (ViewHolder) convertView.getTag();
        }
        String name = this.devices.get(position).getName();
        // A device with a null or empty name gets a fixed placeholder label instead.
        if ((name != null) && (name.length() > 0)) {
            holder.textView.setText(name);
        } else {
            holder.textView.setText("未命名门锁");
        }

        return convertView;
    }

    private class ViewHolder {
        TextView textView;
    }
}
