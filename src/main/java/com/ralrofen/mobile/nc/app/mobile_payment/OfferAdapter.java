/*
 * Shows a list of offer categories, each as a header card above a nested RecyclerView that lists
 * its products through a ClickListenerRegistry. Each bind builds a new child adapter for that
 * category's products and tags it with the row's adapter position. The expanded state is kept on
 * each OfferCategory: tapping the header flips it and rebinds that row. A category with no
 * products and a non-blank name is hidden entirely.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;
import java.util.List;

import app.model.OfferCategory;
import app.model.Product;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.GroupViewHolder> {
    Activity activity;
    private List<OfferCategory> groups;
    /**
     * Reassigned on every bind, so it only holds the product list of the most recently bound
     * category.
     */
    private ArrayList<Product> childOffers=new ArrayList<>();

    OfferAdapter(Activity activity,List<OfferCategory> groups) {
        this.groups = groups;
        this.activity=activity;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position) {
        final OfferCategory category = groups.get(position);
        childOffers=category.getProducts();
        boolean expanded=category.expanded;
        holder.titleInfo.setCardBackgroundColor(category.getColor());
        holder.titleText.setText(category.getName());
        // Body visibility follows the expanded flag, but codes "101" and "99" override it below.
        // They always show their offers and hide the expand icon.
        holder.offersLayout.setVisibility(expanded?View.VISIBLE:View.GONE);
        if (category.getCode().equals("101")||category.getCode().equals("99")){
            holder.offersLayout.setVisibility(View.VISIBLE);
            holder.expandIcon.setVisibility(View.GONE);
        }
        // ic_open while expanded, ic_close while collapsed.
        holder.expandIcon.setImageResource(expanded?R.drawable.ic_open:R.drawable.ic_close);
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Changing the flag on the model and then notifying this position makes
                // onBindViewHolder run again, which reapplies the visibility and the icon from the
                // new flag.
                category.setExpanded(!category.isExpanded());
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        // A category with no products collapses to nothing unless its name is blank, in which case
        // its header still shows. The else branch leaves offersLayout as set above, so the
        // expanded state still applies.
        if ((category.getProducts().isEmpty()||category.getProducts().size()==0)&&(!category.getName().trim().equals(""))){
            holder.titleCard.setVisibility(View.GONE);
            holder.parentLayout.setVisibility(View.GONE);
            holder.titleInfo.setVisibility(View.GONE);
            holder.offersLayout.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.GONE);
            holder.childRecycler.setVisibility(View.GONE);
        } else {
            holder.titleCard.setVisibility(View.VISIBLE);
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.titleInfo.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.childRecycler.setVisibility(View.VISIBLE);
        }
        // keep no recycled child views of type 0
        holder.childRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // A new child adapter is created on every bind, so the nested list always matches the
        // bound category. The group index is the holder's adapter position at bind time.
        ClickListenerRegistry childAdapter=new ClickListenerRegistry(holder.getAdapterPosition(),childOffers);
        // Each nested list gets its own LinearLayoutManager, because a layout manager cannot be
        // attached to two RecyclerViews.
        holder.childRecycler.setLayoutManager(new LinearLayoutManager(activity));
        holder.childRecycler.setAdapter(childAdapter);


    }


    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.title_item, viewGroup, false);
        return new GroupViewHolder(itemView);
    }

    /**
     * Holds the header views, the collapsible body and the nested product list of one title_item
     * row.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView expandIcon;
        LinearLayout offersLayout;
        TextView titleText;
        RecyclerView childRecycler;
        CardView titleCard;
        LinearLayout parentLayout;
        CardView titleInfo;


        public GroupViewHolder(View itemView) {
            super(itemView);
            titleText=itemView.findViewById(R.id.Group_title);
            childRecycler=itemView.findViewById(R.id.child_recyclerview);
            titleCard=itemView.findViewById(R.id.title_card);
            offersLayout=itemView.findViewById(R.id.lyt_offers);
            expandIcon=itemView.findViewById(R.id.img_expand);
            parentLayout=itemView.findViewById(R.id.paren_lay);
            titleInfo=itemView.findViewById(R.id.title_info);



        }
    }

}
