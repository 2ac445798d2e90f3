/*
 * Shows a list of game items as cards in a RecyclerView, one card per item, inside a group whose
 * index the adapter carries. Binding sets the name, loads the icon through Glide and wires a click
 * that reports the group index and the row's current position to one listener shared by every
 * instance. The page number given to the constructor decides whether anything is bound: only page
 * 1 fills and wires the cards.
 */
package com.ralrofen.mobile.nc.app.InterntPurches;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.ralrofen.mobile.nc.app.R;

import java.util.List;

public class GameAdapter extends RecyclerView.Adapter<GameAdapter.GameViewHolder> {
    private List<GameItem> items;
    /**
     * Holds the constructor's pageNum. A value of 1 enables binding and gives view type 1. Any
     * other value gives view type 3 and leaves cards as inflated.
     */
    int viewType = 0;
    Context context;
    /**
     * Index of this adapter's group, passed unchanged as the first argument of every click
     * callback.
     */
    private int groupIndex;

    public GameAdapter(List<GameItem> items,int groupIndex, int pageNum,Context context) {
        this.viewType=pageNum;
        this.items = items;
        this.context = context;
        this.groupIndex = groupIndex;
    }

    public static class GameViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView logoImage;

        LinearLayout cardLayout;

        public GameViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.game_name);
            logoImage = itemView.findViewById(R.id.game_logo);
            cardLayout=itemView.findViewById(R.id.game_card);
        }
    }

    public interface OnGameClickListener {
        void onGameClick(int groupPosition, int childPosition);
    }

    /**
     * Static, so one listener serves all GameAdapter instances, and each call to setClickListener
     * replaces the previous one.
     */
    static GameAdapter.OnGameClickListener clickListener;

    public static void setClickListener(OnGameClickListener listener) {
        clickListener = listener;
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sub_game_item,parent,false);
        return new GameViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(GameViewHolder holder, int position) {
        GameItem item = items.get(position);
        if(viewType==1){
            holder.nameText.setText(item.getName());
            try {
                // Glide.with throws IllegalArgumentException for an activity that is already
                // destroyed; that case is caught and ignored, and the image is left as it is.
                Glide.with(context).load(item.iconUrl)
                        .placeholder(R.drawable.waiting)
                        .error(R.drawable.ic_launcher)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(holder.logoImage);
            }catch (IllegalArgumentException ex){

            }

            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read when the click happens, not captured at bind
                    // time, so the reported index follows later moves of the row.
                    clickListener.onGameClick(groupIndex,holder.getAdapterPosition());
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(viewType==1){
            return 1;
        }
        else{
            return 3;
        }
    }
}
