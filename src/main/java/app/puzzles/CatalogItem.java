/*
 * Holds one catalog entry (a single puzzle or a bundle with nested sub items) and moves it between
 * JSON, a local file or an asset-backed record. Static factories build instances through fromJson
 * or the private constructor, and toJson writes them back, leaving out fields that still hold
 * their defaults. Ownership, subscription and pack lookups query PlayerProfile and cache the
 * answer in tri-state ints until a refresh flag or resetState clears them. Image lookups resolve
 * bundled assets, downloaded files and CDN URLs in a fixed order, caching each result in a path
 * field where an empty string means "not yet found".
 */
package app.puzzles;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdManager;
import app.util.AppPreferences;
import app.util.Utility;
import app.api.CdnConfig;
import puzzles.PackStats;

public class CatalogItem {
	/**
	 * These defaults chain into one another, so every one of the five is false; fromJson, toJson
	 * and the reset branches all compare against them.
	 */
	private static final Boolean DEFAULT_DELETABLE = false;
	private static final Boolean DEFAULT_IS_MYSTERY = DEFAULT_DELETABLE;
	private static final Boolean DEFAULT_PLAY_VIDEO = DEFAULT_IS_MYSTERY;
	private static final Boolean DEFAULT_SHOW_PROMOTION = DEFAULT_PLAY_VIDEO;
	private static final Boolean DEFAULT_LIMIT_HISTORY = DEFAULT_SHOW_PROMOTION;

	private boolean locked = false;
	/**
	 * Cached value of the "appUsageCounter" preference; -1 means it has not been read yet, so
	 * shouldShowUpsell reads it once per instance.
	 */
	private int cachedUsageCount = -1;
	/**
	 * Set at the end of applySubscriptionTiers even when that method fails, so the tier layout is
	 * attempted at most once per instance.
	 */
	private boolean layoutApplied = false;
	private String uuid;
	private String name;
	private boolean nameVisibility;
	private boolean visible;
	private boolean gamePaused;
	private boolean gameRotation;
	private int gameProgress;
	private String gameCut;
	private boolean hidePrice;
	private String recommendedCut;
	private String thumbnailUrl;
	private int animateThumbnail;
	private String artist;
	private String description;
	private String keyWords;
	private int price;
	private boolean enabled = true;
	private String callToAction;
	private String imageUrl;
	private String assetImage;
	private String dataTag;
	private String badge;
	private boolean deletable;
	private long serverTimestamp;
	private List<CatalogItem> subItems;
	private int index;
	/**
	 * Cached path fields use "" as "unresolved": a lookup that found nothing is retried on every
	 * later call instead of being remembered as a miss.
	 */
	private String cachedLocalPath;
	private String cachedAssetPath;
	private String cachedThumbnailPath;
	private String cachedImagePath;
	private PackStats cachedPack = null;
	private List<PackStats> cachedPacks = null;
	/**
	 * 0 = not yet asked, 1 = not every sub item owned, 2 = every sub item owned; see
	 * areSubItemsOwned.
	 */
	private int subItemsState = 0;
	private boolean owned = false;
	/**
	 * Tri-state caches for profile queries: -1 = unknown, 0 = no, 1 = yes. They stay -1 while the
	 * profile is not loaded.
	 */
	private int ownershipState = -1;
	private int subscriptionState = -1;
	private int mysteryState = -1;
	private int lastSyncResult = 0;
	private boolean mystery;
	private boolean limitHistory;
	private boolean playVideo;
	private boolean showPromotion;
	private String dependantUuids;

	/**
	 * Only the static factories call this; the subs list is kept as given, and toJson later
	 * iterates it without a null check.
	 */
	private CatalogItem(String uuid, String name, boolean nameVisibility, boolean visible, boolean gamePaused, boolean gameRotation, int gameProgress, String gameCut, boolean hidePrice, String thumbUrl, int animateThumb, String imageUrl, String assetImg, String badge, String recommendedCut, int price, String callToAction, boolean deletable, long serverTimestamp, int index, String artist, String description, String keyText, String dataTag, boolean mystery, boolean playVideo, boolean showPromotion, boolean limitHistory, String dependantUuids, List<CatalogItem> subs) {
		this.uuid = uuid;
		this.name = name;
		this.nameVisibility = nameVisibility;
		this.visible = visible;
		this.gamePaused = gamePaused;
		this.gameRotation = gameRotation;
		this.gameProgress = gameProgress;
		this.gameCut = gameCut;
		this.hidePrice = hidePrice;
		this.thumbnailUrl = thumbUrl;
		this.animateThumbnail = animateThumb;
		this.imageUrl = imageUrl;
		this.assetImage = assetImg;
		this.badge = badge;
		this.recommendedCut = recommendedCut;
		this.price = price;
		this.callToAction = callToAction;
		this.deletable = deletable;
		this.serverTimestamp = serverTimestamp;
		this.index = index;
		this.artist = artist;
		this.description = description;
		this.keyWords = keyText;
		this.dataTag = dataTag;
		this.mystery = mystery;
		this.limitHistory = limitHistory;
		this.dependantUuids = dependantUuids;
		this.playVideo = playVideo;
		this.showPromotion = showPromotion;
		this.subItems = subs;
	}

