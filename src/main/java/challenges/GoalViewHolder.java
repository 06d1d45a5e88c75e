/*
 * Shows one challenge goal: its HTML-marked description, an arc scaled to the target showing the
 * capped progress, and a completion mark that replaces the arc once the goal is done.
 */
package challenges;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class GoalViewHolder extends RecyclerView.ViewHolder {
    private LabelView label;
    private ArcProgress progressArc;
    private ImageView completedIndicator;

    public GoalViewHolder(@NonNull View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.txtItemDescription);
        progressArc = itemView.findViewById(R.id.itemProgressIndicator);
        completedIndicator = itemView.findViewById(R.id.itemProgressCompletedIndicator);
    }

    public void bind(ChallengeGoal goal) {
        label.setText(Utility.fromHtml(goal.getDescription()));

        progressArc.setMax(goal.getTarget());
        progressArc.setBottomText(String.valueOf(goal.getTarget()));
        progressArc.setProgress(goal.getProgress());

        // Both branches set both views, because a recycled holder still has the visibility left by
        // its previous goal; INVISIBLE keeps the hidden view's space, so the row layout does not
        // shift.
        if (goal.isCompleted()) {
            progressArc.setVisibility(View.INVISIBLE);
            completedIndicator.setVisibility(View.VISIBLE);
        } else {
            progressArc.setVisibility(View.VISIBLE);
            completedIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void recycle() {
    }
}
