/*
 * Shows one tab per challenge key string and gives each tab view the shared action listener.
 * Positions map directly onto the tab list, and each tab's string hash serves as its stable id, so
 * tab names must be distinct.
 */
package challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class ChallengeTabAdapter extends RecyclerView.Adapter<ChallengeTabViewHolder> {

    private List<String> tabs;
    private Context context;
    private ChallengeTabViewHolder.ChallengeActionListener listener;

    public ChallengeTabAdapter(Context context, List<String> tabs, ChallengeTabViewHolder.ChallengeActionListener listener) {
        this.tabs = tabs;
        this.context = context;
        this.listener = listener;

        setHasStableIds(true);
    }

    // returns the number of tabs when the key is not found
    public int indexOfTab(String key) {
        // Counts positions until a match that ignores case, e.g. tabs Beginner and Intermediate
        // with key intermediate give 1.
        int position = 0;
        for (String tab : tabs) {
            if (tab.equalsIgnoreCase(key)) {
                break;
            }
            position++;
        }
        return position;
    }

    @Override
    public ChallengeTabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false applies the RecyclerView's layout parameters
        // without attaching the view; the RecyclerView attaches it itself.
        View view = inflater.inflate(R.layout.challenges_tab_layout, parent, false);
        return new ChallengeTabViewHolder(view, listener);
    }

    @Override
    public long getItemId(int position) {
        // Equal strings always have equal hash codes, so a tab keeps the same id across rebinds.
        return getTab(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull ChallengeTabViewHolder holder, int position) {
        holder.bind(context,getTab(position));
    }

    @Override
    public int getItemCount() {
        return this.tabs.size();
    }

    public String getTab(int position) {
        return this.tabs.get(position);
    }
}
