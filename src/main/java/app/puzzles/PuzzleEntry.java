package app.puzzles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Utility;

/**
 * One section of the catalog: a titled row of packs and puzzles. Its JSON is
 * {uuid, index, title, titleImage, titleVisibility, itemsWidthWeight, displayLimit, minUsage, items[]}.
 */
public class PuzzleEntry {
	private String uuid = "";
	private int index;
	private String title = "";
	private String titleImage = "";
	private boolean titleVisibility = true;
	private int itemsWidthWeight = 4;
	private int displayLimit = 0;
	private int minUsage = 0;
	private List<CatalogItem> items = new ArrayList<>();

	/** withItems: parse the items too (else the section is empty). Null on bad JSON. */
	public static PuzzleEntry create(JSONObject job, boolean withItems) {
		if (job == null) return null;
		try {
			PuzzleEntry entry = new PuzzleEntry();
			entry.uuid = job.optString("uuid", "");
			entry.index = job.optInt("index", 0);
			entry.title = job.optString("title", "");
			entry.titleImage = job.optString("titleImage", "");
			entry.titleVisibility = job.optBoolean("titleVisibility", true);
			entry.itemsWidthWeight = job.optInt("itemsWidthWeight", 4);
			entry.displayLimit = job.optInt("displayLimit", 0);
			entry.minUsage = job.optInt("minUsage", 0);
			JSONArray jItems = job.optJSONArray("items");
			if (withItems && jItems != null) {
				for (int i = 0; i < jItems.length(); i++) {
					CatalogItem item = CatalogItem.fromJson(jItems.getJSONObject(i));
					if (item != null) entry.items.add(item);
				}
			}
			return entry;
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return null;
	}

	public static PuzzleEntry fromJson(JSONObject job) {
		return create(job, true);
	}

	/** withItems: write the items; forDisk: the items' short form (CatalogItem.toJson). */
	public JSONObject toJson(boolean withItems, boolean forDisk) {
		try {
			JSONObject job = new JSONObject();
			job.put("uuid", uuid);
			job.put("index", index);
			job.put("title", title);
			job.put("titleImage", titleImage);
			job.put("titleVisibility", titleVisibility);
			job.put("itemsWidthWeight", itemsWidthWeight);
			job.put("displayLimit", displayLimit);
			if (minUsage > 0) job.put("minUsage", minUsage);
			JSONArray jItems = new JSONArray();
			if (withItems) {
				for (CatalogItem item : items) {
					JSONObject jItem = item.toJson(forDisk);
					if (jItem != null) jItems.put(jItem);
				}
			}
			job.put("items", jItems);
			return job;
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return null;
	}

	/** A section can ask for a number of app starts before it shows (minUsage). */
	public boolean isAvailableAt(int usageCount) {
		return usageCount >= minUsage;
	}

	/** Gives packs their free and mystery slots and keeps at most displayLimit items. */
	public void prepare() {
		for (CatalogItem item : items) item.applySubscriptionTiers();
		applyLimit();
	}

	public void finishLoading() {
		sortDefault();
	}

	private void applyLimit() {
		if (displayLimit > 0) {
			while (items.size() > displayLimit) items.remove(items.size() - 1);
		}
	}

	/**
	 * Puts the item at the position, or replaces the item with its uuid. False when the same item
	 * with the same content is already there.
	 */
	public boolean mergeItem(int position, CatalogItem item) {
		if (item == null) return false;
		int at = items.indexOf(item);
		if (at >= 0) {
			if (items.get(at).hasSameContent(item)) return false;
			items.set(at, item);
		} else {
			items.add(Math.max(0, Math.min(position, items.size())), item);
			applyLimit();
		}
		return true;
	}

	/** Completed (locked) items go last; otherwise the order stays. */
	public void sortCompletedLast() {
		Collections.sort(items, new Comparator<CatalogItem>() {
			public int compare(CatalogItem a, CatalogItem b) {
				return Boolean.compare(a.isLocked(), b.isLocked());
			}
		});
	}

	/** By item index; equal indices keep their order. */
	public void sortDefault() {
		Collections.sort(items, new Comparator<CatalogItem>() {
			public int compare(CatalogItem a, CatalogItem b) {
				return Integer.compare(a.getIndex(), b.getIndex());
			}
		});
	}

	public int getIndex() { return index; }

	public String getUuid() { return uuid; }

	public String getId() { return uuid; }

	public String getTitle() { return title; }

	public String getIconName() { return titleImage; }

	public boolean isTitleVisible() { return titleVisibility; }

	/** Cells per row on the home list. */
	public int getRowItemCount() { return itemsWidthWeight; }

	public long getStableId() { return uuid.hashCode(); }

	public List<CatalogItem> getItems() { return items; }

	public void setItems(List<CatalogItem> items) {
		this.items = items != null ? items : new ArrayList<CatalogItem>();
	}
}
