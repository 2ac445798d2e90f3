/*
 * Binds one row per OperatorGroup: a title, plus a nested RecyclerView showing that group's games
 * in a three-column grid. Each bind builds a new GridLayoutManager and a new GameAdapter, and
 * passes the row position and pageNum on to GameAdapter.
 */
package operators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.InterntPurches.GameAdapter;
import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;

/** The purchases list: one row per operator, titled, with a grid of its games (GameAdapter). */
public class OperatorGroupAdapter extends RecyclerView.Adapter<OperatorGroupAdapter.GroupHolder> {
    /**
     * The caller's list is kept, not copied, so the caller must notify this adapter after changing
     * it.
     */
    private final ArrayList<OperatorGroup> groups;
    private final int pageNum;
    private final Context context;

    public OperatorGroupAdapter(ArrayList<OperatorGroup> groups, int pageNum, Context context) {
        this.groups = groups;
        this.pageNum = pageNum;
        this.context = context;
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        TextView title;
        RecyclerView games;

        GroupHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.group_title);
            games = itemView.findViewById(R.id.group_games);
        }
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_operator_group, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        OperatorGroup group = groups.get(position);
        holder.title.setText(group.getName());
        // A LayoutManager can belong to only one RecyclerView, so each bind needs a new one, and
        // it replaces whatever a recycled holder had.
        holder.games.setLayoutManager(new GridLayoutManager(context, 3));
        // Position is the group's index in groups; the third operator, for example, passes 2.
        holder.games.setAdapter(new GameAdapter(group.getGames(), position, pageNum, context));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
