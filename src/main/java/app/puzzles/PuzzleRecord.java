package app.puzzles;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Utility;

/**
 * One completed puzzle in the player's history: the puzzle, its cut, awards, pieces, rotation,
 * the play time in seconds and the completion time in ms.
 */
public class PuzzleRecord {
	private long id;
	private String puzzleId;
	private String metaDataPath;
	private int coins;
	private int stars;
	private int pieces;
	private boolean rotation;
	private long duration;
	private long timestamp;

	public PuzzleRecord(long id, String puzzleId, String metaDataPath, int coins, int stars, int pieces, boolean rotation, long duration, long timestamp) {
		this.id = id;
		this.puzzleId = puzzleId == null ? "" : puzzleId;
		this.metaDataPath = metaDataPath == null ? "" : metaDataPath;
		this.coins = coins;
		this.stars = stars;
		this.pieces = pieces;
		this.rotation = rotation;
		this.duration = duration;
		this.timestamp = timestamp;
	}

	public static PuzzleRecord fromJson(JSONObject job) {
		if (job == null) return null;
		return new PuzzleRecord(job.optLong("id"), job.optString("puzzleId", ""), job.optString("metaDataPath", ""), job.optInt("coins"), job.optInt("stars"),
				job.optInt("pieces"), job.optBoolean("rotation"), job.optLong("duration"), job.optLong("timestamp"));
	}

	public JSONObject toJson() throws JSONException {
		JSONObject job = new JSONObject();
		job.put("id", id);
		job.put("puzzleId", puzzleId);
		job.put("metaDataPath", metaDataPath);
		job.put("coins", coins);
		job.put("stars", stars);
		job.put("pieces", pieces);
		job.put("rotation", rotation);
		job.put("duration", duration);
		job.put("timestamp", timestamp);
		return job;
	}

	public long getId() { return id; }

	public String getPuzzleId() { return puzzleId; }

	public long getTimestamp() { return timestamp; }

	public long getDate() { return timestamp; }

	public int getCoins() { return coins; }

	public int getStars() { return stars; }

	/** Play time in seconds. */
	public long getDuration() { return duration; }

	public int getPieceCount() { return pieces; }

	/** The cut name the puzzle was played with, e.g. "7x5". */

	public boolean isRotating() { return rotation; }

	public boolean isRotationEnabled() { return rotation; }

	/**
	 * The bundled asset image of the puzzle, if the catalog has one, else "".
	 */
	public String getAssetPath(Context context) {
		CatalogItem item = PlayerProfile.isProfileLoaded() ? PlayerProfile.getInstance().findItem(puzzleId) : null;
		if (item != null && item.getAssetImage() != null && item.getAssetImage().length() > 0 && Utility.assetExists(context, item.getAssetImage())) {
			return item.getAssetImage();
		}
		return "";
	}

	/**
	 * Thumbnail to show: the bundled asset, a downloaded image, or the CDN thumbnail URL.
	 */
	public String getImagePath(Context context) {
		CatalogItem item = CatalogItem.fromAsset(this, context);
		if (item == null) return "";
		String local = item.resolveLocalPath(context, true);
		return local.length() > 0 ? local : item.resolveThumbnailUrl();
	}
}
