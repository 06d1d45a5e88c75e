/*
 * Feeds a challenge's goals into a RecyclerView, one GoalViewHolder per visible goal. The adapter
 * keeps its own filtered copy of the goal list and uses each goal's step number as its stable id.
 */
package challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class ChallengeStepAdapter extends RecyclerView.Adapter<GoalViewHolder> {

    private Context context;
    private List<ChallengeGoal> items = new ArrayList<>();

    public ChallengeStepAdapter(List<ChallengeGoal> items, Context context) {
        this.context = context;

        setItems(items);
        // Stable ids come from getItemId, so the steps in one list must be distinct.
        setHasStableIds(true);
    }

    @Override
    public GoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the RecyclerView does not supply layout parameters for the
        // row's root.
        View itemView = layoutInflater.inflate(R.layout.achievement_step_item_layout_nd, null);

        return new GoalViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(@NonNull GoalViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    /**
     * Clears before copying, so repeated calls never duplicate goals; goals whose getVisibility is
     * false are dropped.
     */
    public void setItems(List<ChallengeGoal> goals) {
        items.clear();
        for (ChallengeGoal goal : goals) {
            if (goal.getVisibility()) {
                items.add(goal);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (this.items == null ? 0 : this.items.size());
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position) {
        holder.bind(items.get(position));
    }
}
