/*
 * Holds scanned BLE devices in arrival order and keeps the RecyclerView in step with that list.
 * addDevice appends one device and announces only its new position. clearAllDevices empties the
 * list and asks for a full redraw. Each bound row shows the device name, and its button reports
 * the row's device to whatever listener is set when the button is tapped.
 */
package com.nortetia.tennis.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.nortetia.tennis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices found by a scan, a row each with the device name and a connect button.
 */
public class ScanRecyclerViewAdapter extends RecyclerView.Adapter<ScanRecyclerViewAdapter.ViewHolder> {

    private final Context context;

    /**
     * No duplicate check is made, so adding the same device twice shows two rows.
     */
    private final List<BleDevice> devices = new ArrayList<>();

    private OnConnectClickListener onConnectClickListener;

    public ScanRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    public void addDevice(BleDevice device) {
        this.devices.add(device);
        // After the append, size minus one is the new item's index; the first device added
        // notifies position 0.
        this.notifyItemInserted(this.devices.size() - 1);
    }

    public void clearAllDevices() {
        this.devices.clear();
        // A full refresh is used because every position disappears at once.
        this.notifyDataSetChanged();
    }

    public void setOnConnectClickListener(OnConnectClickListener onConnectClickListener) {
        this.onConnectClickListener = onConnectClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply. attachToRoot is false because
        // RecyclerView attaches rows itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.scan_result_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BleDevice device = this.devices.get(position);
        holder.tvDeviceName.setText(device.getName());
        // The listener field is read at click time, so a listener set after binding is still used,
        // and a null listener makes the tap do nothing. Rebinding a recycled row replaces its
        // click handler, so the handler always carries the device now at that position.
        holder.btnConnect.setOnClickListener(v -> {
            if (this.onConnectClickListener != null) {
                this.onConnectClickListener.onConnectClick(v, device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    public interface OnConnectClickListener {
        void onConnectClick(View view, BleDevice device);
    }

    /**
     * Caches the two child views so binding does not search the row layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDeviceName;
        private final Button btnConnect;

        ViewHolder(View itemView) {
            super(itemView);
            this.tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            this.btnConnect = itemView.findViewById(R.id.btn_connect);
        }
    }
}
