/*
 * Shows a vertical, scrollable list of puzzle pieces and saves it to a JSON file for each puzzle,
 * rotation mode and variant. The adapter keeps two lists: visible pieces, and hidden (picked)
 * pieces that the edge and bounding-box filters have moved out of view. applyFilter moves pieces
 * between the two lists. Pieces come back in through drops from platform drag events and from the
 * DragContainer. initialize must run first to set the layout manager and the names used in the
 * file path. Next, setPieces or restoreSavedPieces creates the adapter; after that, drops,
 * filters, saveCurrentState and finally dispose can run.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.Analytics;
import app.puzzle.PuzzlePiece;
import styles.StyleAttrs;
import app.util.PieceJsonCodec;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.PuzzlePieceInventoryAdapter;

public class PuzzlePieceInventory extends RecyclerView implements View.OnDragListener, DragContainer.DropTarget {

    /**
     * Called when a drag ends without any view taking the piece; if set, it replaces the default
     * step of putting the piece back into this list.
     */
    public interface PieceDropListener {
        void onPieceDropped(int position, PuzzlePiece piece, boolean isNewPiece, boolean isMerge);
    }

    private DragContainer dragContainer;
    private PuzzlePieceInventoryAdapter pieceAdapter;
    private PuzzlePieceInventoryAdapter.InventoryListener pieceListener;

    private LinearLayoutManager mLayoutManager;


    /**
     * Total item count right after setPieces; hasUnsavedChanges compares the current total against
     * it.
     */
    private int itemCountAtInit = 0;
     /**
      * Cached by getDragPiece, because drag-ended events carry no piece of their own.
      */
     PuzzlePiece lastDraggedPiece;

    private boolean rotating = false;


    /**
     * Both filters are applied only when applyFilter runs; changing a field without calling it
     * leaves the lists as they were.
     */
    boolean edgeOnlyFilter = false;
    Rect boundingBox = null;
    private boolean isTablet = false;
    private String puzzleName = "";
    private String variantName = "";
    private String imageName = "";
    private PieceDropListener dropListener;


    /**
     * Latches true on the first change to the item count, or on a restore, and stays true until
     * initialize resets it.
     */
    private boolean stateRestored = false;

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs three passes. First it restores hidden pieces that pass the filters, then it hides
     * visible pieces that fail them. Last, if the box filter leaves too few pieces showing, it
     * brings back some hidden pieces that only overlap the box. Passes run from the last index
     * down, so lower indices stay valid if a call removes an entry. A piece passes when
     * edgeOnlyFilter is off or it is an edge piece, and boundingBox is null or holds the centre of
     * its bounds.
     */
    private void applyFilter() {
        if (getAllItemsCount() > 0) {
            int addToPosition = getVisibleTargetIndex();
            Rect r = null;
            boolean swapStatus = false;
            boolean hasBounding;
            for (int id = pieceAdapter.getPickedPieces().size() - 1; id >= 0; id--) {
                PuzzlePiece piece = pieceAdapter.getPickedPieces().get(id);
                swapStatus = false;
                hasBounding = true;
                if (edgeOnlyFilter && !piece.isEdgePiece()) {
                    hasBounding = false;
                }
                if (hasBounding) {
                    r = piece.getBounds();
                    if (boundingBox != null && !boundingBox.contains(r.centerX(), r.centerY())) {
                        hasBounding = false;
                    }
                }

                swapStatus = hasBounding;
                if (swapStatus) {
                    pieceAdapter.returnPiece(id, addToPosition, true);
                    // The first match goes to the target index. Later ones go to a random index in
                    // 0 to getItemCount()-2, so they are spread out instead of stacked in one place.
                    if (pieceAdapter.getItemCount() > 1) {
                        addToPosition = new Random(System.nanoTime()).nextInt(pieceAdapter.getItemCount() - 1);
                    }
                }
            }

            // Re-tests every visible piece, both old ones and those just restored; any piece that
            // fails either filter moves to the hidden list.
            for (int id = pieceAdapter.getPieces().size() - 1; id >= 0; id--) {
                PuzzlePiece piece = pieceAdapter.getPieces().get(id);
                swapStatus = true;
                if (edgeOnlyFilter && !piece.isEdgePiece()) {
                    swapStatus = false;
                }
                if (swapStatus) {
                    r = piece.getBounds();
                    if (boundingBox != null && !boundingBox.contains(r.centerX(), r.centerY())) {
                        swapStatus = false;
                    }
                }
                if (!swapStatus) {
                    pieceAdapter.pick(id, true);
                }
            }
            // Worked example on a phone: the limit is 10. With 25 pieces in total (more than 20)
            // and 3 visible (fewer than 10), up to 5 hidden pieces whose bounds intersect the box
            // come back.
            int instantSwapLimit = isTablet ? 16 : 10;
            if (boundingBox != null && !edgeOnlyFilter && getAllItemsCount() > (instantSwapLimit * 2) && getVisibleItemsCount() < instantSwapLimit) {
                //nothing showing ?? show some
                int countSwapped = 0;
                for (int id = pieceAdapter.getPickedPieces().size() - 1; id >= 0; id--) {
                    PuzzlePiece piece = pieceAdapter.getPickedPieces().get(id);
                    r = piece.getBounds();
                    swapStatus = boundingBox.intersects(r.left, r.top, r.right, r.bottom);
                    if (swapStatus) {
                        countSwapped++;
                        pieceAdapter.returnPiece(id, addToPosition, true);
                        if (pieceAdapter.getItemCount() > 1) {
                            addToPosition = new Random(System.nanoTime()).nextInt(pieceAdapter.getItemCount() - 1);
                        }
                        if (countSwapped >= instantSwapLimit / 2) {
                            break;
                        }
                    }

                }
                Utility.logInfo("PuzzlePieceInventory", "expanding zoomFilter result by -> " + countSwapped + " to " + getVisibleItemsCount());
            }
        }
    }

    /**
     * Worked example: with 5 visible and the first visible position at 0, the result is 1. With
     * the first visible position at 9, it is more than 6 and is clamped to 4. With nothing
     * visible, it is 0.
     */
    private int getVisibleTargetIndex() {
        //used to add new Item (import, restore ..)
        int addToPosition = getVisibleItemsCount() > 0 ? mLayoutManager.findFirstVisibleItemPosition() : 0;
        if (getVisibleItemsCount() > 0 && addToPosition == 0) {
            addToPosition = 1;
        }
        if (addToPosition > getVisibleItemsCount() + 1) {
            addToPosition = getVisibleItemsCount() - 1;
        }
        if (addToPosition < 0) {
            addToPosition = 0;
        }
        return addToPosition;
    }

    /**
     * Does nothing before setPieces or after dispose, because the adapter is null then.
     */
    public void insertPiece(int position, PuzzlePiece piece, boolean isNewPiece, boolean isMerge) {
        if (pieceAdapter != null) {
            pieceAdapter.insertPiece(position, piece, isNewPiece, isMerge);
        }
    }

    /**
     * Computes the target index once and inserts every imported piece there, flagged as new and as
     * a merge. Null or empty input does nothing and logs no analytics.
     */
    public void importPieces(ArrayList<PuzzlePiece> pieces) {
        if (pieceAdapter != null && pieces != null && pieces.size() > 0) {
            logEvent(50, "puzzle_inventory_import");
            int addToPosition = getVisibleTargetIndex();
            for (PuzzlePiece piece : pieces) {
                pieceAdapter.insertPiece(addToPosition, piece, true, true);
            }
        }
    }

    /**
     * After this, each count method returns 0 and insertPiece does nothing until setPieces creates
     * a new adapter.
     */
    public void dispose() {
        Utility.logInfo("PuzzlePieceInventory", "dispose");
        if (pieceAdapter != null) {
            pieceAdapter.release();
            pieceAdapter = null;
        }
    }

    /**
     * Walks the visible list from the end and prepends each piece, so the result keeps list order
     * while each entry is removed from the adapter. Hidden pieces stay where they are.
     */
    public ArrayList<PuzzlePiece> extractVisiblePieces() {
        ArrayList<PuzzlePiece> tempPieces = new ArrayList<>();
        if (getVisibleItemsCount() > 0) {
            for (int id = getVisibleItemsCount() - 1; id >= 0; id--) {
                tempPieces.add(0, pieceAdapter.getPieces().get(id));
                pieceAdapter.removeAt(id, true);
            }
        }
        return tempPieces;
    }

    /**
     * Maps screen coordinates to the child view under them, then to its adapter position and view
     * holder. It returns null when nothing is hit, when the holder has another type, or when any
     * exception occurs (the exception is reported).
     */
    public InventoryItemViewHolder findPieceHolderAt(float x, float y) {
        try {
            View view = findChildViewUnder(x, y);
            if (view != null) {
                int position = getChildAdapterPosition(view);
                ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder != null && holder instanceof InventoryItemViewHolder) {
                    return (InventoryItemViewHolder) holder;
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
        return null;
    }

    /**
     * Takes drops from the DragContainer. Layers 1, 2, 5 and 6 only report whether a piece and an
     * adapter are present. Layer 3 inserts the piece at the drop index. Layer 4 does the
     * end-of-drag handling.
     */
    @Override
    public boolean onDrop(DragContainer.DragInfo info) {
        int event = info.getLayer();
        int position = getDropIndex(info);
        PuzzlePiece piece = info.getPiece();
        switch (event) {
            case 1:
            case 2:

            case 5:
            case 6:
                return piece != null && pieceAdapter != null && info.getPiece() != null;
            case 3:
                if (piece != null && pieceAdapter != null) {
                    Utility.logDebug("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                    pieceAdapter.insertPiece(position, piece, false, false);
                    return true;
                } else {
                    return false;
                }
            case 4:
                if (piece != null && pieceAdapter != null) {
                    Utility.logDebug("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                    // When the drag did not snap back, the piece is handed to dropListener if one
                    // is set; otherwise it goes back into this list.
                    if (!info.isSnapBack()) { // !getResult()
                        if (dropListener != null) {
                            dropListener.onPieceDropped(position, piece, false, false);
                        } else {
                            pieceAdapter.insertPiece(position, piece, false, false);
                        }

                    }
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Always false when no adapter exists.
     */
    public                             boolean containsPiece(PuzzlePiece piece) {
        return pieceAdapter != null && pieceAdapter.contains(piece, false);
    }

    /**
     * Example: the list starts at 12 items and one is removed, giving 11, so this returns true.
     * Adding the piece back still returns true, because the flag stays set.
     */
    public boolean hasUnsavedChanges() {

        if (!stateRestored && itemCountAtInit != getAllItemsCount()) {
            stateRestored = true;
        }
        return stateRestored;
    }

    /**
     * Must run before setPieces and before any drop handling: it creates mLayoutManager, which the
     * drop-position fallbacks read, and stores the drag container and listener that each new
     * adapter receives. path is stored only in imageName.
     */
    public void initialize(DragContainer jiDragContainer, String puzzleName, String path, String variantName, boolean rotating, PuzzlePieceInventoryAdapter.InventoryListener pieceListener) {
        Utility.logInfo("PuzzlePieceInventory", "init");
        setHasFixedSize(true);
        this.dragContainer = jiDragContainer;
        this.puzzleName = puzzleName;
        this.imageName = path;
        this.variantName = variantName;
        stateRestored = false;
        this.rotating = rotating;
        this.pieceListener = pieceListener;
        isTablet = Utility.isTablet(getContext());
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        setLayoutManager(mLayoutManager);
    }


    public int getAllInnerItemsCount() {
        return pieceAdapter != null ? pieceAdapter.totalQuantity() : 0;
    }

    public int getAllItemsCount() {
        // Sum of getItemCount() and the hidden list size; 0 after dispose.
        return pieceAdapter != null ? pieceAdapter.getItemCount() + pieceAdapter.getPickedPieces().size() : 0;
    }

    /**
     * Counts edge pieces across both the visible and the hidden lists.
     */
    public int getEdgeItemsCount() {
        int count = 0;

        if (pieceAdapter != null) {
            for (PuzzlePiece piece : pieceAdapter.getPieces()) {
                if (piece.isEdgePiece()) {
                    count++;
                }
            }
            for (PuzzlePiece piece : pieceAdapter.getPickedPieces()) {
                if (piece.isEdgePiece()) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getHiddenItemsCount() {
        return pieceAdapter != null ? pieceAdapter.getPickedPieces().size() : 0;
    }

    /**
     * Returns an empty array when there is no saved state, or when reading or parsing fails. It
     * does not change the adapter.
     */
    public JSONArray getRawPuzzlePiecesFromSavedState() {
        JSONArray list = new JSONArray();
        if (hasSavedState()) {
            String path = getStateHistoryFilePath();
            try {
                String strUserInfo = Utility.readFileText(path);
                JSONObject json_data = new JSONObject(strUserInfo);
                list = json_data.getJSONArray("pieceList");
            } catch (Exception exp) {
                Utility.reportException(exp);
                list = new JSONArray();
            }
        }
        return list;
    }

    public int getVisibleItemsCount() {
        return pieceAdapter != null ? pieceAdapter.getItemCount() : 0;
    }

    /**
     * Returns {number of entries, sum of getPieceCount}. Three entries with counts 1, 2 and 4 give
     * {3, 7}. stateRestored is set before the file is read, so even a failed read later counts as
     * unsaved changes. setPieces runs in every case, with an empty list if nothing loads.
     */
    public int[] restoreSavedPieces(ArrayList<PuzzlePiece> tempPieces, Activity parent) {
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        if (hasSavedState()) {
            String path = getStateHistoryFilePath();
            try {
                stateRestored = true;
                String strUserInfo = Utility.readFileText(path);
                JSONObject json_data = new JSONObject(strUserInfo);
                JSONArray list = json_data.getJSONArray("pieceList");
                pieces = PieceJsonCodec.fromJSONArray(getContext(), list, tempPieces, null);
            } catch (Exception exp) {
                Utility.reportException(exp);
                pieces = new ArrayList<>();
            }
        }
        int pCount = pieces.size();
        int xsize = 0;
        for (PuzzlePiece piece : pieces) {
            xsize += piece.getPieceCount();
        }
        setPieces(pieces, parent);
        return new int[]{pCount, xsize};
    }

    /**
     * Writes the file only when items exist and hasUnsavedChanges is true, and returns true only
     * then. If an adapter exists but holds no items, the saved file is deleted instead. Without an
     * adapter, nothing happens.
     */
    public boolean saveCurrentState() {
        if (getAllItemsCount() > 0 && hasUnsavedChanges()) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("itemCount", getAllItemsCount());
                // getAllPieces is serialised, so the file holds both the hidden and the visible
                // pieces.
                payload.put("pieceList", PieceJsonCodec.toJSONArray(pieceAdapter.getAllPieces()));
                payload.put("cWidth", 0);
                payload.put("cHeight", 0);

                String jsondata = payload.toString();
                if (jsondata != null && jsondata.length() > 0) {
                    Utility.writeTextFile(getStateHistoryFilePath(), jsondata);
                }
                return true;
            } catch (Exception exp) {
                Utility.reportException(exp);
                return false;
            }
        } else if (pieceAdapter != null && getAllItemsCount() == 0) {
            Utility.logDebug("PuzzlePieceInventory", "saveCurrentState -> deleteSavedState");
            deleteSavedState();
        }
        return false;
    }

    /**
     * With temporary true, the new edge setting stays in effect. With temporary false, it is used
     * for this one applyFilter pass and then the old value comes back. The hidden pieces stay as
     * that pass left them.
     */
    public void setEdgeFilter(boolean edgeOnly, boolean temporary) {
        logEvent(30, temporary ? "puzzle_inventory_filter_manual" : "puzzle_inventory_filter_box");
        boolean old = edgeOnlyFilter;
        edgeOnlyFilter = edgeOnly;
        applyFilter();
        if (!temporary) {
            edgeOnlyFilter = old;
        }
    }

    /**
     * Builds a new adapter each time and records the baseline count used by hasUnsavedChanges.
     * setAdapter runs directly on the main thread; from another thread it is posted through
     * parent. If parent is null, the adapter is kept and counted but not attached to the view.
     */
    public void setPieces(ArrayList<PuzzlePiece> pieces, Activity parent) {
        pieceAdapter = new PuzzlePieceInventoryAdapter(pieces, getContext(), dragContainer, pieceListener);
        itemCountAtInit = getAllItemsCount();
        this.setOnDragListener(this);
        if (isOnMainThread()) {
            setAdapter(pieceAdapter);
        } else if (parent != null) {
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    setAdapter(pieceAdapter);
                }
            });
        }
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Handles platform drag events. Drag events before the drop are accepted only when the local
     * state is a PuzzlePiece. ACTION_DROP inserts the piece at the drop position. On
     * ACTION_DRAG_ENDED, a false getResult means no view took the drop, so the piece goes to
     * dropListener or back into this list.
     */
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        int position = getDropPosition(v, event);
        PuzzlePiece piece = getDragPiece(event);
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_LOCATION:
                return event.getLocalState() instanceof PuzzlePiece;
            case DragEvent.ACTION_DROP:
                Utility.logInfo("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                pieceAdapter.insertPiece(position, piece, false, false);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                Utility.logInfo("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                if (!event.getResult()) {
                    if (dropListener != null) {
                        dropListener.onPieceDropped(position, piece, false, false);
                    } else {
                        pieceAdapter.insertPiece(position, piece, false, false);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A hit is looked up only for drag-started, location and drop events; a point at (0, 0) never
     * counts as a hit. Midpoint example: first visible 4 and last visible 9 give 13 / 2 + 1 = 7.
     */
    private int getDropPosition(View v, DragEvent event) {
        int position = -1;
        int action = event.getAction();
        if (action == DragEvent.ACTION_DRAG_STARTED || action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {
            View target = ((RecyclerView) v).findChildViewUnder(event.getX(), event.getY());
            if (null != target && (event.getX() + event.getY() > 0)) {
                position = ((RecyclerView) v).getChildAdapterPosition(target);
            }
        }
        if (position == -1) {
            PuzzlePiece piece = getDragPiece(event);
            if (piece != null && (piece.getInventoryPosition() > -1) && (piece.getInventoryPosition() < pieceAdapter.getItemCount() - 1)) {
                position = piece.getInventoryPosition();
            } else {
                // Fallback when no row was hit: the piece's own inventory position if it lies in 0
                // to getItemCount()-2, else one past the midpoint of the first and last visible positions.
                position = (mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.findLastVisibleItemPosition()) / 2 + 1;
            }
        }
        return position;
    }

    /**
     * Works like getDropPosition, but for DragContainer layers; only layers 1, 2 and 3 look up the
     * row under the point.
     */
    private int getDropIndex(DragContainer.DragInfo info) {
        int position = -1;
        int action = info.getLayer();
        if (action == 1 || action == 2 || action == 3) {
            View target = findChildViewUnder(info.getX(), info.getY());
            if (null != target && (info.getX() + info.getY() > 0)) {
                position = getChildAdapterPosition(target);
            }
        }
        if (position == -1) {
            PuzzlePiece piece = info.getPiece();
            if (piece != null && (piece.getInventoryPosition() > -1) && (piece.getInventoryPosition() < pieceAdapter.getItemCount() - 1)) {
                position = piece.getInventoryPosition();
            } else {
                position = (mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.findLastVisibleItemPosition()) / 2 + 1;
            }
        }
        return position;
    }

    /**
     * Drag-ended events always use the cached piece. Every other event with a non-null local state
     * refreshes the cache first.
     */
    private PuzzlePiece getDragPiece(DragEvent event) {
        PuzzlePiece piece = event.getAction() != DragEvent.ACTION_DRAG_ENDED ? (PuzzlePiece) event.getLocalState() : null;
        if (piece == null) {
            piece = lastDraggedPiece;
        } else {
            lastDraggedPiece = piece;
        }
        return piece;
    }


    /**
     * Static form of deleteSavedState, so a saved file can be removed without an instance; it
     * builds the path the same way.
     */
    public static void deleteSavedStateFor(Context context, String puzzleName, boolean rotating, String variantName) {
        String path = getStateFilePath(context, puzzleName, rotating, variantName);
        Utility.deleteRecursive(path);
    }

    public void deleteSavedState() {
        String path = getStateHistoryFilePath();
        Utility.deleteRecursive(path);
    }

    /**
     * True only when the file exists, is non-empty and stores an itemCount above 0. A missing
     * itemCount or bad JSON is reported and gives false.
     */
    public static boolean savedStateExists(Context context, String puzzleName, boolean rotating, String variantName) {
        String strUserInfo = "";
        String path = getStateFilePath(context, puzzleName, rotating, variantName);
        try {

            if ((new File(path)).exists()) {
                strUserInfo = Utility.readFileText(path);
                if (strUserInfo != null && strUserInfo.length() > 0) {
                    JSONObject json_data = new JSONObject(strUserInfo);
                    int itemCount = json_data.getInt("itemCount");
                    return itemCount > 0;
                }
            }
        } catch (Exception exp) {
            Utility.logDebug("PuzzlePieceInventory", "hasSavedState (static) -> " + strUserInfo);
            Utility.reportException(exp);
        }
        return false;
    }


    public boolean hasSavedState() {
        return savedStateExists(getContext(), puzzleName, rotating, variantName);
    }

    /**
     * A null argument clears the box constraint. The following applyFilter pass restores hidden
     * pieces that pass the edge filter alone.
     */
    public void setBoundingBoxInventoryFilter(Rect bounds) {
        if (bounds == null) {
            logEvent(25, "puzzle_inventory_filter_box");
        }
        boundingBox = bounds;
        applyFilter();
    }

    private void logEvent(long delay, String tag) {
        Analytics.getInstance(getContext()).logEvent(tag, delay);
    }

    /**
     * When no saved state exists, returns a skeleton with zero counts and an empty piece list. A
     * read or parse failure gives an object with no keys at all.
     */
    private JSONObject getSavedStateJSONObject() {
        JSONObject rootObj = new JSONObject();
        try {
            if (hasSavedState()) {
                String path = getStateHistoryFilePath();
                String strUserInfo = Utility.readFileText(path);
                rootObj = new JSONObject(strUserInfo);
            } else {
                rootObj.put("itemCount", 0);
                rootObj.put("pieceList", new JSONArray());
                rootObj.put("cWidth", 0);
                rootObj.put("cHeight", 0);
            }
        } catch (Exception e) {
            Utility.logDebug("PuzzlePieceInventory", "Error in getSavedStateJSONObject");
            rootObj = new JSONObject();
        }
        return rootObj;
    }

    /**
     * Keeps any other keys already in the file and replaces itemCount and pieceList with the given
     * array. It does not depend on the adapter, and a null list is ignored.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray list) {
        if (list != null) {
            try {
                JSONObject rootObj = getSavedStateJSONObject();
                rootObj.put("itemCount", list.length());
                rootObj.put("pieceList", list);

                String jsondata = rootObj.toString();
                if (jsondata != null && jsondata.length() > 0) {
                    Utility.writeTextFile(getStateHistoryFilePath(), jsondata);
                }

            } catch (Exception exp) {
                Utility.reportException(exp);
            }
        }
    }


    /**
     * screen[1], minus twice the top margin read from the theme, is the width budget for the
     * image; the theme dimension is the height budget. size[0] is used as the sample ratio, which
     * is then raised on low memory (1 becomes 8, 3 becomes 12) or mid memory (1 becomes 4, 3
     * becomes 6). Any failure is logged and leaves the background unchanged.
     */
    public void setInventoryBackgroundImage(String path) {
        try {
            int screen[] = Utility.getDisplaySizeRaw(getContext(), true);
            TypedArray attrs = getContext().getTheme().obtainStyledAttributes(StyleAttrs.puzzle_play);
            int topMargin;
            int heightDiff;
            try {
                topMargin = (int) attrs.getDimension(24, 0);
                heightDiff = (int) attrs.getDimension(27, 0);
            } finally {
                attrs.recycle();
            }
            int maxWidth = screen[1] - topMargin * 2;
            int maxHeight = heightDiff;
            int[] size = Utility.getImageDimensions(getContext(), path, maxHeight, maxWidth);
            int sampleRatio = size[0];
            if (Utility.isLowMemory()) {
                if (sampleRatio < 8) {
                    sampleRatio = Math.max(sampleRatio * 4, 8);
                }
            } else if (Utility.isMidMemory()) {
                if (sampleRatio < 4) {
                    sampleRatio = Math.max(sampleRatio * 2, 4);
                }
            }
            Bitmap bitmap = Utility.loadBitmapSampled(getContext(), path, sampleRatio, Bitmap.Config.ARGB_8888);
            Drawable draw = new BitmapDrawable(getResources(), bitmap);
            setBackground(draw);
        } catch (Exception exp) {
            Utility.logDebug("PuzzlePieceInventory", "setInventoryBackgroundImage -> " + exp.getMessage());
        }
    }

    /**
     * Returns the field even before it is attached to the view, and null after dispose.
     */
    @Override
    public PuzzlePieceInventoryAdapter getAdapter() {
        return pieceAdapter;
    }

    private String getStateHistoryFilePath() {
        return getStateFilePath(getContext(), puzzleName, rotating, variantName);
    }

    /**
     * "/" and "." become "_", so "a/b.c" with rotating and variant "v1" gives
     * <history>/a_b_c/rotating/v1/puzzleInventory.tmp. Names that differ only in these characters
     * share one file.
     */
    private static String getStateFilePath(Context context, String puzzleName, boolean rotating, String variantName) {
        return Utility.getHistoryPath(context) + "/" + puzzleName.replace("/", "_").replace(".", "_") + "/" + (rotating ? "rotating" : "noneRotating") + "/" + variantName.replace("/", "_").replace(".", "_") + "/puzzleInventory.tmp";
    }

    /**
     * The listener replaces the re-insert step when a drag ends unaccepted, in both onDrag and
     * onDrop.
     */
    public void setOnItemDragEndWithNoOwnerListener(PuzzlePieceInventory.PieceDropListener dropListener) {
        this.dropListener = dropListener;
    }

    public boolean hasBoundingBox() {
        return boundingBox != null;
    }

    public boolean isEdgeFilterOn() {
        return edgeOnlyFilter;
    }
}
