/*
 * Fills one challenge page. bind looks up the challenge and its goals by key through the
 * ChallengeManager instance, sets the labels from HTML, and gives the goals list a new adapter. It
 * then wires both buttons to the listener. Each bind replaces the click handlers, and the new
 * handlers capture that bind's challenge and completed flag.
 */
package challenges;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * One page of the challenges pager: a challenge with its goals, its info button and its collect
 * button. Collect is enabled only when the challenge is completed.
 */
public class ChallengeTabViewHolder extends RecyclerView.ViewHolder {

    public interface ChallengeActionListener {
        void onShowInfo(Challenge challenge);

        void onCollectReward(Challenge challenge);
    }

    /**
     * May be null, and then both buttons do nothing when clicked.
     */
    private final ChallengeActionListener listener;
    private final ImageView iconImage;
    private final LabelView titleLabel;
    private final LabelView descriptionLabel;
    private final LabelView startedFromLabel;
    private final RecyclerView goalsList;
    private final CompositeButton infoButton;
    private final CompositeButton collectButton;

    public ChallengeTabViewHolder(@NonNull View itemView, ChallengeActionListener listener) {
        super(itemView);
        this.listener = listener;
        iconImage = itemView.findViewById(R.id.imgChallengeIcon);
        titleLabel = itemView.findViewById(R.id.lblChallengeTitle);
        descriptionLabel = itemView.findViewById(R.id.lblChallengeDescription);
        startedFromLabel = itemView.findViewById(R.id.lblChallengeStartedFrom);
        goalsList = itemView.findViewById(R.id.challengeGoalsList);
        infoButton = itemView.findViewById(R.id.btnChallengeInfo);
        collectButton = itemView.findViewById(R.id.btnCollectReward);
    }

    /**
     * Rebuilds the challenges from the profile's records, so a bind after a claim shows the new
     * state.
     */
    public void bind(Context context, String key) {
        final Challenge challenge = ChallengeManager.getInstance(context).getChallenge(key, true);
        if (challenge == null) {
            // When the key finds no challenge, the views keep whatever an earlier bind put in
            // them.
            return;
        }
        iconImage.setImageResource(challenge.getIconRes());
        titleLabel.setText(Utility.fromHtml(challenge.getDifficultyLabel(context, key)));
        descriptionLabel.setText(Utility.fromHtml(challenge.formatDescription()));
        startedFromLabel.setText(Utility.fromHtml(challenge.getStartedFromText(context)));

        // A new layout manager and adapter are set on every bind, replacing those of the holder's
        // earlier bind.
        goalsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                // the goal rows are inflated without a parent: they take the list's width
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        });
        goalsList.setAdapter(new ChallengeStepAdapter(ChallengeManager.getInstance(context).getGoals(key, false), context));

        // Read once here. A challenge completed later shows as incomplete until bind runs again.
        final boolean completed = challenge.isCompleted();
        collectButton.setText(completed ? challenge.getCoinsToCollectText(context) : challenge.getEarnCoinsText(context));
        // At half opacity the button looks disabled while the challenge is incomplete.
        collectButton.setAlpha(completed ? 1f : 0.5f);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called only for a challenge that was completed at bind time,
                // whatever the button's clickable state.
                if (completed && listener != null) {
                    listener.onCollectReward(challenge);
                }
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShowInfo(challenge);
                }
            }
        });
        // On a plain Android View, setOnClickListener switches clickable on, so this call comes
        // after it to turn clicks off again for an incomplete challenge.
        collectButton.setClickable(completed);
    }
}
