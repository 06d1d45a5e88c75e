package app.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * One puzzle piece, or a group of pieces that were joined. A single piece knows its home rect in
 * board coordinates, its neighbours in the solved picture and its bitmap. A group holds its
 * single pieces and a bitmap composed from theirs. The shown bitmap is the base one turned by the
 * angle (0, 90, 180 or 270, clockwise); the position is the top-left corner of the shown bitmap
 * on the board.
 */
public class PuzzlePiece {
    private final String id;
    private final int[] neighbourIds;
    private final boolean edgePiece;
    private final Rect bounds;
    private final ArrayList<PuzzlePiece> members;
    private Bitmap baseBitmap;
    private Bitmap bitmap;
    private int angle = 0;
    private boolean locked = false;
    private int positionX = 0;
    private int positionY = 0;
    private int listPosition = -1;
    private int dropX = -1;
    private int dropY = -1;
    private int layer = 0;

    public PuzzlePiece(int id, Rect bounds, int[] neighbourIds, boolean edgePiece, Bitmap bitmap) {
        this.id = String.valueOf(id);
        this.bounds = new Rect(bounds);
        this.neighbourIds = neighbourIds;
        this.edgePiece = edgePiece;
        this.baseBitmap = bitmap;
        this.bitmap = bitmap;
        this.members = new ArrayList<>();
        this.members.add(this);
    }

    /**
     * A group of the given single pieces, shown at the given angle. Ids are kept in ascending
     * order, so the same pieces always give the same id ("3|7|12").
     */
    public PuzzlePiece(ArrayList<PuzzlePiece> singles, int angle) {
        members = new ArrayList<>(singles);
        Collections.sort(members, new Comparator<PuzzlePiece>() {
            public int compare(PuzzlePiece a, PuzzlePiece b) {
                return Integer.compare(a.getIntId(), b.getIntId());
            }
        });
        StringBuilder idBuilder = new StringBuilder();
        bounds = new Rect(members.get(0).bounds);
        boolean edge = false;
        ArrayList<Integer> ids = new ArrayList<>();
        for (PuzzlePiece member : members) {
            idBuilder.append(idBuilder.length() > 0 ? "|" : "").append(member.id);
            bounds.union(member.bounds);
            edge |= member.edgePiece;
            ids.add(member.getIntId());
        }
        id = idBuilder.toString();
        edgePiece = edge;
        ArrayList<Integer> outside = new ArrayList<>();
        for (PuzzlePiece member : members) {
            for (int n : member.neighbourIds) {
                if (!ids.contains(n) && !outside.contains(n)) {
                    outside.add(n);
                }
            }
        }
        neighbourIds = new int[outside.size()];
        for (int i = 0; i < outside.size(); i++) {
            neighbourIds[i] = outside.get(i);
        }
        baseBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(baseBitmap);
        for (PuzzlePiece member : members) {
            if (member.baseBitmap != null && !member.baseBitmap.isRecycled()) {
                canvas.drawBitmap(member.baseBitmap, member.bounds.left - bounds.left, member.bounds.top - bounds.top, null);
            }
        }
        bitmap = baseBitmap;
        setAngle(angle);
    }

    public String getId() {
        return id;
    }

    /**
     * The number of a single piece; for a group, that of its first piece.
     */
    public int getIntId() {
        return Integer.parseInt(members.get(0) == this ? id : members.get(0).id);
    }

    public ArrayList<PuzzlePiece> getMembers() {
        return members;
    }

    public int[] getNeighbourIds() {
        return neighbourIds;
    }

    public boolean isEdgePiece() {
        return edgePiece;
    }

    /**
     * Home rect on the board (the solved place, at angle 0).
     */
    public Rect getBounds() {
        return bounds;
    }

    public int getPieceCount() {
        return members.size();
    }

    public int getQuantity() {
        return getPieceCount();
    }

    /**
     * True when this item holds every piece of the other one: the same piece, or a group that took
     * it in.
     */
    public boolean isSameAs(PuzzlePiece other) {
        if (other == null) {
            return false;
        }
        if (other == this || id.equals(other.id)) {
            return true;
        }
        for (PuzzlePiece member : other.members) {
            boolean found = false;
            for (PuzzlePiece own : members) {
                if (own.id.equals(member.id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a piece of this item is a neighbour of a piece of the other.
     */
    public boolean isNeighbourOf(PuzzlePiece other) {
        for (PuzzlePiece member : other.members) {
            int memberId = member.getIntId();
            for (int n : neighbourIds) {
                if (n == memberId) {
                    return true;
                }
            }
        }
        return false;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void recycle() {
        if (bitmap != null && bitmap != baseBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
        }
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Turns the shown bitmap about its centre, so the centre stays where it is.
     */
    public void setAngle(int newAngle) {
        newAngle = ((newAngle % 360) + 360) % 360;
        int centerX = positionX + getCenterX();
        int centerY = positionY + getCenterY();
        if (bitmap != null && bitmap != baseBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        angle = newAngle;
        if (angle == 0 || baseBitmap == null) {
            bitmap = baseBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            bitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), matrix, true);
        }
        setPosition(centerX - getCenterX(), centerY - getCenterY());
    }

    public void rotate() {
        setAngle(angle + 90);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setListPosition(int position) {
        listPosition = position;
    }

    public int getInventoryPosition() {
        return listPosition;
    }

    /**
     * A new drag starts without a drop point; the drag container sets it while it draws.
     */
    public void prepareForDrag() {
        dropX = -1;
        dropY = -1;
    }

    public int getPieceWidth() {
        return bitmap != null ? bitmap.getWidth() : (angle % 180 == 0 ? bounds.width() : bounds.height());
    }

    public int getPieceHeight() {
        return bitmap != null ? bitmap.getHeight() : (angle % 180 == 0 ? bounds.height() : bounds.width());
    }

    public int getCenterX() {
        return getPieceWidth() / 2;
    }

    public int getCenterY() {
        return getPieceHeight() / 2;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    public int getLayer() {
        return layer;
    }

    public void draw(Canvas canvas, int x, int y) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    public void setDropX(int x) {
        dropX = x;
    }

    public void setDropY(int y) {
        dropY = y;
    }

    public int getDropX() {
        return dropX;
    }

    public int getDropY() {
        return dropY;
    }

    /**
     * Where the home centre of the given piece lies on the board when this item's frame is used:
     * the offset from this item's home centre, turned by the angle, added to its centre on the
     * board.
     */
    public float[] mapHomeCenter(PuzzlePiece other) {
        float dx = other.bounds.exactCenterX() - bounds.exactCenterX();
        float dy = other.bounds.exactCenterY() - bounds.exactCenterY();
        float[] turned = turn(dx, dy, angle);
        return new float[]{positionX + getPieceWidth() / 2f + turned[0], positionY + getPieceHeight() / 2f + turned[1]};
    }

    static float[] turn(float x, float y, int angle) {
        switch (angle) {
            case 90:
                return new float[]{-y, x};
            case 180:
                return new float[]{-x, -y};
            case 270:
                return new float[]{y, -x};
            default:
                return new float[]{x, y};
        }
    }

    @Override
    public String toString() {
        return "PuzzlePiece{" + id + " " + Arrays.toString(new int[]{positionX, positionY, angle}) + (locked ? " locked" : "") + "}";
    }
}
