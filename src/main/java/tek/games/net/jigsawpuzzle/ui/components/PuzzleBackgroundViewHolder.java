/*
 * Row holder for the background picker. bind shows the item's preloaded thumbnail, frames it by
 * selection state, and sends taps on the image to PuzzleBackgroundAdapter.selectBackground.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleBackgroundViewHolder extends RecyclerView.ViewHolder {

    private PuzzleBackgroundAdapter adapter;
    private LinearLayout borderLayout;
    private ImageView imageView;

    public PuzzleBackgroundViewHolder(View itemView, PuzzleBackgroundAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        imageView = itemView.findViewById(R.id.imageView);
        borderLayout = itemView.findViewById(R.id.imageViewBorder);
    }

    private void updateBorder(PuzzleBackgroundItem item){
        if(item.isSelected()){
            borderLayout.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        }else{
            borderLayout.setBackgroundResource(R.drawable.floating_frame_dark);
        }
    }

    public void bind(final PuzzleBackgroundItem item) {
        // The bitmap is null if loading failed or after recycle, and a null bitmap leaves the
        // image view blank.
        imageView.setImageBitmap(item.getBitmap());
        // Set again on every bind, so a recycled holder acts on the item it currently shows.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectBackground(item);
            }
        });
        updateBorder(item);
    }
}