	/**
	 * These put helpers write a key only when the value differs from its default, so a default
	 * value produces no key and fromJson's opt defaults restore it on read.
	 */
	private void putIntIfChanged(JSONObject job, String key, int value, int defaultValue) throws JSONException {
		if ((job != null) && (key != null) && (key.length() > 0) && (value != defaultValue)) {
			job.put(key, value);
		}
	}

	private void putLongIfChanged(JSONObject job, String key, long value, long defaultValue) throws JSONException {
		if ((job != null) && (key != null) && (key.length() > 0) && (value != defaultValue)) {
			job.put(key, value);
		}
	}

	/**
	 * A null value or null default skips the key. Because the match ignores case, a value that
	 * differs from its default only in letter case is not written either.
	 */
	private void putStringIfChanged(JSONObject job, String key, String value, String defaultValue) throws JSONException {
		if ((job != null) && (key != null) && (key.length() > 0) && (value != null) && (defaultValue != null) && (!value.equalsIgnoreCase(defaultValue))) {
			job.put(key, value);
		}
	}

	private void putBooleanIfChanged(JSONObject job, String key, boolean value, boolean defaultValue) throws JSONException {
		if ((job != null) && (key != null) && (key.length() > 0) && (value != defaultValue)) {
			job.put(key, value);
		}
	}

