package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.puzzle.PuzzlePiece;

/**
 * Cuts a puzzle image into pieces from a cut file (assets/metaData/*.json), and turns board or
 * inventory items into the saved "pieceList" JSON and back.
 * <p>
 * Cut files: {"cols":7,"rows":5} is a grid. {"rows":[18,17,...],"wave":0.18} is a figural cut:
 * one entry per row giving its number of pieces, with every edge bent by a sine wave of that
 * amplitude (in piece sizes). {"rings":[1,8,13,...],"twist":0.8} is a spiral cut: rings of the
 * frame's shape around the centre, each cut into the given number of pieces by arms that turn by
 * twist radians from the centre to the frame. Each pixel of the frame is given
 * to one piece; pieces touching each other are neighbours, pieces touching the frame are edges.
 */
public class PieceJsonCodec {

    public static ArrayList<PuzzlePiece> loadPieces(Context context, String cutPath, String imagePath, Rect outer, Rect inner, boolean shuffle, boolean randomRotation) {
        try {
            return cutPieces(context, cutPath, imagePath, inner, shuffle, randomRotation);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("cannot cut " + cutPath, ex);
        }
    }

    private static ArrayList<PuzzlePiece> cutPieces(Context context, String cutPath, String imagePath, Rect inner, boolean shuffle, boolean randomRotation) throws Exception {
        JSONObject cut = new JSONObject(readAsset(context, cutPath));
        int width = inner.width();
        int height = inner.height();
        int[] labels = new int[width * height];
        int count = labelPixels(cut, width, height, labels);

        int[] image = new int[width * height];
        Bitmap picture = loadImage(context, imagePath, width, height);
        picture.getPixels(image, 0, width, 0, 0, width, height);
        picture.recycle();

        int[] minX = new int[count], minY = new int[count], maxX = new int[count], maxY = new int[count];
        boolean[] edge = new boolean[count];
        ArrayList<TreeSet<Integer>> neighbours = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            minX[i] = Integer.MAX_VALUE;
            minY[i] = Integer.MAX_VALUE;
            maxX[i] = -1;
            maxY[i] = -1;
            neighbours.add(new TreeSet<Integer>());
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int label = labels[y * width + x];
                minX[label] = Math.min(minX[label], x);
                minY[label] = Math.min(minY[label], y);
                maxX[label] = Math.max(maxX[label], x);
                maxY[label] = Math.max(maxY[label], y);
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    edge[label] = true;
                }
                if (x + 1 < width && labels[y * width + x + 1] != label) {
                    neighbours.get(label).add(labels[y * width + x + 1]);
                    neighbours.get(labels[y * width + x + 1]).add(label);
                }
                if (y + 1 < height && labels[(y + 1) * width + x] != label) {
                    neighbours.get(label).add(labels[(y + 1) * width + x]);
                    neighbours.get(labels[(y + 1) * width + x]).add(label);
                }
            }
        }

        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        Random random = new Random(System.nanoTime());
        for (int i = 0; i < count; i++) {
            int w = maxX[i] - minX[i] + 1;
            int h = maxY[i] - minY[i] + 1;
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int px = minX[i] + x, py = minY[i] + y, index = py * width + px;
                    if (labels[index] == i) {
                        int color = image[index] | 0xFF000000;
                        // Pixels on the piece's outline are darkened so pieces stand apart.
                        boolean outline = (px > 0 && labels[index - 1] != i) || (px < width - 1 && labels[index + 1] != i)
                                || (py > 0 && labels[index - width] != i) || (py < height - 1 && labels[index + width] != i);
                        if (outline) {
                            color = 0xFF000000 | ((((color >> 16) & 0xFF) * 3 / 5) << 16) | ((((color >> 8) & 0xFF) * 3 / 5) << 8) | ((color & 0xFF) * 3 / 5);
                        }
                        pixels[y * w + x] = color;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            int[] ids = new int[neighbours.get(i).size()];
            int k = 0;
            for (int n : neighbours.get(i)) {
                ids[k++] = n;
            }
            Rect home = new Rect(inner.left + minX[i], inner.top + minY[i], inner.left + maxX[i] + 1, inner.top + maxY[i] + 1);
            PuzzlePiece piece = new PuzzlePiece(i, home, ids, edge[i], bitmap);
            if (randomRotation) {
                piece.setAngle(random.nextInt(4) * 90);
            }
            pieces.add(piece);
        }
        if (shuffle) {
            Collections.shuffle(pieces, random);
        }
        return pieces;
    }

    /**
     * Gives every pixel of a width x height frame the number of its piece, and returns the number
     * of pieces. Numbers that got no pixel are left out, so the numbers stay 0..count-1.
     */
    static int labelPixels(JSONObject cut, int width, int height, int[] labels) throws Exception {
        int total;
        if (cut.has("rings")) {
            JSONArray rings = cut.getJSONArray("rings");
            double twist = cut.optDouble("twist", 0);
            int[] first = new int[rings.length()];
            total = 0;
            for (int r = 0; r < rings.length(); r++) {
                first[r] = total;
                total += rings.getInt(r);
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double u = (x + 0.5 - width / 2.0) / (width / 2.0);
                    double v = (y + 0.5 - height / 2.0) / (height / 2.0);
                    double radius = Math.max(Math.abs(u), Math.abs(v));
                    int ring = Math.min(rings.length() - 1, (int) (radius * rings.length()));
                    double turn = (Math.atan2(v, u) + twist * radius) / (2 * Math.PI);
                    turn -= Math.floor(turn);
                    int segments = rings.getInt(ring);
                    labels[y * width + x] = first[ring] + Math.min(segments - 1, (int) (turn * segments));
                }
            }
        } else if (cut.optJSONArray("rows") != null) {
            JSONArray rows = cut.getJSONArray("rows");
            double wave = cut.optDouble("wave", 0);
            int[] first = new int[rows.length()];
            total = 0;
            for (int r = 0; r < rows.length(); r++) {
                first[r] = total;
                total += rows.getInt(r);
            }
            int columns = rows.getInt(0);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double fx = (x + 0.5) / width, fy = (y + 0.5) / height;
                    int row = clamp((int) Math.floor(fy * rows.length() + wave * Math.sin(2 * Math.PI * fx * columns)), rows.length());
                    int inRow = rows.getInt(row);
                    int column = clamp((int) Math.floor(fx * inRow + wave * Math.sin(2 * Math.PI * fy * rows.length())), inRow);
                    labels[y * width + x] = first[row] + column;
                }
            }
        } else {
            int columns = cut.getInt("cols");
            int rowCount = cut.getInt("rows");
            total = columns * rowCount;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    labels[y * width + x] = Math.min(columns - 1, x * columns / width) + columns * Math.min(rowCount - 1, y * rowCount / height);
                }
            }
        }
        int[] renumber = new int[total];
        for (int label : labels) {
            renumber[label] = 1;
        }
        int count = 0;
        for (int i = 0; i < total; i++) {
            renumber[i] = renumber[i] > 0 ? count++ : -1;
        }
        if (count != total) {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = renumber[labels[i]];
            }
        }
        return count;
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    private static String readAsset(Context context, String path) throws Exception {
        InputStream in = context.getAssets().open(path.startsWith("assets/") ? path.substring(7) : path);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The puzzle image, sampled down near the frame size and then scaled to fill it exactly.
     */
    static Bitmap loadImage(Context context, String imagePath, int width, int height) {
        int[] size = Utility.getImageDimensions(context, imagePath, width, height);
        Bitmap sampled = Utility.loadBitmapSampled(context, imagePath, Math.max(1, size[0]), Bitmap.Config.ARGB_8888);
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /**
     * Builds items from a saved pieceList. Each entry's "ids" are looked up in all and joined into
     * one item, which then takes the entry's angle, locked flag and left/top. A locked item goes
     * to its home place. With an area given, unlocked items are kept inside it. Ids that are not
     * known are skipped, and an entry left with none is dropped.
     */
    public static ArrayList<PuzzlePiece> fromJSONArray(Context context, JSONArray pieceList, ArrayList<PuzzlePiece> all, Rect area) throws Exception {
        Map<String, PuzzlePiece> byId = new HashMap<>();
        for (PuzzlePiece piece : all) {
            byId.put(piece.getId(), piece);
        }
        ArrayList<PuzzlePiece> items = new ArrayList<>();
        for (int i = 0; i < pieceList.length(); i++) {
            JSONObject entry = pieceList.getJSONObject(i);
            ArrayList<PuzzlePiece> singles = new ArrayList<>();
            for (String id : entry.getString("ids").split("\\|")) {
                PuzzlePiece piece = byId.get(id.trim());
                if (piece != null && !singles.contains(piece)) {
                    singles.add(piece);
                }
            }
            if (singles.isEmpty()) {
                continue;
            }
            boolean locked = entry.optBoolean("locked", false);
            int angle = locked ? 0 : entry.optInt("angle", 0);
            PuzzlePiece item;
            if (singles.size() == 1) {
                item = singles.get(0);
                item.setAngle(angle);
            } else {
                item = new PuzzlePiece(singles, angle);
            }
            item.setLocked(locked);
            if (locked) {
                item.setPosition(item.getBounds().left, item.getBounds().top);
            } else {
                int left = entry.optInt("left", 0);
                int top = entry.optInt("top", 0);
                if (area != null) {
                    left = Math.max(area.left, Math.min(left, area.right - item.getPieceWidth()));
                    top = Math.max(area.top, Math.min(top, area.bottom - item.getPieceHeight()));
                }
                item.setPosition(left, top);
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Writes ids, locked, left, top and angle for every item; the sanity checker needs all five.
     */
    public static JSONArray toJSONArray(ArrayList<PuzzlePiece> items) throws Exception {
        JSONArray list = new JSONArray();
        if (items != null) {
            for (PuzzlePiece item : new ArrayList<>(items)) {
                JSONObject entry = new JSONObject();
                entry.put("ids", item.getId());
                entry.put("locked", item.isLocked());
                entry.put("left", item.getPositionX());
                entry.put("top", item.getPositionY());
                entry.put("angle", item.getAngle());
                list.put(entry);
            }
        }
        return list;
    }
}
