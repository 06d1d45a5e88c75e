/*
 * Checks and repairs saved puzzle state made of two JSON arrays of pieces, where each piece holds
 * a pipe-separated list of item ids plus a position, a lock flag and an angle. The constructor
 * indexes every puzzle piece's neighbour ids by piece id and parses both arrays into PieceGroup
 * objects. sanitize then runs a fixed sequence of group edits and re-checks the result with
 * needsSanityCheck. The repaired groups are read back through the getters and serialised with
 * PieceGroup.toJson. Both groups and the neighbour map are shared by all steps, and the groups
 * stay null unless isValid returns true.
 */
package app.puzzle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Utility;

public class PuzzleHistorySanityChecker {
    /**
     * Set only by the constructor; callers check it before sanitize or needsSanityCheck, since
     * both use the groups.
     */
    private boolean valid = false;
    /**
     * Keys are puzzle piece ids, and the key set is the full set of item ids that the two groups
     * together must contain exactly once.
     */
    private Map<Integer, ArrayList<Integer>> neighbours = new HashMap<Integer, ArrayList<Integer>>();
    private PieceGroup firstGroup, secondGroup;

    /**
     * Parsing happens only when there is at least one puzzle piece and at least one non-empty
     * group. Any parse error, such as a missing JSON key or a non-numeric id, is reported and
     * leaves the checker invalid.
     */
    public PuzzleHistorySanityChecker(ArrayList<PuzzlePiece> allPuzzlePieces, JSONArray group1, JSONArray group2) {
        try {
            if (allPuzzlePieces.size() > 0 && (group1.length() > 0 || group2.length() > 0)) {
                this.indexNeighbours(allPuzzlePieces);
                this.firstGroup = new PieceGroup(group1);
                this.secondGroup = new PieceGroup(group2);
                valid = true;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
            valid = false;
        }
    }

    /**
     * Returns false at the first neighbour-map id found in neither group.
     */
    private boolean allItemsPresent() {
        ArrayList<Integer> itemIds1 = this.firstGroup.getItemIds();
        ArrayList<Integer> itemIds2 = this.secondGroup.getItemIds();
        Set<Integer> puzzlePieceIds = this.neighbours.keySet();
        for (int id : puzzlePieceIds) {
            if (!itemIds1.contains(id) && !itemIds2.contains(id)) {
                Utility.logDebug("PuzzleHistorySanityChecker", "missing item id: " + id);
                return false;
            }
        }
        return true;
    }

    /**
     * A repeated piece id replaces the earlier entry, because put overwrites it.
     */
    private void indexNeighbours(ArrayList<PuzzlePiece> allPuzzlePieces) {
        for (PuzzlePiece piece : allPuzzlePieces) {
            Integer[] targetArray = new Integer[piece.getNeighbourIds().length];
            for (int i = 0; i < piece.getNeighbourIds().length; i++) {
                targetArray[i] = piece.getNeighbourIds()[i];
            }
            neighbours.put(Integer.valueOf(piece.getId()), new ArrayList<>(Arrays.asList(targetArray)));
        }
    }

    /**
     * Order matters here. Repeats inside and across pieces are cleared first so that counts are
     * exact. The first group then drops any id the second group holds, so the second group wins.
     * Pruning runs before missing ids are added, so pruned ids come back as single-item pieces in
     * the first group. First-group pieces are then moved to 0,0 and unlocked, and second-group
     * pieces are clamped to width by height and ordered locked first. Returns true only if the
     * final check passes; any exception yields false.
     */
    public boolean sanitize(int width, int height, boolean randomizeAngle) {
        boolean sanitized = false;
        try {
            this.firstGroup.dedupeIds();
            this.secondGroup.dedupeIds();
            this.firstGroup.removeDuplicatedItems();
            this.secondGroup.removeDuplicatedItems();
            this.firstGroup.removeItems(secondGroup.getItemIds());
            this.firstGroup.pruneNeighbours(this.neighbours);
            this.secondGroup.pruneNeighbours(this.neighbours);
            this.firstGroup.addMissingItems(this.secondGroup, this.neighbours, randomizeAngle);
            this.firstGroup.resetAll();
            this.secondGroup.fitToBounds(width, height);
            this.secondGroup.sortLockedFirst();
            sanitized = !needsSanityCheck();
        } catch (Exception ex) {
            sanitized = false;
            Utility.reportException(ex);
        }
        return sanitized;
    }

    /**
     * When the total item count equals the number of puzzle pieces and every piece id occurs
     * somewhere, each id must occur exactly once across both groups, so no id is repeated or
     * unknown. For example, with 4 pieces the groups [1,2] and [3,4] pass, while [1,2] and [2,3,4]
     * fail because 4 != 2 + 3.
     */
    public boolean needsSanityCheck() {
        int count1 = this.neighbours.keySet().size();
        int count2 = this.firstGroup.getItemIds().size();
        int count3 = this.secondGroup.getItemIds().size();
        if (count1 == count2 + count3) {
            if (!this.firstGroup.hasDuplicates() && !this.secondGroup.hasDuplicates()) {
                if (allItemsPresent()) {
                    return false;
                } else {
                    Utility.logDebug("PuzzleHistorySanityChecker", "sanity check needed, some items are missing!");
                    return true;
                }
            } else {
                Utility.logDebug("PuzzleHistorySanityChecker", "sanity check needed, list has duplicated items " + count1 + " !=" + count2 + " + " + count3);
                return true;
            }
        } {
            Utility.logDebug("PuzzleHistorySanityChecker", "sanity check needed, numbers don't match" + count1 + " !=" + count2 + " + " + count3);
            return true;
        }
    }

    public PieceGroup getSecondGroup() {
        return this.secondGroup;
    }

    public PieceGroup getFirstGroup() {
        return this.firstGroup;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * One saved piece: a cluster of item ids that share a position, a lock flag and an angle.
     */
    public class Piece {
        private ArrayList<Integer> itemIds;
        private boolean locked;
        private int left;
        private int top;
        private int angle;

        /**
         * The ids string is split on "|" and empty segments are skipped, so "3|7||9" gives [3, 7,
         * 9] and "" gives an empty list.
         */
        public Piece(JSONObject jsonObject) throws JSONException {
            this.locked = jsonObject.getBoolean("locked");
            this.left = jsonObject.getInt("left");
            this.top = jsonObject.getInt("top");
            this.angle = jsonObject.getInt("angle");
            this.itemIds = new ArrayList<>();
            String idsString = jsonObject.getString("ids");
            String[] itemIdsStringArray = idsString.split("\\|");
            for (int i = 0; i < itemIdsStringArray.length; i++) {
                String itemIdString = itemIdsStringArray[i];
                if (itemIdString != null && itemIdString.length() > 0) {
                    int itemId = Integer.valueOf(itemIdString);
                    this.itemIds.add(itemId);
                }
            }
        }

        /**
         * Builds an unlocked single-item piece at 0,0; with randomizeAngle the angle is one of 0,
         * 90, 180 or 270.
         */
        public Piece(int i, boolean randomizeAngle) {
            this.locked = false;
            this.left = 0;
            this.top = 0;
            this.angle = 0;
            if (randomizeAngle) {
                Random rand = new Random(System.nanoTime());
                int n = rand.nextInt(4);
                this.angle = n * 90;
            }
            this.itemIds = new ArrayList<>();
            this.itemIds.add(i);
        }

        /**
         * True when any value appears in both lists.
         */
        private boolean sharesItem(ArrayList<Integer> arr1, ArrayList<Integer> arr2) {
            for (Integer i1 : arr1) {
                for (Integer i2 : arr2) {
                    if (i1.intValue() == i2.intValue()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Locked pieces go to 0,0. For unlocked pieces, a non-positive coordinate is centred, and
         * a coordinate at or beyond the bound is also centred; a bound of -1 skips the upper
         * check. For example, with w = 800, left 0 becomes 400, left 900 becomes 400 and left 300
         * stays.
         */
        public void clampPosition(int w, int h) {
            if (this.locked) {
                this.left = 0;
                this.top = 0;
            } else {
                int left = this.left > 0 ? this.left : w / 2;
                int top = this.top > 0 ? this.top : h / 2;
                this.left = left;
                this.top = top;
                if (w != -1) {
                    this.left = this.left >= w ? w / 2 : this.left;
                }
                if (h != -1) {
                    this.top = this.top >= h ? h / 2 : this.top;
                }
            }
        }

        public void removeItem(int id) {
            // Boxing selects remove(Object), so the first occurrence of the value is removed
            // rather than the element at index id.
            this.itemIds.remove(new Integer(id));
        }

        /**
         * Keeps the first occurrence of each id in order, so [5, 5, 2] becomes [5, 2].
         */
        public void dedupe() {
            if (this.itemIds.size() > 0) {
                ArrayList<Integer> deduped = new ArrayList<>();
                for (int id : itemIds) {
                    if (!deduped.contains(id)) {
                        deduped.add(id);
                    }
                }
                if (this.itemIds.size() != deduped.size()) {
                    this.itemIds = deduped;
                }
            }
        }

        /**
         * An item stays only if at least one of its own neighbours is in the same piece, and ids
         * absent from the map are dropped too. Walking backwards keeps indexes valid as items are
         * removed, and checks of earlier indexes see the already shortened list.
         */
        public void removeIncorrectNeighbours(Map<Integer, ArrayList<Integer>> neighbours) {
            for (int i = this.itemIds.size() - 1; i >= 0; i--) {
                int id = itemIds.get(i);
                ArrayList<Integer> neighbouringitems = neighbours.get(id);
                if (neighbouringitems == null || !sharesItem(neighbouringitems, itemIds)) {
                    Utility.logDebug("PuzzleHistorySanityChecker", "IncorrectNeighbour: " + id);
                    removeItem(id);
                }
            }
        }

        public void reset() {
            this.left = 0;
            this.top = 0;
            this.locked = false;
        }

        /**
         * Writes the ids back in the same pipe-separated form that the JSON constructor reads.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            String itemIdString = "";
            for (int id : itemIds) {
                if (itemIdString.length() == 0) {
                    itemIdString = String.valueOf(id);
                } else {
                    itemIdString += "|" + String.valueOf(id);
                }
            }
            jsonObject.put("ids", itemIdString);
            jsonObject.put("locked", this.locked);
            jsonObject.put("left", this.left);
            jsonObject.put("top", this.top);
            jsonObject.put("angle", this.angle);
            return jsonObject;
        }
    }

    /**
     * Ordered list of saved pieces parsed from one JSON array; item ids are gathered across pieces
     * on demand rather than stored.
     */
    public class PieceGroup {
        ArrayList<Piece> pieces;

        public PieceGroup(JSONArray jsonArray) throws JSONException {
            this.pieces = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Piece piece = new Piece(jsonObject);
                this.pieces.add(piece);
            }
        }

        /**
         * Each repeated id is listed once, in order of first appearance.
         */
        private ArrayList<Integer> findDuplicatedIds() {
            ArrayList<Integer> duplicates = new ArrayList<>();
            ArrayList<Integer> itemIds = getItemIds();
            for (int id : itemIds) {
                int count = countOccurrences(id, itemIds);
                if (count == 0) {
                    Utility.logDebug("PuzzleHistorySanityChecker", "item has zeo occurrence");
                    continue;
                } else if (count == 1) {
                    continue;
                } else if (count > 1 && !duplicates.contains(id)) {
                    duplicates.add(id);
                }
            }
            return duplicates;
        }

        private int countOccurrences(int id, ArrayList<Integer> arr) {
            int count = 0;
            if (arr != null && arr.size() > 0) {
                for (int currentId : arr) {
                    if (currentId == id) {
                        count += 1;
                    }
                }
            }
            return count;
        }

        /**
         * Keeps the repeated id only in the piece with the most items, with ties going to the
         * later piece, and removes it from every other piece that holds it. The map only ever
         * holds the current keeper.
         */
        private void resolveDuplicate(int duplicatedItem) {
            Map<Integer, Piece> pieces = new HashMap();
            for (Piece piece : this.pieces) {
                if (piece.itemIds.contains(duplicatedItem)) {
                    Piece foundPiece = pieces.get(duplicatedItem);
                    if (foundPiece == null) {
                        pieces.put(duplicatedItem, piece);
                        continue;
                    }
                    if (piece.itemIds.size() >= foundPiece.itemIds.size()) {
                        pieces.put(duplicatedItem, piece);
                        foundPiece.removeItem(duplicatedItem);
                        Utility.logDebug("PuzzleHistorySanityChecker", "duplicatedItem: " + duplicatedItem);
                        continue;
                    }
                    piece.removeItem(duplicatedItem);
                    Utility.logDebug("PuzzleHistorySanityChecker", "duplicatedItem: " + duplicatedItem);
                }
            }
        }

        /**
         * Iterates backwards so that a removal does not skip the next piece.
         */
        private void removeEmptyPieces() {
            for (int i = this.pieces.size() - 1; i >= 0; i--) {
                Piece piece = this.pieces.get(i);
                if (piece.itemIds.size() == 0) {
                    this.pieces.remove(piece);
                }
            }
        }

        /**
         * Ids in the neighbour map that are missing from both groups become new single-item pieces
         * appended to this group.
         */
        public void addMissingItems(PieceGroup nextPieceGroup, Map<Integer, ArrayList<Integer>> neighbours, boolean randomizeAngle) {
            ArrayList<Integer> itemIds = getItemIds();
            ArrayList<Integer> nextItemIds = nextPieceGroup.getItemIds();
            Set<Integer> ids = neighbours.keySet();
            for (int id : ids) {
                if (!itemIds.contains(id) && !nextItemIds.contains(id)) {
                    Utility.logDebug("PuzzleHistorySanityChecker", "missingItem: " + id);
                    this.pieces.add(new Piece(id, randomizeAngle));
                }
            }
        }

        public void fitToBounds(int width, int height) {
            for (Piece piece : this.pieces) {
                piece.clampPosition(width, height);
            }
        }

        /**
         * Returns a fresh list, so edits to it do not change the pieces; it may contain repeats.
         */
        public ArrayList<Integer> getItemIds() {
            ArrayList<Integer> res = new ArrayList<>();
            for (Piece piece : this.pieces) {
                res.addAll(piece.itemIds);
            }
            return res;
        }

        public boolean hasDuplicates() {
            return findDuplicatedIds().size() > 0;
        }

        public void dedupeIds() {
            for (Piece piece : this.pieces) {
                piece.dedupe();
            }
        }

        /**
         * Pieces left empty after resolution are removed only when a repeat was found.
         */
        public void removeDuplicatedItems() {
            ArrayList<Integer> duplicatedItems = findDuplicatedIds();
            if (duplicatedItems.size() > 0) {
                for (int duplicatedItem : duplicatedItems) {
                    resolveDuplicate(duplicatedItem);
                }
                removeEmptyPieces();
            }
        }

        /**
         * Single-item pieces are skipped, because a lone item can have no neighbour inside its own
         * piece and would otherwise always be removed.
         */
        public void pruneNeighbours(Map<Integer, ArrayList<Integer>> neighbours) {
            for (Piece piece : this.pieces) {
                if (piece.itemIds.size() > 1) {
                    piece.removeIncorrectNeighbours(neighbours);
                }
            }
            removeEmptyPieces();
        }

        /**
         * Removes each given id from every piece, one occurrence per piece, and then drops pieces
         * left empty.
         */
        public void removeItems(ArrayList<Integer> itemIds) {
            if (itemIds.size() > 0 && this.pieces.size() > 0) {
                for (Piece piece : this.pieces) {
                    for (int id : itemIds) {
                        piece.removeItem(id);
                    }
                }
                removeEmptyPieces();
            }
        }

        public void resetAll() {
            for (Piece obj : this.pieces) {
                obj.reset();
            }
        }

        /**
         * Returns null when a piece fails to serialise.
         */
        public JSONArray toJson() {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray();
                for (Piece piece : this.pieces) {
                    JSONObject jsonObj = piece.toJson();
                    jsonArray.put(jsonObj);
                }
            } catch (Exception ex) {
                Utility.reportException(ex);
                jsonArray = null;
            }
            return jsonArray;
        }

        /**
         * Collections.sort is stable, so pieces keep their relative order within the locked and
         * unlocked sets.
         */
        public void sortLockedFirst() {
            Collections.sort(this.pieces, new Comparator<Piece>() {
                public int compare(Piece a, Piece b) {
                    if (a.locked && !b.locked) {
                        return -1;
                    } else if (!a.locked && b.locked) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }
}
