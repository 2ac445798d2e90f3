/*
 * Shows NetworkItem rows in a RecyclerView and filters them by search text. The constructor keeps
 * a copy of the items in all and uses the caller's own list object as shown, so each filter pass
 * also clears and refills that caller list. Binding fills name, id and an info line. On the WiFi
 * sale screen it also wires a favourite star that updates the repository and the item's state. The
 * row's click goes to the given listener if there is one; otherwise, for a network on the sale
 * screen, it opens WifiCardPaymentView.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;

import app.util.WebServiceClient;

/** The list of WiFi networks or card categories, filtered by the search text; a tapped network opens its card sale. */
public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.Holder> implements Filterable {
    private Context context;
    private ArrayList<NetworkItem> all, shown;
    private View.OnClickListener listener;

    public NetworkAdapter(Context context, ArrayList<NetworkItem> items, View.OnClickListener listener) {
        this.context = context;
        // Filtering always starts from this full copy, so a shorter search text brings back rows
        // that an earlier search hid.
        this.all = new ArrayList<>(items);
        this.shown = items;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView name, id, info;
        CheckBox favorite;
        Holder(View v) {
            super(v);
            name = v.findViewById(R.id.item_name);
            id = v.findViewById(R.id.item_id);
            info = v.findViewById(R.id.item_info);
            favorite = v.findViewById(R.id.item_fav);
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
        // a card category holds its id in info1 and its price in info3
        holder.info.setText(item.isCard() ? item.getInfo3() : item.getInfo1() + item.getInfo2() + item.getInfo3());
        // a network of the sale screen is kept in (or taken out of) the favourites with its star
        holder.favorite.setVisibility(context instanceof Wifi_PaymentActivity && !item.isCard() ? View.VISIBLE : View.GONE);
        // The old listener is removed first, so that setChecked on a recycled holder does not fire
        // the previous item's listener and change its favourite.
        holder.favorite.setOnCheckedChangeListener(null);
        // State "2" shows as starred; the listener below writes "2" when the star is checked and
        // "1" when it is cleared.
        holder.favorite.setChecked("2".equals(item.getState()));
        holder.favorite.setOnCheckedChangeListener((button, checked) -> {
            // The id is trimmed before reaching the repository, the same way it is trimmed for
            // networkId below.
            if (checked) WebServiceClient.repository.addFavorite(item.getId().trim());
            else WebServiceClient.repository.removeFavorite(item.getId().trim());
            item.setState(checked ? "2" : "1");
        });
        if (listener != null) holder.itemView.setOnClickListener(listener);
        else if (context instanceof Wifi_PaymentActivity && !item.isCard()) holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen network reaches WifiCardPaymentView through its static fields, which
                // are set before the view is built.
                WifiCardPaymentView.networkName = item.getName();
                WifiCardPaymentView.networkId = item.getId().trim();
                new WifiCardPaymentView(context).initViews();
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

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
                // Results replace the contents of shown in place, and the whole list is redrawn
                // because notifyDataSetChanged reports no finer change.
                shown.clear();
                shown.addAll((ArrayList<NetworkItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
