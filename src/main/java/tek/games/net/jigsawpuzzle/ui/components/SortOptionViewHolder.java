/*
 * Row holder for the sort list. bind shows an option's label, sets its radio button from the
 * option's selected flag, and sends a tap on the row border to SortSelectionAdapter.selectOrder.
 * The radio button changes only when the adapter rebinds the row after notifyItemChanged.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class SortOptionViewHolder extends RecyclerView.ViewHolder {
    private SortSelectionAdapter adapter;
    private LabelView labelView;
    private LinearLayout borderView;
    private RadioButton radioButton;
    public SortOptionViewHolder(View itemView, SortSelectionAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        labelView = itemView.findViewById(R.id.txtSortOption);
        borderView = itemView.findViewById(R.id.sortOptionBorder);
        radioButton = itemView.findViewById(R.id.sortOptionRadioButton);
    }
    public void bind(final SortOption option) {
        labelView.setText(option.getLabelResId());
        final SortSelectionAdapter adapter = this.adapter;
        // The listener is replaced on each bind, so a reused row selects the option it currently
        // shows.
        borderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectOrder(option.getOrder());
            }
        });
        updateChecked(option);
    }
    private void updateChecked(SortOption option) {
        radioButton.setChecked(option.isSelected());
    }
}
