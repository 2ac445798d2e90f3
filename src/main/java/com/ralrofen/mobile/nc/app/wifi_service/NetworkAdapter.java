package com.ralrofen.mobile.nc.app.wifi_service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;

/** The list of WiFi networks or card categories, filtered by the search text; a tapped network opens its card sale. */
public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.Holder> implements Filterable {
    private Context context;
    private ArrayList<NetworkItem> all, shown;
    private View.OnClickListener listener;

    public NetworkAdapter(Context context, ArrayList<NetworkItem> items, View.OnClickListener listener) {
        this.context = context; this.all = new ArrayList<>(items); this.shown = items; this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView name, id, info;
        Holder(View v) {
            super(v);
            name = v.findViewById(R.id.item_name); id = v.findViewById(R.id.item_id); info = v.findViewById(R.id.item_info);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_network, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final NetworkItem item = shown.get(position);
        holder.name.setText(item.getName());
        holder.id.setText(item.getId());
        holder.info.setText(item.getInfo1() + item.getInfo2() + item.getInfo3());
        if (listener != null) holder.itemView.setOnClickListener(listener);
        else if (context instanceof Wifi_PaymentActivity) holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiCardPaymentView.networkName = item.getName();
                WifiCardPaymentView.networkId = item.getId().trim();
                new WifiCardPaymentView(context);
            }
        });
    }

    @Override
    public int getItemCount() { return shown.size(); }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                ArrayList<NetworkItem> found = new ArrayList<>();
                for (NetworkItem item : all)
                    if (item.getName().contains(text) || item.getId().contains(text)) found.add(item);
                FilterResults results = new FilterResults();
                results.values = found;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                shown.clear();
                shown.addAll((ArrayList<NetworkItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
