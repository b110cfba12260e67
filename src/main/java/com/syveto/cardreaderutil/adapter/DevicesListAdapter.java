/*
 * Shows each BluetoothDevice in a selection list as two lines of text, its name above its address.
 */
package com.syveto.cardreaderutil.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 读卡器选择列表：每行显示名称和地址
 */
public class DevicesListAdapter extends ArrayAdapter<BluetoothDevice> {

    public DevicesListAdapter(Context context, int resource, List<BluetoothDevice> devices) {
        super(context, resource, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the layout resource given to the constructor to be a TextView at its
        // root; the text set here replaces the default toString text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        view.setText(device.getName() + "\n" + device.getAddress());
        return view;
    }
}
