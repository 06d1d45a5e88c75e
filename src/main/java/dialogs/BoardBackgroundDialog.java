/*
 * Presents a horizontally scrolling picker of board backgrounds in a slide-down dialog pinned to
 * the top of the screen and shifted left or right. The constructor reads the stored board path
 * from preferences, sizes the window and builds the adapter from a fixed list of asset pairs, each
 * given that stored path. The caller's listener goes both to the adapter and to cancel and
 * dismiss, which pass it null whenever the dialog closes. disposeDialog releases the adapter, and
 * findSelectedTile relies on that adapter, so it must be called before disposeDialog.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.PuzzleBackgroundAdapter;
import tek.games.net.jigsawpuzzle.ui.components.PuzzleBackgroundItem;

public class BoardBackgroundDialog extends SlideDownDialog {

    public interface BackgroundSelectedListener {
        void onBackgroundSelected(PuzzleBackgroundItem item);
    }

    private RecyclerView backgroundList;
    private PuzzleBackgroundAdapter adapter;
    private LinearLayoutManager layoutManager;
    private BackgroundSelectedListener listener;
    private boolean rightAligned;
    /**
     * Equals the board path of the first list entry, so with no stored preference the selected
     * path matches that entry's board path.
     */
    private String defaultImagePath = "assets/backgroundTiles/board_tile_1.jpg";
    /**
     * Loaded from the board_background_image_path preference in the constructor and reloaded by
     * findSelectedTile; the same value is passed to every list item.
     */
    private String selectedImagePath;

    public BoardBackgroundDialog(Context context, boolean rightAligned,final BackgroundSelectedListener listener) {
        super(context, R.layout.dialog_board_background_selection, 250L, false, false, false, false);
        this.rightAligned=rightAligned;
        AppPreferences preferences= AppPreferences.getInstance(context);
        // The key must match the one read in findSelectedTile.
        this.selectedImagePath= preferences.getString("board_background_image_path",this.defaultImagePath);
        this.listener=listener;
        // Must come after selectedImagePath and listener are assigned, because createAdapter reads
        // both.
        initViews();
    }


    private void initViews(){
        // Only indexes 0 and 2 of the returned array are used here: 0 for the width and 2 for the
        // horizontal shift.
        int[] wh= Utility.getContentSize(getContext());

        // Integer percentage: a content width of 1080 gives 1080*85/100 = 918 pixels.
        int width= wh[0]*85/100;

        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        lp.width=width;
        // Shift half the offset to the right or left side
        lp.x=(rightAligned ? 1 :-1) *wh[2]/2;

        // Writes gravity, width and shift in one call; the sign is applied before the integer
        // division, so an offset of 201 gives x of 100 or -100.
        getWindow().setAttributes(lp);
        // Built before the RecyclerView is wired so setAdapter below gets a ready adapter; the
        // field is also what disposeDialog and findSelectedTile use.
        adapter=createAdapter();

        // Horizontal and not reversed, so entries scroll sideways in the order they were added.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        backgroundList = findViewById(R.id.backgroundSelectionList);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of the list view itself.
        backgroundList.setHasFixedSize(true);
        backgroundList.setLayoutManager(layoutManager);
        backgroundList.setAdapter(adapter);
    }


    private PuzzleBackgroundAdapter createAdapter(){
        ArrayList<PuzzleBackgroundItem> list = new ArrayList<>();
        Context context=getContext();
        // Every entry receives the same stored board path s, alongside its own thumbnail and board
        // asset paths.
        String s = this.selectedImagePath;


        // The 18 entries from assets/backgroundTiles pass true as the last argument; the order of
        // adds is the order handed to the adapter, and some thumbnails, such as inventory_tile_1,
        // are shared by two board tiles.
        list.add(new PuzzleBackgroundItem(context, s, "assets/backgroundTiles/inventory_tile_1.jpg", "assets/backgroundTiles/board_tile_1.jpg", true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_2.jpg","assets/backgroundTiles/board_tile_2.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_3.jpg","assets/backgroundTiles/board_tile_3.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_4.jpg","assets/backgroundTiles/board_tile_4.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_5.jpg","assets/backgroundTiles/board_tile_5.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_9.jpg","assets/backgroundTiles/board_tile_9.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_15.jpg","assets/backgroundTiles/board_tile_15.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_1.jpg","assets/backgroundTiles/board_tile_16.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_9.jpg","assets/backgroundTiles/board_tile_17.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_14.jpg","assets/backgroundTiles/board_tile_18.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_13.jpg","assets/backgroundTiles/board_tile_19.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_15.jpg","assets/backgroundTiles/board_tile_20.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_3.jpg","assets/backgroundTiles/board_tile_21.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_10.jpg","assets/backgroundTiles/board_tile_10.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_11.jpg","assets/backgroundTiles/board_tile_11.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_12.jpg","assets/backgroundTiles/board_tile_12.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_13.jpg","assets/backgroundTiles/board_tile_13.jpg",true));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgroundTiles/inventory_tile_14.jpg","assets/backgroundTiles/board_tile_14.jpg",true));


        // The 15 entries from assets/backgrounds pass false as the last argument.
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_1.jpg","assets/backgrounds/board_background_1.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_2.jpg","assets/backgrounds/board_background_2.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_3.jpg","assets/backgrounds/board_background_3.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_4.jpg","assets/backgrounds/board_background_4.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_5.jpg","assets/backgrounds/board_background_5.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_6.jpg","assets/backgrounds/board_background_6.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_7.jpg","assets/backgrounds/board_background_7.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_8.jpg","assets/backgrounds/board_background_8.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_9.jpg","assets/backgrounds/board_background_9.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_15.jpg","assets/backgrounds/board_background_15.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_10.jpg","assets/backgrounds/board_background_10.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_11.jpg","assets/backgrounds/board_background_11.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_12.jpg","assets/backgrounds/board_background_12.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_13.jpg","assets/backgrounds/board_background_13.jpg",false));
        list.add(new PuzzleBackgroundItem(context,s,"assets/backgrounds/inventory_background_14.jpg","assets/backgrounds/board_background_14.jpg",false));


        // The adapter holds the same listener object that cancel and dismiss notify.
        return new PuzzleBackgroundAdapter(list,getContext(),listener);
    }

    @Override
    public void cancel() {
        // Closes through super.dismiss and then passes null to the listener, exactly as dismiss
        // does, so both ways of closing look the same to the caller.
        super.dismiss();
        if(this.listener!=null) this.listener.onBackgroundSelected(null);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(this.listener!=null) this.listener.onBackgroundSelected(null);
    }

    public void disposeDialog(){
        // Releases the adapter and nulls it, so a repeated call does nothing.
        if(this.adapter!=null){
            this.adapter.release();
            this.adapter = null;
        }
    }


    public PuzzleBackgroundItem findSelectedTile(){
        AppPreferences preferences= AppPreferences.getInstance(this.getContext());
        // Re-reads the preference because the stored path may have changed since construction,
        // then looks up the adapter entry that has that path.
        this.selectedImagePath= preferences.getString("board_background_image_path",this.defaultImagePath);
        return this.adapter.findByImagePath(this.selectedImagePath);
    }
}