	/**
	 * Returns null unless justFile names an existing file and uuid is non-empty; errors are
	 * reported and also yield null.
	 */
	public static CatalogItem createFromFile(String path, String uuid, String justFile, boolean locked) {
		CatalogItem packItem = null;
		try {
			if ((path != null) && (uuid != null) && (uuid.length() > 0) && (justFile != null) && (justFile.length() > 0)) {
				File myFile = new File(justFile);
				if (myFile.exists()) {
					// The path becomes the name (shown only when non-empty), justFile serves as
					// thumbnail, image and asset image, and the locked argument is stored as the
					// deletable flag, not in the locked field.
					packItem = new CatalogItem(uuid, path, path.length() > 0, true, false, false, 0, "", true, justFile, 0, justFile, justFile, "", "", 0, "", locked, 0, 0, "", "", "", "", false, false, false, false, "", new ArrayList<CatalogItem>());
				}
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return packItem;
	}

	/**
	 * Starts from the stored JSON, overwrites the game fields and resets display fields, then
	 * parses the result with fromJson, so keys such as uuid and thumbnail come from jsonstr. An
	 * empty or null string returns null.
	 */
	public static CatalogItem fromGameState(String jsonstr, boolean isPaused, boolean isRotation, String cut, int levels) {
		CatalogItem packItem = null;
		try {
			if ((jsonstr != null) && (jsonstr.length() > 0)) {
				JSONObject job = new JSONObject(jsonstr);
				job.put("gamePaused", isPaused);
				job.put("gameRotation", isRotation);
				job.put("gameCut", cut);
				job.put("gameProgress", levels);
				job.put("name", "");
				job.put("recommendedCut", "");
				job.put("nameVisibility", false);
				job.put("visibility", true);
				job.put("badge", "");
				job.put("hidePrice", true);
				job.put("price", 0);
				job.put("animateThumbnail", 0);
				job.put("deletable", false);
				job.put("serverTimestamp", 0);
				packItem = fromJson(job);
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return packItem;
	}

	/**
	 * Every field falls back to a default when its key is absent. Returns null for a null object
	 * or on any parse error.
	 */
	public static CatalogItem fromJson(JSONObject job) {
		try {
			if (job != null) {
				String uuid = job.optString("uuid", "");
				String name = job.optString("name", "");
				boolean nameVisibility = job.optBoolean("nameVisibility", false);
				boolean visible = job.optBoolean("visibility", true);
				boolean gamePaused = job.optBoolean("gamePaused", false);
				boolean gameRotation = job.optBoolean("gameRotation", false);
				int gameProgress = job.optInt("gameProgress", 0);
				String gameCut = job.optString("gameCut", "");
				boolean hidePrice = job.optBoolean("hidePrice", false);
				String thumbnailUrl = job.optString("thumbnail", "");
				int animateThumbnail = job.optInt("animateThumbnail", 0);
				String imageUrl = job.optString("image", "");

				String assetImage = job.optString("assetImage", "");
				String badge = job.optString("badge", "");
				String recommendedCut = job.optString("recommendedCut", "");
				String callToAction = job.optString("callToAction", "");
				Boolean deletable = Boolean.valueOf(job.optBoolean("deletable", DEFAULT_DELETABLE.booleanValue()));
				long serverTimestamp = job.optLong("serverTimestamp", 0L);
				int index = job.optInt("index", 0);
				String artist = job.optString("artist", "");
				String description = job.optString("desc", "");
				String keywords = job.optString("keyWords", "");
				int price = job.optInt("price", 0);
				String dataTag = job.optString("dataTAG", "");
				boolean mystery = job.optBoolean("isMystery", DEFAULT_IS_MYSTERY.booleanValue());
				boolean playVideo = job.optBoolean("playVideo", DEFAULT_PLAY_VIDEO.booleanValue());
				boolean showPromotion = job.optBoolean("showPromotion", DEFAULT_SHOW_PROMOTION.booleanValue());
				boolean limitHistory = job.optBoolean("limitHistory", DEFAULT_LIMIT_HISTORY.booleanValue());
				String dependantUuids = job.optString("dependantUUIDS", "");

				// Sub items are parsed recursively. The loop stops at the first child that fails,
				// and the size check below then rejects the whole item, so one bad child makes the
				// parent null too.
				List<CatalogItem> subItems = new ArrayList<>();
				JSONArray jarray = job.optJSONArray("subItems");
				if (jarray == null) {
					jarray = new JSONArray();
				}
				for (int i = 0; i < jarray.length(); i++) {
					CatalogItem subItem = fromJson(jarray.getJSONObject(i));
					if (subItem == null) {
						break;
					}
					subItems.add(subItem);
				}
				if (jarray.length() == subItems.size()) {
					CatalogItem packItem = new CatalogItem(uuid, name, nameVisibility, visible, gamePaused, gameRotation, gameProgress, gameCut, hidePrice, thumbnailUrl, animateThumbnail, imageUrl, assetImage, badge, recommendedCut, price, callToAction, deletable.booleanValue(), serverTimestamp, index, artist, description, keywords, dataTag, mystery, playVideo, showPromotion, limitHistory, dependantUuids, subItems);

					return packItem;
				}
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return null;
	}

	/**
	 * The thumbnail and image default to CDN URLs built from the puzzle id, e.g. base +
	 * "thumbnails/<id>.jpg".
	 */
	public static CatalogItem fromAsset(PuzzleRecord puzzle, Context context) {
		CatalogItem packItem = null;
		try {
			if (puzzle != null) {
				String thumnailImage = CdnConfig.getBaseUrl() + "thumbnails/" + puzzle.getPuzzleId() + ".jpg";
				String largeImage = CdnConfig.getBaseUrl() + "images/" + puzzle.getPuzzleId() + ".jpg";
				String puzzleAsset = puzzle.getAssetPath(context);

				List<CatalogItem> subItems = new ArrayList<>();
				// When the puzzle has a local asset path, that path replaces both URLs, so the
				// item shows the bundled image with no network access.
				if ((puzzleAsset != null) && (puzzleAsset.length() > 0)) {
					thumnailImage = puzzleAsset;
					largeImage = thumnailImage;
				}
				packItem = new CatalogItem(puzzle.getPuzzleId(), "", false, true, false, false, 0, "", true, thumnailImage, 0, largeImage, puzzleAsset, "", "", 0, "", false, 0, 0, "", "", "", "", false, false, false, false, "", subItems);
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return packItem;
	}

	private void removeKey(JSONObject json, String key) {
		if ((json != null) && (key != null) && (key.length() > 0)) {
			json.remove(key);
		}
	}

	/**
	 * Finds a bundled thumbnail for bundle items only. A cached non-empty path is reused unless
	 * refresh is set.
	 */
	private String resolveAssetThumbnail(Context context, boolean refresh) {
		if ((this.cachedAssetPath == null) || (this.cachedAssetPath.length() == 0) || (refresh)) {
			this.cachedAssetPath = "";
			// Only thumbnails whose URL contains the image-host prefix and that belong to items
			// with sub items are looked up.
			if ((this.thumbnailUrl != null) && (this.thumbnailUrl.length() > 0) && (this.thumbnailUrl.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) && (getSubItemCount() > 0)) {
				int index1 = this.thumbnailUrl.lastIndexOf("/");
				if (index1 > -1) {
					int index2 = this.thumbnailUrl.toLowerCase().indexOf(".jpg", index1);
					if (index2 > -1) {
						String tempAssetPath = "assets/thumbnails/" + this.thumbnailUrl.substring(index1 + 1);
						if (Utility.assetExists(context, tempAssetPath)) {
							this.cachedAssetPath = tempAssetPath.replace("assets/", "file:///android_asset/");
							return this.cachedAssetPath;
						}
					}
				}
			}
		}
		return this.cachedAssetPath;
	}

	/**
	 * Marking an item purchased clears its badge. If the item turns out not to be a still-free
	 * video item, its price is hidden.
	 */
	public void setPurchased(boolean purchased) {
		this.badge = "";
		this.owned = purchased;


		if (!convertFreeSubscription()) {
			setPriceVisible(false);
		}
	}

	public String toJsonString() {
		JSONObject job = toJson(false);
		if (job != null) {
			return job.toString();
		}

		return "";
	}

	/**
	 * Only leaf items (no sub items) have a single pack; bundles return null here and use getPacks
	 * instead.
	 */
	public PackStats getPack(boolean refresh) {
		if (getSubItemCount() == 0) {
			// With limitHistory set, the profile is queried on every call, and a found pack
			// without flag 30 set is treated as absent.
			if (((this.cachedPack == null) || (refresh) || (this.limitHistory)) && (PlayerProfile.isProfileLoaded())) {
				this.cachedPack = PlayerProfile.getInstance().findBundle(getUuid());
				if ((this.cachedPack != null) && (this.limitHistory) && (!this.cachedPack.hasFlagSet(30))) {
					this.cachedPack = null;
				}
			}
			return this.cachedPack;
		}

		return null;
	}

	/**
	 * Returns the cached list until refresh is set. The list stays null while the profile is not
	 * loaded.
	 */
	public List<PackStats> getPacks(boolean refresh) {
		if (getSubItemCount() > 0) {
			if (((this.cachedPacks == null) || (refresh)) && (PlayerProfile.isProfileLoaded())) {
				this.cachedPacks = PlayerProfile.getInstance().findBundles(getUuid());
			}
			return this.cachedPacks;
		}

		return null;
	}

	/**
	 * Combines uuid, cut and rotation into one string and returns its int hash widened to long; a
	 * null uuid or cut falls back to fixed text.
	 */
	public long hashKey() {
		return ((getUuid() != null ? getUuid() : "NOT CORRECT") + (getGameCut() != null ? getGameCut() : "NA") + String.valueOf(isGameRotation())).hashCode();
	}

	public int getSubItemCount() {
		return this.subItems != null ? this.subItems.size() : 0;
	}

	public String getDataTag() {
		if ((dataTag != null) && (dataTag.length() != 0)) {
			return this.dataTag;
		}

		return "NA";
	}

	public String resolveThumbnailUrl() {
		if ((this.thumbnailUrl != null) && (this.thumbnailUrl.length() > 0) && (this.thumbnailUrl.indexOf("http://IMAGE_HOST_BASE_URL/") > -1)) {
			if ((CdnConfig.getBaseUrl() != null) && (CdnConfig.getBaseUrl().indexOf("http") > -1)) {
				return this.thumbnailUrl.replace("http://IMAGE_HOST_BASE_URL/", CdnConfig.getBaseUrl());
			}

			return this.thumbnailUrl;
		}

		return this.thumbnailUrl;
	}

	/**
	 * True only when dependantUuids holds exactly two non-empty ids, the profile is loaded, this
	 * item has no bundle, and at least one of the two dependants is also missing.
	 */
	public boolean hasMissingDependants() {
		boolean missingDependants = false;
		if ((this.dependantUuids != null) && (this.dependantUuids.length() > 0)) {
			// String.split drops trailing empty parts, so "a," yields one part and fails the
			// length check below.
			String[] parts = this.dependantUuids.split(",");
			if ((parts != null) && (parts.length == 2)) {
				if ((PlayerProfile.isProfileLoaded()) && (parts[0].length() > 0) && (parts[1].length() > 0) && (PlayerProfile.getInstance().findBundle(getUuid()) == null) && ((PlayerProfile.getInstance().findBundle(parts[0]) == null) || (PlayerProfile.getInstance().findBundle(parts[1]) == null))) {
					missingDependants = true;
				}
			}
		}
		return missingDependants;
	}

	public boolean hasPackFlag(int flag) {
		PackStats pack = getPack(false);

		return (pack != null) && (pack.hasFlag(flag));
	}

	/**
	 * The first call after loading, or any call with refresh, asks the profile; later calls reuse
	 * the cached 0 or 1 answer.
	 */
	public boolean isSubscribed(boolean refresh) {
		if (((this.subscriptionState == -1) || (refresh)) && (PlayerProfile.isProfileLoaded())) {
			if (PlayerProfile.getInstance().isSubscriptionActive(getUuid())) {
				this.subscriptionState = 1;
			} else {
				this.subscriptionState = 0;
			}
		}
		return this.subscriptionState == 1;
	}

	public boolean isMysterySubscribed(boolean refresh) {
		if (((this.mysteryState == -1) || (refresh)) && (PlayerProfile.isProfileLoaded())) {
			if (PlayerProfile.getInstance().isMysterySubscriptionActive(getUuid())) {
				this.mysteryState = 1;
			} else {
				this.mysteryState = 0;
			}
		}
		return this.mysteryState == 1;
	}

	/** Whether the profile's favourites hold this item; always asked afresh. */
	public boolean isFavourite(boolean refresh) {
		return (PlayerProfile.isProfileLoaded()) && (PlayerProfile.getInstance().isFavourite(getUuid()));
	}

	/** Whether the profile's downloads hold this item; always asked afresh. */
	public boolean isDownloaded(boolean refresh) {
		return (PlayerProfile.isProfileLoaded()) && (PlayerProfile.getInstance().isDownloaded(getUuid()));
	}

	/**
	 * Always forces a fresh local-path lookup, so this can hit the file system on every call.
	 */
	public Boolean hasLocalFile(Context context) {
		return resolveLocalPath(context, true).length() > 0;
	}

	/**
	 * Case-insensitive match against the four subscription tags that applySubscriptionTiers and
	 * convertFreeSubscription assign.
	 */
	public boolean isSubscriptionItem() {
		return (this.dataTag != null) && (this.dataTag.length() > 0) && (!this.dataTag.equalsIgnoreCase("")) && (!this.dataTag.equalsIgnoreCase("NA")) && ((this.dataTag.equalsIgnoreCase("SUB_FREE")) || (this.dataTag.equalsIgnoreCase("SUB_OWN")) || (this.dataTag.equalsIgnoreCase("SUB_MYSTERY_FREE")) || (this.dataTag.equalsIgnoreCase("SUB_MYSTERY_OWN")));
	}

	/**
	 * Once a pack exists for a mystery item, the item is revealed: the badge and mystery flag are
	 * cleared, and cached paths are dropped so images resolve again.
	 */
	public boolean resolveMystery() {
		if ((this.mystery) && (getPack(false) != null)) {
			this.badge = "";
			this.mystery = false;

			clearCachedPaths();
		}
		return this.mystery;
	}

	/**
	 * When the profile reports the bundle as owned, every sub item is marked purchased as well.
	 * Sub items are never marked unowned here.
	 */
	public boolean isOwned(boolean refresh) {
		if (((this.ownershipState == -1) || (refresh)) && (PlayerProfile.isProfileLoaded())) {
			if (PlayerProfile.getInstance().isBundleOwned(getUuid())) {
				this.ownershipState = 1;
				if ((this.subItems != null) && (this.subItems.size() > 0)) {
					for (int i = 0; i < this.subItems.size(); i++) {
						this.subItems.get(i).markPurchased();
					}
				}
			} else {
				this.ownershipState = 0;
			}
		}
		return this.ownershipState == 1;
	}

	public boolean areSubItemsOwned(boolean refresh) {
		if (getSubItemCount() > 0) {
			// State 2 is returned even when refresh is set, so "all owned" is never queried again
			// until resetState.
			if (this.subItemsState == 2) {
				return true;
			}
			// With state 1 and no refresh, the method returns false without asking the profile.
			if ((refresh) || (this.subItemsState != 1)) {
				if (PlayerProfile.isProfileLoaded()) {
					boolean owned = PlayerProfile.getInstance().ownsAllSubItems(getUuid(), this.subItems);
					if (owned) {
						this.subItemsState = 2;
					} else {
						this.subItemsState = 1;
					}
					return owned;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * True only for a leaf item that is still a free video item after convertFreeSubscription, is
	 * not owned, and whose usage counter has reached the ad threshold while the profile is loaded
	 * and not syncing.
	 */
	public boolean shouldShowUpsell() {
		if (convertFreeSubscription()) {
			if ((PlayerProfile.isProfileLoaded()) && (AppPreferences.isTrackingAllowed()) && (getSubItemCount() == 0) && (!this.owned) && (!PlayerProfile.getInstance().isSyncing())) {
				if (cachedUsageCount == -1) {
					AppPreferences appPref = AppPreferences.getInstance(null);
					cachedUsageCount = appPref.getInt("appUsageCounter", 0);
				}

				if (cachedUsageCount >= AdManager.minUsageForAds()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An owned item flagged for video is converted to a plain owned item: the badge is cleared,
	 * the price hidden, the video and promotion flags reset to false, and a FREE tag becomes the
	 * matching OWN tag.
	 */
	public boolean convertFreeSubscription() {
		if ((this.playVideo) && (this.owned)) {
			this.badge = "";
			this.hidePrice = true;
			this.playVideo = DEFAULT_PLAY_VIDEO.booleanValue();
			this.showPromotion = DEFAULT_SHOW_PROMOTION.booleanValue();

			if (this.dataTag.equalsIgnoreCase("SUB_FREE")) {
				this.dataTag = "SUB_OWN";
			} else if (this.dataTag.equalsIgnoreCase("SUB_MYSTERY_FREE")) {
				this.dataTag = "SUB_MYSTERY_OWN";
			}
		}
		// After a conversion this is false, so a true result means the item is still a free video
		// item that is not owned.
		return this.playVideo;
	}

	@Override
	public boolean equals(Object other) {
		// Identity is the uuid compared without case, which matches the case-folded hashCode
		// below.
		if ((other instanceof CatalogItem)) {
			return ((CatalogItem) other).getUuid().equalsIgnoreCase(getUuid());
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Case-folded per character so that uuids equal ignoring case hash alike.
		String id = getUuid();
		int h = 0;
		for (int i = 0; i < id.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
		}
		return h;
	}

	/**
	 * Compares display fields only. Sub items are compared by count, not content, and game and
	 * ownership state are ignored.
	 */
	public boolean hasSameContent(CatalogItem other) {
		return (this.uuid.equalsIgnoreCase(other.uuid)) && (this.name.equalsIgnoreCase(other.name)) && (this.index == other.index) && (this.nameVisibility == other.nameVisibility) && (this.visible == other.visible) && (this.animateThumbnail == other.animateThumbnail) && (this.thumbnailUrl.equalsIgnoreCase(other.thumbnailUrl)) && (this.imageUrl.equalsIgnoreCase(other.imageUrl)) && (this.assetImage.equalsIgnoreCase(other.assetImage)) && (this.badge.equalsIgnoreCase(other.badge)) && (this.price == other.price) && (getSubItemCount() == other.getSubItemCount());
	}

	public void clearCachedPaths() {
		this.cachedLocalPath = "";
		this.cachedAssetPath = "";
		this.cachedThumbnailPath = "";
		this.cachedImagePath = "";
	}

	/**
	 * Clears ownership and pack caches recursively through sub items. Cached paths and
	 * layoutApplied are left unchanged.
	 */
	public void resetState() {
		this.owned = false;
		this.ownershipState = -1;
		this.mysteryState = -1;
		this.subscriptionState = -1;

		this.cachedPack = null;
		this.cachedPacks = null;

		this.subItemsState = 0;
		if ((this.subItems != null) && (this.subItems.size() > 0)) {
			for (int i = 0; i < this.subItems.size(); i++) {
				this.subItems.get(i).resetState();
			}
		}
	}

	/**
	 * The copy is a JSON round trip, so sub items are copied deeply but runtime state such as
	 * owned, caches and paths starts fresh, and keyWords is cleared on this instance.
	 */
	@Override
	public CatalogItem clone() {
		try {
			return fromJson(toJson(false));
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return this;
	}

	/**
	 * Prefers a local file (asset or download), then the resolved image URL; stays "" if neither
	 * exists.
	 */
	public String resolveThumbnailPath(Context context, boolean refresh) {
		if ((this.cachedThumbnailPath == null) || (this.cachedThumbnailPath.length() == 0) || (refresh)) {
			this.cachedThumbnailPath = "";
			if (resolveLocalPath(context, refresh).length() > 0) {
				this.cachedThumbnailPath = resolveLocalPath(context, false);
				return this.cachedThumbnailPath;
			}
			if (resolveImageUrl().length() > 0) {
				this.cachedThumbnailPath = resolveImageUrl();
				return this.cachedThumbnailPath;
			}
		}
		return this.cachedThumbnailPath;
	}

	public String resolveLocalPath(Context context, boolean refresh) {
		if ((this.cachedLocalPath == null) || (this.cachedLocalPath.length() == 0) || (refresh)) {
			this.cachedLocalPath = "";
			if ((getAssetImage().length() > 0) && (Utility.assetExists(context, getAssetImage()))) {
				this.cachedLocalPath = getAssetImage().replace("assets/", "file:///android_asset/");
				return this.cachedLocalPath;
			}
			if (getUuid().length() > 0) {
				String filePath = Utility.getImagesPath(context) + "/" + getUuid() + ".jpg";
				if (new File(filePath).exists()) {
					this.cachedLocalPath = filePath;
					return this.cachedLocalPath;
				}
			}
		}
		return this.cachedLocalPath;
	}

	/**
	 * Order: bundled asset thumbnail (skipped when ignoreLocal), local file, thumbnail URL, then
	 * the image path. The asset lookup still runs and updates its cache when ignoreLocal is set.
	 */
	public String resolveImagePath(Context context, boolean refresh, boolean ignoreLocal) {
		if ((this.cachedImagePath == null) || (this.cachedImagePath.length() == 0) || (refresh)) {
			this.cachedImagePath = "";
			if ((resolveAssetThumbnail(context, refresh).length() > 0) && (!ignoreLocal)) {
				this.cachedImagePath = resolveAssetThumbnail(context, false);
				return this.cachedImagePath;
			}
			if (resolveLocalPath(context, refresh).length() > 0) {
				this.cachedImagePath = resolveLocalPath(context, false);
				return this.cachedImagePath;
			}
			if (resolveThumbnailUrl().length() > 0) {
				this.cachedImagePath = resolveThumbnailUrl();
				return this.cachedImagePath;
			}
			if (resolveImageUrl().length() > 0) {
				// Reaching this point means no local file exists, so resolveThumbnailPath falls
				// through to the resolved image URL.
				this.cachedImagePath = resolveThumbnailPath(context, refresh);
				return this.cachedImagePath;
			}
		}
		return this.cachedImagePath;
	}

	public String getCallToAction() {
		if (this.callToAction == null) {
			this.callToAction = "";
		}
		return this.callToAction;
	}

	// Marks chosen sub items as free or mystery once, and lowers the bundle price when free items were given.
	public void applySubscriptionTiers() {
		try {
			// Nothing happens unless tracking is allowed, and the layout flag is set below either
			// way.
			if ((!this.layoutApplied) && (AppPreferences.isTrackingAllowed())) {
				int subsCount = getSubItemCount();
				// Bundles with fewer than 10 sub items are left untouched.
				if (subsCount >= 10) {
					List<Integer> freeSlots = new ArrayList<>();
					// Free slots exist only when the price is at least 600. For 12 sub items they
					// are indexes 10 and 5, and the mystery slots are 3 and 8.
					if (getPrice() >= 600) {
						freeSlots.add(Integer.valueOf(subsCount - 2));
						freeSlots.add(Integer.valueOf(5));
					}

					List<Integer> mysterySlots = new ArrayList<>();
					mysterySlots.add(Integer.valueOf(3));
					mysterySlots.add(Integer.valueOf(subsCount - 4));
					if (subsCount >= 15) {
						if (freeSlots.size() > 0) {
							freeSlots.add(Integer.valueOf(9));
						}
						mysterySlots.add(Integer.valueOf(9));
					}
					// A mystery bundle makes every slot a mystery slot, so free slots become
					// SUB_MYSTERY_FREE and the rest SUB_MYSTERY_OWN.
					if (this.mystery) {
						mysterySlots.clear();
						for (int i = 0; i < subsCount; i++) {
							mysterySlots.add(Integer.valueOf(i));
						}
					}
					int freeCount = 0;
					for (int i = 0; i < this.subItems.size(); i++) {
						CatalogItem sub = this.subItems.get(i);
						if ((freeSlots.contains(Integer.valueOf(i)))) {
							sub.badge = "free";
							sub.hidePrice = false;
							sub.playVideo = true;
							sub.showPromotion = true;
							sub.mystery = false;
							sub.dataTag = "SUB_FREE";
							freeCount++;
							// A slot in both lists, such as index 9 with 15 or more sub items,
							// becomes a free mystery item.
							if (mysterySlots.contains(Integer.valueOf(i))) {
								sub.mystery = true;
								sub.dataTag = "SUB_MYSTERY_FREE";
							}
						} else if (mysterySlots.contains(Integer.valueOf(i))) {
							sub.badge = "";
							sub.hidePrice = true;
							sub.playVideo = DEFAULT_PLAY_VIDEO.booleanValue();
							sub.mystery = true;
							sub.dataTag = "SUB_MYSTERY_OWN";
						} else {
							sub.badge = "";
							sub.hidePrice = true;
							sub.playVideo = DEFAULT_PLAY_VIDEO.booleanValue();
							sub.showPromotion = DEFAULT_SHOW_PROMOTION.booleanValue();
							sub.mystery = DEFAULT_IS_MYSTERY.booleanValue();
							sub.dataTag = "";
						}
					}
					// The price is strictly greater than 600 here. With a price of 700, 12 sub
					// items and 2 free, the price becomes (12 - 2) * 140 = 1400; a price of
					// exactly 600 keeps its free slots but is not changed.
					if ((getPrice() > 600) && (freeCount > 0)) {
						int pp = (subsCount - freeCount) * 140;
						setPrice(pp);
					}
				}
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
		this.layoutApplied = true;
	}

	/**
	 * The pair is stored only when both ids are non-empty. The format "a,b" is what
	 * hasMissingDependants splits.
	 */
	public void setDependantPair(String uuid1, String uuid2) {
		if ((uuid1.length() > 0) && (uuid2.length() > 0)) {
			this.dependantUuids = (uuid1 + "," + uuid2);
		}
	}

	/**
	 * Replaces the image-host prefix with the CDN base URL when that base contains "http";
	 * otherwise the URL is returned unchanged.
	 */
	public String resolveImageUrl() {
		if ((this.imageUrl != null) && (this.imageUrl.length() > 0) && (this.imageUrl.indexOf("http://IMAGE_HOST_BASE_URL/") > -1)) {
			if ((CdnConfig.getBaseUrl() != null) && (CdnConfig.getBaseUrl().indexOf("http") > -1)) {
				return this.imageUrl.replace("http://IMAGE_HOST_BASE_URL/", CdnConfig.getBaseUrl());
			}

			return this.imageUrl;
		}

		return this.imageUrl;
	}

	/**
	 * forDisk leaves out game state, assets, tags and other runtime fields. Any exception reports
	 * the error and returns null.
	 */
	public JSONObject toJson(boolean forDisk) {
		JSONObject job = null;
		try {
			job = new JSONObject();
			putStringIfChanged(job, "uuid", this.uuid, "");
			putStringIfChanged(job, "name", this.name, "");
			putBooleanIfChanged(job, "nameVisibility", this.nameVisibility, false);
			if (!forDisk) {
				putBooleanIfChanged(job, "visibility", this.visible, true);
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "gamePaused", this.gamePaused, false);
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "gameRotation", this.gameRotation, false);
			}
			if (!forDisk) {
				putIntIfChanged(job, "gameProgress", this.gameProgress, 0);
			}
			if (!forDisk) {
				putStringIfChanged(job, "gameCut", this.gameCut, "");
			}

			putBooleanIfChanged(job, "hidePrice", this.hidePrice, false);
			putStringIfChanged(job, "thumbnail", this.thumbnailUrl, "");
			putIntIfChanged(job, "animateThumbnail", this.animateThumbnail, 0);
			putStringIfChanged(job, "image", this.imageUrl, "");

			if (!forDisk) {
				putStringIfChanged(job, "assetImage", this.assetImage, "");
			}
			putStringIfChanged(job, "badge", this.badge, "");
			if (!forDisk) {
				putStringIfChanged(job, "recommendedCut", this.recommendedCut, "");
			}

			putIntIfChanged(job, "price", this.price, 0);
			if (!forDisk) {
				putStringIfChanged(job, "callToAction", this.callToAction, "");
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "deletable", this.deletable, DEFAULT_DELETABLE.booleanValue());
			}
			putIntIfChanged(job, "index", this.index, 0);
			putStringIfChanged(job, "artist", this.artist, "");
			putStringIfChanged(job, "desc", this.description, "");
			// Keywords are cleared and never written out
			this.keyWords = "";
			putStringIfChanged(job, "keyWords", "", "");
			if (!forDisk) {
				putLongIfChanged(job, "serverTimestamp", this.serverTimestamp, 0L);
			}
			if (!forDisk) {
				putStringIfChanged(job, "dataTAG", this.dataTag, "");
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "isMystery", this.mystery, DEFAULT_IS_MYSTERY.booleanValue());
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "playVideo", this.playVideo, DEFAULT_PLAY_VIDEO.booleanValue());
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "showPromotion", this.showPromotion, DEFAULT_SHOW_PROMOTION.booleanValue());
			}
			if (!forDisk) {
				putBooleanIfChanged(job, "limitHistory", this.limitHistory, DEFAULT_LIMIT_HISTORY.booleanValue());
			}
			if (!forDisk) {
				putStringIfChanged(job, "dependantUUIDS", this.dependantUuids, "");
			}
			// On disk, a leaf item with a visible price that is a mystery or video item is stored
			// with its badge dropped and hidePrice true.
			if ((forDisk) && (this.subItems.size() == 0) && (!this.hidePrice) && ((this.mystery) || (this.playVideo))) {
				removeKey(job, "badge");
				removeKey(job, "hidePrice");
				putBooleanIfChanged(job, "hidePrice", true, false);
			}

			// Children are written with the same forDisk setting; a child that fails is skipped,
			// so the parent's array can be shorter than subItems.
			JSONArray jsonSubItems = new JSONArray();
			for (int i = 0; i < this.subItems.size(); i++) {
				JSONObject subJson = this.subItems.get(i).toJson(forDisk);
				if (subJson != null) {
					jsonSubItems.put(subJson);
				}
			}
			job.put("subItems", jsonSubItems);
		} catch (Exception e) {
			Utility.reportException(e);
			job = null;
		}

		return job;
	}

	public String getName() {
		return this.name == null ? "" : this.name;
	}

	public boolean isNameVisible() {
		return this.nameVisibility;
	}

	public void setPlayVideo(boolean playVideo) {
		this.playVideo = playVideo;
	}

	public int getLastSyncResult() {
		return this.lastSyncResult;
	}

	public boolean isPurchased() {
		return this.owned;
	}

	public int getPrice() {
		return this.price;
	}

	public boolean isPriceVisible() {
		return !this.hidePrice;
	}

	public String getRecommendedCut() {
		return this.recommendedCut;
	}

	public long getServerTimestamp() {
		return this.serverTimestamp;
	}

	public List<CatalogItem> getSubItems() {
		return this.subItems;
	}

	public String getUuid() {
		return this.uuid == null ? "" : this.uuid;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean isDeletable() {
		return this.deletable;
	}

	public boolean isGameRotation() {
		return this.gameRotation;
	}

	/**
	 * Only values above 500 count as animated, e.g. 500 is false and 501 is true.
	 */
	public boolean isAnimateThumbnail() {
		return this.animateThumbnail > 500;
	}

	public int getAnimateThumbnail() {
		return this.animateThumbnail;
	}

	public String getArtist() {
		return this.artist;
	}

	public String getAssetImage() {
		return this.assetImage;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getBadge() {
		return this.badge == null ? "" : this.badge;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLimitHistory(boolean limitQuery) {
		this.limitHistory = limitQuery;
	}

	public void setMystery(boolean mystery) {
		this.mystery = mystery;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setLastSyncResult(int lastSyncResult) {
		this.lastSyncResult = lastSyncResult;
	}

	public void markPurchased() {
		this.owned = true;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPriceVisible(boolean priceVisible) {
		this.hidePrice = (!priceVisible);
	}

	public void setServerTimestamp(long serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public void setDataTag(String dataTag) {
		this.dataTag = dataTag;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public String getGameCut() {
		return this.gameCut;
	}

	public int getGameProgress() {
		return this.gameProgress;
	}

	public String getDescription() {
		return this.description;
	}

	public int getIndex() {
		return this.index;
	}

	public boolean isGamePaused() {
		return this.gamePaused;
	}

	public boolean isMystery() {
		return this.mystery;
	}

	public boolean isShowPromotion() {
		return this.showPromotion;
	}
}
