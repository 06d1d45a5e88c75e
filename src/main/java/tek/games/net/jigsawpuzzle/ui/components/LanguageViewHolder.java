/*
 * Row holder for the language list. bind shows the item's name and flag and frames the row by its
 * selected state. Clicks on the framed area are routed back to
 * LanguageSelectionAdapter.selectLanguage.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class LanguageViewHolder extends RecyclerView.ViewHolder {

    private LanguageSelectionAdapter adapter;
    private LabelView labelView;
    private ImageView imageView;
    private RelativeLayout borderLayout;

    public LanguageViewHolder(View itemView, LanguageSelectionAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        labelView = itemView.findViewById(R.id.labelView);
        imageView = itemView.findViewById(R.id.imageView);
        borderLayout = itemView.findViewById(R.id.labelViewBorder);
    }

    /**
     * Selection shows only through the frame drawable; the adapter's notifyItemChanged rebinds the
     * row to refresh it.
     */
    private void updateBorder(LanguageItem item){
        if(item.isSelected()){
            borderLayout.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        }else{
            borderLayout.setBackgroundResource(R.drawable.floating_frame_dark);
        }
    }

    public void bind(final LanguageItem item) {
        labelView.setText(item.getName());
        imageView.setImageResource(item.getFlagResId());
        // A new listener is set on every bind, so a recycled holder reports the item it currently
        // shows.
        borderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectLanguage(item);
            }
        });
        updateBorder(item);
    }
}
