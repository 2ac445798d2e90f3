/*
 * Shows a list of ClientItem records in a RecyclerView in one of several row layouts, chosen once
 * by the viewType given to the constructor, and narrows that list by a text query. getItemViewType
 * maps the mode to a layout type, and onCreateViewHolder inflates that layout. RecordViewHolder
 * looks up all view ids used by the layouts, and onBindViewHolder fills only the views of the
 * current mode. Card taps report the adapter position to one static listener shared by every
 * instance. The filter searches a copy of the starting list and rewrites the live list in place.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;
import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.RecordViewHolder> implements Filterable {
    Context context;
    /**
     * Static, so a listener set through setClickListener serves every ClientAdapter at once; it is
     * called without a null check, so it has to be set before a bound card is tapped.
     */
    static ClientClickListener itemClickListener;
    /**
     * The caller's own list object, not a copy, so clearing and refilling it during filtering also
     * changes the caller's list.
     */
    private List<ClientItem> items;
    /**
     * Every filter pass searches this snapshot, so an item added to the caller's list after
     * construction is dropped by the next filter.
     */
    private  List<ClientItem> allItems;
    /**
     * One layout mode for all rows; getItemViewType turns it into the inflated layout type.
     */
    int viewType=0;

    public ClientAdapter(List<ClientItem> items, int viewType, Context ctx) {
        this.viewType=viewType;
        this.items = items;
        this.context=ctx;
        // Copied before any filtering so an empty query can restore the full list after items has
        // been cleared.
        allItems=new ArrayList<>(items);
    }
    /**
     * findViewById returns null for ids that are not in the inflated layout, so a bind may only
     * touch the views of the current mode.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView userNameView,userIdView,idView,clientNameView,countView,typeView,companyNameView,userPhoneView;
        LinearLayout countLayout;
        CardView clientCard,userCard,operCard;
        TextView operNumView,operPhoneView,operTypeView,operOfferTypeView,operAmountView,operDateView,operStateView,operNoteView;
        ImageView stateIconView;
        public RecordViewHolder(View itemView) {
            super(itemView);
            userNameView=itemView.findViewById(R.id.txt_user_name);
            userIdView=itemView.findViewById(R.id.txt_user_id);
            idView=itemView.findViewById(R.id.txt_id);
            clientNameView=itemView.findViewById(R.id.txt_cl_name);
            companyNameView=itemView.findViewById(R.id.comp_name);
            countView=itemView.findViewById(R.id.uim_count);
            typeView=itemView.findViewById(R.id.uim_type);
            clientCard=itemView.findViewById(R.id.clientCard);
            countLayout=itemView.findViewById(R.id.count_lay);
            userPhoneView=itemView.findViewById(R.id.txt_user_Phone);
            userCard=itemView.findViewById(R.id.userCard);
            operCard=itemView.findViewById(R.id.OperCard);
             operNumView=itemView.findViewById(R.id.oper_num);
             operPhoneView=itemView.findViewById(R.id.oper_phone);
             operTypeView=itemView.findViewById(R.id.oper_type);
             operOfferTypeView=itemView.findViewById(R.id.oper_offer_type);
             operAmountView=itemView.findViewById(R.id.oper_amount);
             operDateView=itemView.findViewById(R.id.oper_date);
             operStateView=itemView.findViewById(R.id.oper_state);
             operNoteView=itemView.findViewById(R.id.oper_note);
             stateIconView=itemView.findViewById(R.id.icon_state);
        }



    }

    /**
     * The three helpers behave alike: each reads the holder's adapter position at tap time, which
     * is RecyclerView.NO_POSITION while the row is being removed.
     */
    private static void onClientInfoClick(RecordViewHolder holder, View view) {
        itemClickListener.onItemClick(holder.getAdapterPosition());
    }

    private static void onRiumInfoClick(RecordViewHolder holder, View view) {
        itemClickListener.onItemClick(holder.getAdapterPosition());
    }

    private static void onOperationClick(RecordViewHolder holder, View view) {
        itemClickListener.onItemClick(holder.getAdapterPosition());
    }


    // view types: 1 operation, 4 user, 6 client, 7 client search
    @Override
    @SuppressLint("ResourceAsColor")
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        // The position indexes the filtered list, so during a search it differs from the item's
        // index in the full list.
        ClientItem item= items.get(position);
        if (viewType== 1){
            holder.operNumView.setText(item.getNumber());
            holder.operPhoneView.setText(item.getSharer());
            holder.operTypeView.setText(item.getDescription());
            holder.operDateView.setText(item.getDate());
            // An empty words string hides the offer-type row; the else branch shows it again
            // because a recycled holder may still have it hidden.
            if(item.getWords().equals("")) {
                holder.operOfferTypeView.setVisibility(View.GONE);
            }
            else {
                holder.operOfferTypeView.setVisibility(View.VISIBLE);
                holder.operOfferTypeView.setText(item.getWords());
            }
            holder.operAmountView.setText(item.getAmount());
            holder.operStateView.setText(item.getStatus());
            holder.operNoteView.setText(item.getNote());
            // The icon is reset to visible first, since a recycled holder may still be GONE from
            // an earlier row.
            holder.stateIconView.setVisibility(View.VISIBLE);
            // Checked in order: an amount text equal to the first literal, with the status lacking
            // the literal tested here, gives the down arrow. An amount text equal to the second
            // literal gives the up arrow whatever the status. Otherwise that status literal hides
            // the icon, and a row matching none keeps whatever image the view already had.
            if(item.getAmountText().equals("خصم")&&!item.getStatus().contains("فشل")) {
                holder.stateIconView.setImageResource(R.drawable.ic_down);
            }else if(item.getAmountText().equals("إيداع")){
                holder.stateIconView.setImageResource(R.drawable.ic_up);
            }else if(item.getStatus().contains("فشل")){
                holder.stateIconView.setVisibility(View.GONE);
            }
            // The first matching status substring wins, so a status containing both the first and
            // second literals gets the first colour. Unmatched statuses get grey-black, which also
            // replaces a colour left by a recycled holder.
            if( item.getStatus().contains("نجاح")){
                Log.v("state",item.getStatus());
                holder.operStateView.setTextColor(ContextCompat.getColor(context, R.color.DarkGreen));
            }else if( item.getStatus().contains("فشل")){
                holder.operStateView.setTextColor(ContextCompat.getColor(context, R.color.Red));
            }else if( item.getStatus().contains("استعادتها")){
                holder.operStateView.setTextColor(ContextCompat.getColor(context, R.color.MidtYCB));
            }else if( item.getStatus().contains("مسترجعة")){
                holder.operStateView.setTextColor(ContextCompat.getColor(context, R.color.colorOrang1));
            }else {
                holder.operStateView.setTextColor(ContextCompat.getColor(context, R.color.grayBlack));
            }

            // A fresh listener is set on each bind so it captures this holder.
            holder.operCard.setOnClickListener(v -> onOperationClick(holder, v));
        }
    else if(viewType==6) {
            holder.clientNameView.setText(item.getName());
            holder.idView.setText(item.getId());
            holder.typeView.setText(item.getType());
            holder.countView.setText(item.getCount());
            holder.companyNameView.setText(item.getCompanyName());
            holder.clientCard.setOnClickListener(v -> onRiumInfoClick(holder, v));
        }
        else if(viewType==4) {
            holder.userIdView.setText(item.getId());
            holder.userPhoneView.setText(item.getNumber());
            holder.userNameView.setText(item.getName());

            holder.userCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            });
        }else if(viewType==7){
            // Client-search mode reuses the client card, because getItemViewType maps 7 to 6, but
            // writes different fields into the same views. The count row is hidden because the
            // count is shown in the company-name view instead.
            holder.clientNameView.setText(item.getId());//Id
            holder.idView.setText(item.getName());//Name
            holder.typeView.setText(item.getDescription());//Description
            holder.countLayout.setVisibility(View.GONE);
            holder.companyNameView.setText(item.getCount());

            holder.clientCard.setOnClickListener(v -> onClientInfoClick(holder, v));
        }


    }

    /**
     * viewType here is the value from getItemViewType, not the field: 1 inflates the operation
     * layout, 6 the client layout (for modes 6 and 7), and any other value the user layout.
     */
    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType==1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.oper_item, parent, false);
        } else if(viewType==6){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_client_rium_info, parent, false);

        }
        else  {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_item, parent, false);}

        return new RecordViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so it shrinks while a search is active.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same value, so all rows share one layout. Mode 7 gives 6, and
        // unlisted modes give 3. Modes 0, 2, 3 and 5 therefore get the user layout, but
        // onBindViewHolder fills nothing for them.
        if (viewType== 0)return 0;
        else if(viewType== 1)return 1;
        else if(viewType== 2)return 2;
        else if(viewType== 4)return 4;
        else if(viewType== 5)return 5;
        else if(viewType== 6)return 6;
        else if(viewType== 7)return 6;

        return 3;
    }

    /**
     * Receives the tapped card's position in the current, possibly filtered, list.
     */
    public interface ClientClickListener {
        void onItemClick(int pos);
    }
    /**
     * Writes the static field, so the last listener set wins for every adapter.
     */
    public static void setClickListener(ClientClickListener clickListener) {
        itemClickListener = clickListener;
    }
    @Override
    public Filter getFilter() {
        // Each call builds a new Filter over this adapter's lists. As with any
        // android.widget.Filter, performFiltering runs on a worker thread and publishResults on
        // the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching uses String.contains, so it is case-sensitive; an empty query keeps
                // every item in its original order.
                String filteredString = charSequence.toString();
                List<ClientItem> filteredList = new ArrayList<>();
                if (filteredString.isEmpty()) {
                    filteredList.addAll(allItems);

                } else {
                     // User mode matches on id or name, while every other mode also matches the
                     // number. For example, query "77" keeps an item whose number contains 77 even
                     // when its id and name do not.
                     for (ClientItem item : allItems)
                         if(viewType==4) {
                        if (item.getId().contains(filteredString)
                                 ||item.getName().contains(filteredString)
                                 ) {
                            filteredList.add(item);
                        }
                    }else if (item.getName().contains(filteredString)||
                                item.getId().contains(filteredString)||
                                item.getNumber().contains(filteredString))
                            filteredList.add(item);


                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Refills the same list instance the constructor received; allItems is left alone,
                // so a later, shorter query can widen the result again.
                items.clear();
                items.addAll((List<ClientItem>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }
}
