/*
 * Binds each Product in one group's list to an offer card showing a title, a price label, optional
 * description and extra text, an optional icon and a row of renew/remove buttons. The adapter
 * holds the product list and the group index it was built with. Taps on the card or either button
 * go to one static ItemClickListener, with the item's current adapter position and that group
 * index. Every instance shares that listener, so setListener has to be called before the first
 * tap.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;

import app.model.Product;

public class ClickListenerRegistry extends RecyclerView.Adapter<ClickListenerRegistry.OfferViewHolder> {
    private ArrayList<Product> offers=new ArrayList<>();
    /**
     * Static, so one listener serves every instance of this adapter across all groups, and the
     * latest setListener call replaces it for all of them.
     */
    static ItemClickListener listener;
    /**
     * Group index sent back with every click, so the receiver can tell which group's list the
     * position refers to.
     */
    int groupPosition;
    /**
     * Caches the views of one offers_item row so each bind does not look them up again.
     */
    public static class OfferViewHolder extends RecyclerView.ViewHolder{
        TextView titleText;
        TextView priceText;
        TextView descriptionText;
        TextView moreText;
        ImageView icon;
        ImageButton removeButton;
        ImageButton renewButton;
        LinearLayout buttonsLayout;
        LinearLayout cardLayout;


        public OfferViewHolder(View itemView) {
            super(itemView);
            titleText=itemView.findViewById(R.id.offer_title);
            priceText=itemView.findViewById(R.id.offer_price_txt);
            descriptionText=itemView.findViewById(R.id.offer_descrbtion);
            moreText=itemView.findViewById(R.id.more);
            icon=itemView.findViewById(R.id.offer_icon);
            removeButton=itemView.findViewById(R.id.remove_btn);
            renewButton=itemView.findViewById(R.id.renew_btn);
            buttonsLayout=itemView.findViewById(R.id.ym_btns);
            cardLayout=itemView.findViewById(R.id.card_layout);



        }
    }

    public ClickListenerRegistry(int groupPosition,ArrayList<Product> offers) {
        // Keeps the caller's list reference as is, so later changes to that list appear here once
        // the adapter is notified.
        this.offers = offers;
        this.groupPosition=groupPosition;
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    @Override
    public void onBindViewHolder(final OfferViewHolder holder, int position) {
        Product offer=offers.get(position);
        holder.titleText.setText(offer.getOperatorName());
        // The operator code doubles as the price text. The marker "مجانا" is shown as a category
        // value with no currency suffix. Any other code, e.g. "500", becomes "السعر: 500 ريال".
        if (offer.getOperatorCode().equals("مجانا")){
            holder.priceText.setText("قيمة الفئة: "+offer.getOperatorCode());
        }else
            holder.priceText.setText("السعر: "+offer.getOperatorCode()+" ريال");
        holder.descriptionText.setText(offer.getCurrency());
        holder.moreText.setText(offer.getDescription());
        // Empty or whitespace-only text is hidden. The explicit VISIBLE branch is needed because a
        // recycled holder may still be GONE from an earlier item.
        if(holder.descriptionText.getText().toString().trim().length()==0) {
            holder.descriptionText.setVisibility(View.GONE);
        }
        else {
            holder.descriptionText.setVisibility(View.VISIBLE);
        }
        if(holder.moreText.getText().toString().trim().length()==0) {
            holder.moreText.setVisibility(View.GONE);
        }
        else {
            holder.moreText.setVisibility(View.VISIBLE);
        }

        // The quantity value is used as a drawable resource id, and 0 means no icon, so the view
        // is hidden instead of loading resource 0.
        if (offer.getQuantity()==0){
            holder.icon.setVisibility(View.GONE);
        }else {
        holder.icon.setImageResource(offer.getQuantity());
        holder.icon.setVisibility(View.VISIBLE);
        }

        // Only disabled offers get buttons: priced ones show renew and remove, and marker-priced
        // ones show remove only. Enabled offers hide the whole row, which leaves the inner
        // buttons' own visibility as it was.
        if (!offer.isEnabled()&&!offer.getOperatorCode().equals("مجانا")){
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            holder.renewButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        else if (!offer.isEnabled()&&offer.getOperatorCode().equals("مجانا")){
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            holder.renewButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.VISIBLE);

        }else {
            holder.buttonsLayout.setVisibility(View.GONE);
        }
        // Listeners are reattached on every bind. getAdapterPosition is read at click time, so the
        // reported position matches where the item sits now.
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCardClick(holder.getAdapterPosition(),groupPosition);
            }
        });
        holder.renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRenewClick(holder.getAdapterPosition(),groupPosition);
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRemoveClick(holder.getAdapterPosition(),groupPosition);
            }
        });


    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.offers_item , viewGroup, false);
        return new OfferViewHolder(itemView);
    }

    /**
     * Each callback receives the item's position within this group's list and the group index.
     */
    public interface ItemClickListener {
        void onCardClick(int position,int groupPosition);
        void onRenewClick(int position,int groupPosition);
        void onRemoveClick(int position,int groupPosition);

    }
    public static void setListener(ItemClickListener listener) {
        ClickListenerRegistry.listener=listener;
    }
}
