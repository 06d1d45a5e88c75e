/*
 * Keeps a named list of CatalogItem puzzles in memory, loaded from an encrypted file under the
 * list data path. The constructor loads at once. add, remove and clear change only memory until
 * save writes the whole list back as an object with an "items" array. That file is encrypted with
 * the same name that forms its file name.
 */
package app.puzzles;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Utility;

public class PuzzleStore {
	private static final String FILE_EXT = ".data";

	private Context context;
	private ArrayList<CatalogItem> puzzles;
	private String filePath = "";
	/**
	 * The list name serves both as the base of the file name and as the encryption key, so
	 * renaming a list loses access to its old file.
	 */
	private String cacheKey = "";

	public PuzzleStore(Context context, String myListFileName) {
		this.context = context;
		this.cacheKey = myListFileName;
		this.filePath = Utility.getListDataPath(context) + "/" + myListFileName + FILE_EXT;
		load();
	}

	private JSONArray itemsToJsonArray() {
		JSONArray rc = new JSONArray();

		for (int i=0; i<puzzles.size(); ++i) {
			JSONObject jItem = puzzles.get(i).toJson(false);
			if (jItem!=null) rc.put(jItem);
		}

		return rc;
	}

	/**
	 * Starts from an empty list each time. A file that decrypts to nothing is deleted. An item
	 * with sub-items gets a 1-based index equal to its position; for example, the third item
	 * loaded, with two before it, gets index 3.
	 */
	private void load() {
		puzzles = new ArrayList<>();
		try {
			if (Utility.assetExists(context, filePath)) {
				String jsonText = Utility.readAssetText(context, filePath);
				if (jsonText!=null && jsonText.length()>0) {

					// the list file is encrypted with its own name
					String text = Utility.decryptAes(cacheKey, jsonText);

					if(text != null && text.length() > 0) {
						JSONArray jSections = new JSONObject(text).getJSONArray("items");
						if (jSections != null) {
							for (int i = 0; i < jSections.length(); ++i) {
								CatalogItem item = CatalogItem.fromJson(jSections.getJSONObject(i));
								if (item != null) {
									if(item.getSubItemCount() > 0) {
										item.setIndex(puzzles.size() + 1);
									}
									puzzles.add(item);
								}
							}
						}
					} else {
						Utility.deleteRecursive(filePath);
					}
				}
			}
		} catch (Exception e) { Utility.reportException(e); }
	}

	/**
	 * New items go to the front; with removeAllInstances, earlier items with the same uuid are
	 * removed first, so the list holds no duplicate.
	 */
	public void addPuzzle(CatalogItem item, boolean removeAllInstances) {
		if (removeAllInstances) { removePuzzlesByName(item.getUuid(), true); }
		puzzles.add(0, item);
	}
	public JSONObject toJson() throws JSONException {
		JSONObject rc = new JSONObject();
		rc.put("items", itemsToJsonArray());
		return rc;
	}
	/**
	 * Case-insensitive on uuid; returns an empty list when nothing matches.
	 */
	public List<CatalogItem> findPuzzles(String uuid, boolean findAll) {
		List<CatalogItem> result = new ArrayList<>();
		for (int i=0; i<puzzles.size(); ++i) {
			if (puzzles.get(i).getUuid().equalsIgnoreCase(uuid)) {
				result.add(puzzles.get(i));
				if (!findAll) { break; }
			}
		}
		return result;
	}

	/**
	 * Searches one level of sub-items. Without findAll the break only leaves the current parent,
	 * so one match per parent can still be returned.
	 */
	public List<CatalogItem> findNestedPuzzles(String uuid, boolean findAll) {
		List<CatalogItem> result = new ArrayList<>();
		for (CatalogItem puzzle : puzzles) {
			if(puzzle.getSubItems() != null) {
				for (CatalogItem subPuzzle : puzzle.getSubItems()) {
					if (subPuzzle.getUuid().equalsIgnoreCase(uuid)) {
						result.add(subPuzzle);
						if (!findAll) {
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * An item is removed only when uuid, game cut and rotation flag all match.
	 */
	public boolean removePuzzles(String uuid, String cutName, boolean isGameRotation, boolean removeAllInstances) {
		boolean rc = false;
		for (Iterator<CatalogItem> iter = puzzles.iterator(); iter.hasNext(); ) {
			CatalogItem puzzle = iter.next();
			if (puzzle.getUuid().equalsIgnoreCase(uuid)
					&& puzzle.getGameCut().equalsIgnoreCase(cutName) && puzzle.isGameRotation()==isGameRotation) {
				iter.remove();
				rc = true;
				if (!removeAllInstances) { break; }
			}
		}
		return rc;
	}

	public boolean removePuzzlesByName(String uuid, boolean removeAllInstances) {
		boolean rc = false;

		for (Iterator<CatalogItem> iter = puzzles.iterator(); iter.hasNext(); ) {
			CatalogItem puzzle = iter.next();
			if (puzzle.getUuid().equalsIgnoreCase(uuid)) {
				iter.remove();
				rc = true;
				if (!removeAllInstances) { break; }
			}
		}
		return rc;
	}

	/**
	 * Returns false when serialising or writing throws; the in-memory list is unchanged either
	 * way.
	 */
	public boolean save() {
		boolean rc = false;
		try {
			JSONObject o = toJson();
			if (o!=null) {
				String j = o.toString();
				Utility.writeTextFile(filePath, Utility.encryptData(cacheKey, j));
				rc = true;
			}
		} catch (Exception e) { Utility.reportException(e); }
		return rc;
	}

	public ArrayList<CatalogItem> getPuzzles() {
		return puzzles;
	}

	public void clear() { puzzles.clear(); }
}
