/*
 * Keeps the player's state in memory as one shared profile and mirrors it to a JSON file under the
 * app's files directory. create loads the stored file, builds the four PuzzleStore lists and the
 * catalog repository, hands the catalog's base URLs to CdnConfig and only then publishes the
 * profile as the shared instance. Wallet, statistics and account changes run under the object's
 * lock and end in save, which writes the progress JSON plus guest id, ad counters and account to a
 * temp file that is renamed over the profile file. Paused-game changes save their own store and
 * notify listeners with the history section's position. Server sync sends progressToJson and
 * replaces local progress through applyServerProgress and readProgress.
 */
package app.puzzles;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.CdnConfig;
import app.util.UserProfile;
import app.util.Utility;
import challenges.Challenge;
import challenges.ChallengeManager;
import puzzles.PackStats;
import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The player: wallet (coins, stars), completion history, paused games, favourites, downloads and
 * purchases, challenge claims, ad statistics and the signed-in account. It owns the catalog
 * (PuzzleListRepository). Kept in "<files>/profile/player.json"; the item lists are PuzzleStores.
 */
public class PlayerProfile {
	/**
	 * The section whose items getEntries swaps for a copy of the paused games; it is skipped when
	 * finding next puzzles and free puzzles, and paused-game changes are announced against it.
	 */
	public static final String HISTORY_SECTION_UUID = "E777052E-BE76-49E8-B994-5A06544D138B";
	private static final String PROFILE_FILE = "player.json";

	/**
	 * Within this class only onSectionChanged, always with a difference of 0, and onMajorChange
	 * are invoked.
	 */
	public interface PuzzleManagerListener {
		void onSectionChanged(String sectionId, int position, int difference);
		void onSectionAdded(String sectionId, int position, int difference);
		void onSectionRemoved(String sectionId, int position, int difference);
		void onMajorChange();
	}

	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built profile once create
	 * has assigned it.
	 */
	private static volatile PlayerProfile instance;

	/**
	 * The application context is preferred so that the long-lived shared profile keeps no activity
	 * alive.
	 */
	private final Context context;
	private final File profileFile;
	private PuzzleListRepository repository;
	private PuzzleStore favourites;
	private PuzzleStore downloads;
	private PuzzleStore purchases;
	private PuzzleStore pausedGames;
	/**
	 * Guarded by its own monitor rather than the profile's lock; notifications iterate a copy
	 * taken from listenersCopy.
	 */
	private final List<PuzzleManagerListener> listeners = new ArrayList<>();

	/**
	 * An empty id after readProfile means no stored guest, which makes readProfile create a new
	 * random one and save at once.
	 */
	private String guestId = "";
	private long created;
	private long updated;
	private int coins;
	private int stars;
	private boolean adFree;
	private long pieceCount;
	private long secondsPlayed;
	private int gamesCompleted;
	private int rewardVideos;
	/**
	 * Post-incremented for each completion and persisted, so record ids keep rising across
	 * reloads.
	 */
	private long nextRecordId = 1;
	private final List<PuzzleRecord> history = new ArrayList<>();
	/**
	 * Challenge key to the caller-supplied time of its last claim; claimChallengeReward compares
	 * it with the challenge's start time.
	 */
	private final Map<String, Long> claims = new HashMap<>();
	/**
	 * Ad counter name to count; saved only in the local file, never in the progress sent to the
	 * server.
	 */
	private final Map<String, Integer> adStats = new HashMap<>();
	/**
	 * Held only in memory, so it starts false on every run.
	 */
	private boolean rewardedReady;
	private UserProfile user;
	/**
	 * Volatile because isSyncing reads it without the lock while server callbacks write it.
	 */
	private volatile boolean syncing;

	private PlayerProfile(Context context) {
		// Falls back to the given context when no application context is available.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.profileFile = new File(new File(this.context.getFilesDir(), "profile"), PROFILE_FILE);
	}

	// ---- access ------------------------------------------------------------------------------

	/**
	 * Loads the stored profile and the catalog and makes it the current one. Steps 0..8 are
	 * reported to the callback.
	 */
	public static PlayerProfile create(Context context, ProgressCallback progress) {
		// Each step is reported before the work that follows it; a null progress callback just
		// skips the reports.
		PlayerProfile profile = new PlayerProfile(context);
		profile.step(progress, 0);
		// Runs before any store or repository exists, so a save it triggers must cope with
		// purchases still being null.
		profile.readProfile();
		profile.step(progress, 2);
		profile.favourites = new PuzzleStore(profile.context, "favourites");
		profile.downloads = new PuzzleStore(profile.context, "downloads");
		profile.step(progress, 4);
		profile.purchases = new PuzzleStore(profile.context, "purchases");
		profile.pausedGames = new PuzzleStore(profile.context, "history");
		profile.step(progress, 6);
		profile.repository = new PuzzleListRepository(profile.context);
		// CdnConfig needs the catalog's base URLs before any network call; refreshCatalog repeats
		// this after every refresh.
		CdnConfig.useListUrls(profile.repository.getHttpBaseUrl(), profile.repository.getImageBaseUrl());
		profile.step(progress, 7);
		// Published only after every field is set, so getInstance never hands out a half-built
		// profile; a second create replaces the current instance.
		instance = profile;
		profile.step(progress, 8);
		return profile;
	}

	public static PlayerProfile getInstance(Context context) {
		if (instance == null && context != null) {
			synchronized (PlayerProfile.class) {
				// create assigns the instance itself, so its return value is not needed; no
				// progress is reported on this path.
				if (instance == null) create(context, null);
			}
		}
		return instance;
	}

	public static PlayerProfile getInstance() { return instance; }

	/** True once a profile has been created and loaded (a guest counts; a signed-in account is isSignedIn()). */
	public static boolean isProfileLoaded() { return instance != null; }

	/**
	 * Ads are offered only once a profile is loaded and the player has not turned them off.
	 */
	public static boolean isAdsAvailable() { return isProfileLoaded() && !instance.isAdFree(); }

	/** Enough ad impressions for getCtr() to mean something. */
	public static boolean hasEnoughStats() {
		// At least 20 banner plus native loads are required; for example, 12 banners and 8 natives
		// give exactly 20 and return true.
		return isProfileLoaded() && instance.stat("bannerLoaded") + instance.stat("nativeLoaded") >= 20;
	}

	/**
	 * On later runs: re-reads the profile, then asks the server for catalog updates. The callback
	 * gets this profile when done, whether or not the server answered.
	 */
	public void loadProfile(final ResultCallback callback, final ProgressCallback progress) {
		step(progress, 0);
		readProfile();
		step(progress, 1);
		// The callback receives this profile whatever the refresh reports, so a failed server call
		// still finishes the load.
		refreshCatalog(new ResultCallback() {
			@Override
			public void onResult(Object changed) {
				step(progress, 3);
				if (callback != null) callback.onResult(PlayerProfile.this);
			}
		});
		// Reported once the refresh has been started, while step 3 comes from the refresh
		// callback, so their order depends on whether the repository answers synchronously.
		step(progress, 2);
	}

	/** Catalog update from the server (PuzzleListRepository.refresh); result: Boolean changed. */
	public void refreshCatalog(final ResultCallback callback) {
		repository.refresh(new PuzzleListRepository.RefreshCallback() {
			@Override
			public void onRefreshed(boolean hasChanged, long time, HashMap<String, String> map) {
				// The catalog's base URLs are re-applied on every answer, since a refresh can
				// bring new ones.
				CdnConfig.useListUrls(repository.getHttpBaseUrl(), repository.getImageBaseUrl());
				// Listeners rebuild only when the catalog really changed.
				if (hasChanged) notifyMajorChange();
				if (callback != null) callback.onResult(hasChanged);
			}
		});
	}

	/** Re-reads the profile and its history from storage. */
	public void reload(ResultCallback callback) {
		readProfile();
		if (callback != null) callback.onResult(true);
	}

	private void step(ProgressCallback progress, int value) {
		if (progress != null) progress.onProgress(value);
	}

	// ---- wallet ------------------------------------------------------------------------------

	public synchronized int getCoins() { return coins; }

	public synchronized int getStars() { return stars; }

	public synchronized void addCoins(int amount) {
		// Zero or negative amounts change nothing and skip the save.
		if (amount <= 0) return;
		coins += amount;
		save();
	}

	public synchronized void addRewardCoins(int amount) {
		if (amount <= 0) return;
		// Counted only for positive amounts; the nested addCoins re-enters the same lock and
		// performs the single save.
		rewardVideos++;
		addCoins(amount);
	}

	public synchronized void addCoinsAndDisableAds(int amount) {
		// Ads are switched off even when the amount is zero or negative, and negative amounts add
		// nothing.
		adFree = true;
		coins += Math.max(amount, 0);
		save();
	}

	/** Takes the coins if the wallet holds them; false (and nothing taken) otherwise. */
	public synchronized boolean spendCoins(int amount) {
		// For example, with 50 coins spending 60 fails with nothing saved, while spending 0
		// succeeds and still rewrites the file.
		if (amount < 0 || amount > coins) return false;
		coins -= amount;
		save();
		return true;
	}

	/**
	 * Credits a completed challenge once per window: a claim is refused when the same challenge
	 * was claimed after the first record its current window counts.
	 */
	public synchronized boolean claimChallengeReward(int rewardCoins, String key, long time) {
		if (key == null || rewardCoins <= 0) return false;
		Challenge challenge = ChallengeManager.getInstance(context).getChallenge(key, false);
		// A challenge unknown to ChallengeManager, or one with nothing collected, cannot be
		// claimed.
		if (challenge == null || challenge.getCollected().isEmpty()) return false;
		Long lastClaim = claims.get(key);
		// With a window starting at 1000, a last claim at 900 lets the claim through while one at
		// 1200 refuses it.
		if (lastClaim != null && lastClaim >= challenge.getStartTime()) return false;
		// The caller's time is stored, not the current clock.
		claims.put(key, time);
		coins += rewardCoins;
		save();
		return true;
	}

	// ---- completions and history -------------------------------------------------------------

	/** Appends the completion to the history, credits its coins and stars, ends the paused game. */
	public synchronized void recordCompletion(String puzzleId, int coins, int stars, String metaDataPath, int pieces, boolean rotation, long durationSec) {
		// The record keeps the raw coins and stars and the current time, while the wallet below
		// adds only non-negative amounts.
		history.add(new PuzzleRecord(nextRecordId++, puzzleId, metaDataPath, coins, stars, pieces, rotation, durationSec, System.currentTimeMillis()));
		this.coins += Math.max(coins, 0);
		this.stars += Math.max(stars, 0);
		// Ends the matching paused game (same puzzle, metadata path and rotation); the store is
		// saved and listeners told only when something was actually removed.
		if (pausedGames.removePuzzles(puzzleId, metaDataPath, rotation, true)) {
			pausedGames.save();
			notifySectionChanged(HISTORY_SECTION_UUID);
		}
		// One save covers the new record, the wallet and the record counter.
		save();
	}

	/** Lifetime statistics (the wallet is credited by recordCompletion). */
	public synchronized void updateStats(int coins, int stars, int pieces, long durationSec) {
		// Each call counts one game; negative pieces or durations add nothing.
		gamesCompleted++;
		pieceCount += Math.max(pieces, 0);
		secondsPlayed += Math.max(durationSec, 0);
		save();
	}

	/** A fresh Bundle of the player's statistics, for events. */
	public synchronized Bundle getExtras() {
		Bundle extras = new Bundle();
		// The three list sizes are counts of stored items, so a bought pack counts as one.
		extras.putInt("ownGames", purchases.getPuzzles().size());
		extras.putInt("downloadPacks", downloads.getPuzzles().size());
		extras.putInt("favPacks", favourites.getPuzzles().size());
		extras.putLong("pieceCount", pieceCount);
		extras.putLong("secondsPlayed", secondsPlayed);
		extras.putInt("gamesCompleted", gamesCompleted);
		extras.putInt("coins", coins);
		extras.putInt("stars", stars);
		return extras;
	}

	/** All completions, newest first. */
	public synchronized List<PuzzleRecord> getHistory() {
		// History is appended in completion order, so a reversed copy lists the newest first;
		// callers may change the copy freely.
		List<PuzzleRecord> list = new ArrayList<>(history);
		Collections.reverse(list);
		return list;
	}

	/**
	 * Oldest first, including records stamped exactly at the given time.
	 */
	public synchronized List<PuzzleRecord> getRecordsSince(long time) {
		List<PuzzleRecord> list = new ArrayList<>();
		for (PuzzleRecord record : history) {
			if (record.getTimestamp() >= time) list.add(record);
		}
		return list;
	}

	/**
	 * Set when a guest is created in readProfile or reset, or taken from stored or server
	 * progress.
	 */
	public long getHistoryStartTime() { return created; }

	/** The history of one puzzle, or null if it was never completed. */
	public synchronized PackStats findBundle(String puzzleId) {
		PackStats stats = null;
		for (PuzzleRecord record : history) {
			// Every matching record is folded into the one PackStats, matched without regard to
			// case.
			if (record.getPuzzleId().equalsIgnoreCase(puzzleId)) {
				if (stats == null) stats = new PackStats();
				stats.add(record.getCoins(), record.getStars(), record.getTimestamp());
			}
		}
		return stats;
	}

	/** The histories of a pack's completed puzzles. */
	public List<PackStats> findBundles(String packUuid) {
		List<PackStats> list = new ArrayList<>();
		CatalogItem pack = findItem(packUuid);
		// Sub-items never completed are skipped, so the list can be shorter than the pack.
		if (pack != null && pack.getSubItems() != null) {
			for (CatalogItem sub : pack.getSubItems()) {
				PackStats stats = findBundle(sub.getUuid());
				if (stats != null) list.add(stats);
			}
		}
		return list;
	}

	/** True when every puzzle of the pack has been completed. */
	public boolean ownsAllSubItems(String packUuid, List<CatalogItem> subItems) {
		// An empty or null list counts as not owned.
		if (subItems == null || subItems.isEmpty()) return false;
		for (CatalogItem sub : subItems) {
			if (findBundle(sub.getUuid()) == null) return false;
		}
		return true;
	}

	// ---- paused games ------------------------------------------------------------------------

	/** Keeps a paused game (gamePaused, cut, rotation, progress); forcePin moves it to the front. */
	public synchronized void saveHistory(CatalogItem item, boolean forcePin) {
		if (item == null) return;
		ArrayList<CatalogItem> list = pausedGames.getPuzzles();
		// A paused game is identified by uuid, cut and rotation together, so the same puzzle can
		// be paused at several cuts.
		int at = indexOfGame(item.getUuid(), item.getGameCut(), item.isGameRotation());
		// For example, with paused games [A, B, C], saving B replaces it at index 1, while saving
		// B with forcePin gives [B, A, C]; an unseen game is always put first.
		if (at >= 0 && !forcePin) {
			list.set(at, item);
		} else {
			if (at >= 0) list.remove(at);
			list.add(0, item);
		}
		pausedGames.save();
		notifySectionChanged(HISTORY_SECTION_UUID);
	}

	/** A game that is no longer paused (cleared or restarted) leaves the paused list. */
	public synchronized void saveGameProgress(String uuid, String cut, boolean rotation, boolean paused, boolean forcePin) {
		int at = indexOfGame(uuid, cut, rotation);
		// An unknown game changes nothing and notifies nobody.
		if (at < 0) return;
		if (!paused) {
			pausedGames.getPuzzles().remove(at);
		} else if (forcePin) {
			// A still-paused game without forcePin stays where it is, though the store is still
			// saved and listeners notified.
			pausedGames.getPuzzles().add(0, pausedGames.getPuzzles().remove(at));
		}
		pausedGames.save();
		notifySectionChanged(HISTORY_SECTION_UUID);
	}

	public synchronized boolean hasSavedGame(String uuid, String cut, boolean rotation) {
		return indexOfGame(uuid, cut, rotation) >= 0;
	}

	private int indexOfGame(String uuid, String cut, boolean rotation) {
		ArrayList<CatalogItem> list = pausedGames.getPuzzles();
		for (int i = 0; i < list.size(); i++) {
			CatalogItem game = list.get(i);
			// The stored cut is turned into text with String.valueOf before the case-insensitive
			// match, so callers pass the cut as text.
			if (game.getUuid().equalsIgnoreCase(uuid) && String.valueOf(game.getGameCut()).equalsIgnoreCase(cut) && game.isGameRotation() == rotation) return i;
		}
		return -1;
	}

	/** Drops every paused game of the puzzle and, if asked, its downloaded image. */
	public synchronized void clearPuzzle(String puzzleId, boolean deleteImage) {
		if (pausedGames.removePuzzlesByName(puzzleId, true)) {
			pausedGames.save();
			notifySectionChanged(HISTORY_SECTION_UUID);
		}
		// The image is deleted whether or not any paused game was found.
		if (deleteImage) deleteImage(puzzleId);
	}

	// ---- catalog -----------------------------------------------------------------------------

	/** The catalog's sections; the history section holds the paused games. */
	public ArrayList<PuzzleEntry> getEntries(boolean refresh) {
		ArrayList<PuzzleEntry> sections = repository.getSections();
		for (PuzzleEntry section : sections) {
			if (section.getUuid().equalsIgnoreCase(HISTORY_SECTION_UUID)) {
				synchronized (this) {
					// The section gets a copy, so later edits to the paused list do not reach the
					// UI list until getEntries runs again.
					section.setItems(new ArrayList<CatalogItem>(pausedGames.getPuzzles()));
				}
			} else if (refresh) {
				// Clears the cached state of every item in the other sections when the caller asks
				// for a refresh.
				for (CatalogItem item : section.getItems()) item.resetState();
			}
		}
		// The repository's own section list is returned, including the swapped history items.
		return sections;
	}

	public PuzzleListRepository getRepository() { return repository; }

	/** A catalog item or pack sub-item by uuid, or null. */
	public CatalogItem findItem(String uuid) {
		// Null is returned for a null uuid or while create has not built the repository yet.
		if (uuid == null || repository == null) return null;
		for (PuzzleEntry section : repository.getSections()) {
			for (CatalogItem item : section.getItems()) {
				if (item.getUuid().equalsIgnoreCase(uuid)) return item;
				if (item.getSubItems() != null) {
					for (CatalogItem sub : item.getSubItems()) {
						if (sub.getUuid().equalsIgnoreCase(uuid)) return sub;
					}
				}
			}
		}
		return null;
	}

	/** The puzzles after this one in its catalog pack (or section), wrapping round; result ArrayList<CatalogItem>. */
	public void loadNextPuzzles(String puzzleUuid, int max, ResultCallback callback) {
		ArrayList<CatalogItem> result = new ArrayList<>();
		List<CatalogItem> siblings = null;
		for (PuzzleEntry section : repository.getSections()) {
			if (section.getUuid().equalsIgnoreCase(HISTORY_SECTION_UUID)) continue;
			for (CatalogItem item : section.getItems()) {
				if (item.getSubItems() != null) {
					for (CatalogItem sub : item.getSubItems()) {
						// A pack containing the puzzle as a sub-item supplies the siblings, taking
						// precedence over the section.
						if (sub.getUuid().equalsIgnoreCase(puzzleUuid)) siblings = item.getSubItems();
					}
				}
				// A plain top-level puzzle, one without sub-items, uses its whole section as
				// siblings.
				if (siblings == null && item.getUuid().equalsIgnoreCase(puzzleUuid) && item.getSubItemCount() == 0) siblings = section.getItems();
			}
			if (siblings != null) break;
		}
		if (siblings != null) {
			int start = 0;
			for (int i = 0; i < siblings.size(); i++) {
				// The last match in the siblings is the starting point.
				if (siblings.get(i).getUuid().equalsIgnoreCase(puzzleUuid)) start = i;
			}
			// Walks forward from the puzzle and wraps round, skipping packs; for siblings [P0, P1,
			// P2, P3], puzzle P2 and max 2 the result is P3, P0. An unknown puzzle yields an empty
			// list.
			for (int n = 1; n < siblings.size() && result.size() < max; n++) {
				CatalogItem next = siblings.get((start + n) % siblings.size());
				if (next.getSubItemCount() == 0) result.add(next);
			}
		}
		if (callback != null) callback.onResult(result);
	}

	/**
	 * The items of a section, or ("OTHER_PUZZLES_UUID" or any unknown id) puzzles the player can
	 * play without coins and has not completed yet; result ArrayList<CatalogItem>.
	 */
	public void fetchCatalogItems(String listId, int max, ResultCallback callback) {
		ArrayList<CatalogItem> result = new ArrayList<>();
		for (PuzzleEntry section : repository.getSections()) {
			if (section.getUuid().equalsIgnoreCase(listId)) {
				for (CatalogItem item : section.getItems()) {
					// Matching sections contribute items until max is reached.
					if (result.size() < max) result.add(item);
				}
			}
		}
		// The fallback also runs when the named section exists but is empty.
		if (result.isEmpty()) {
			for (PuzzleEntry section : repository.getSections()) {
				if (section.getUuid().equalsIgnoreCase(HISTORY_SECTION_UUID)) continue;
				for (CatalogItem item : section.getItems()) {
					// A pack offers its sub-items, and a single puzzle offers itself.
					List<CatalogItem> candidates = item.getSubItemCount() > 0 ? item.getSubItems() : Collections.singletonList(item);
					// A free or bought pack makes all its sub-items free; otherwise each candidate
					// must be free on its own.
					boolean packFree = item.getPrice() == 0 || isBundleOwned(item.getUuid());
					for (CatalogItem c : candidates) {
						if (result.size() >= max) break;
						// Puzzles already completed or already listed are left out.
						if ((packFree || c.getPrice() == 0) && findBundle(c.getUuid()) == null && !result.contains(c)) result.add(c);
					}
				}
			}
		}
		if (callback != null) callback.onResult(result);
	}

	// ---- user lists --------------------------------------------------------------------------

	public synchronized void addFavourite(CatalogItem item) {
		favourites.addPuzzle(item, true);
		// Each user list is saved to its own store immediately after the change.
		favourites.save();
	}

	public synchronized void removeFavourite(String uuid) {
		if (favourites.removePuzzlesByName(uuid, true)) favourites.save();
	}

	public synchronized boolean isFavourite(String uuid) {
		return !favourites.findPuzzles(uuid, false).isEmpty();
	}

	public synchronized void addDownloaded(CatalogItem item) {
		downloads.addPuzzle(item, true);
		downloads.save();
	}

	public synchronized void removeDownload(String uuid) {
		if (downloads.removePuzzlesByName(uuid, true)) downloads.save();
	}

	public synchronized boolean isDownloaded(String uuid) {
		return !downloads.findPuzzles(uuid, false).isEmpty();
	}

	public synchronized void addPurchased(CatalogItem item) {
		purchases.addPuzzle(item, true);
		purchases.save();
		// The catalog item's cached state is reset and every listener rebuilds, since ownership
		// changes what the catalog shows.
		repository.resetPuzzle(item.getUuid());
		notifyMajorChange();
	}

	/** Result: Boolean, true when the purchase was found and removed. */
	public void deletePurchase(String uuid, ResultCallback callback) {
		boolean removed;
		// The store change happens under the lock, while listeners and the callback run outside
		// it.
		synchronized (this) {
			removed = purchases.removePuzzlesByName(uuid, true);
			if (removed) {
				purchases.save();
				repository.resetPuzzle(uuid);
			}
		}
		if (removed) notifyMajorChange();
		if (callback != null) callback.onResult(removed);
	}

	/** Owned when bought, alone or as part of a bought pack. */
	public synchronized boolean isBundleOwned(String uuid) {
		// Owned when stored directly as a purchase or found nested inside a purchased item.
		return !purchases.findPuzzles(uuid, false).isEmpty() || !purchases.findNestedPuzzles(uuid, false).isEmpty();
	}

	/**
	 * Both subscription checks report the ad-free flag, whatever uuid is passed.
	 */
	public boolean isSubscriptionActive(String uuid) { return isAdFree(); }

	public boolean isMysterySubscriptionActive(String uuid) { return isAdFree(); }

	/** Deletes the downloaded image and paused games of an item; a deletable catalog item leaves its section. */
	public void deleteItem(String uuid, boolean notify) {
		// The image goes first, then the paused games under the lock.
		deleteImage(uuid);
		synchronized (this) {
			if (pausedGames.removePuzzlesByName(uuid, true)) pausedGames.save();
		}
		for (PuzzleEntry section : repository.getSections()) {
			List<CatalogItem> items = new ArrayList<>(section.getItems());
			for (Iterator<CatalogItem> iter = items.iterator(); iter.hasNext(); ) {
				CatalogItem item = iter.next();
				// Matching items that are not deletable stay in their section.
				if (item.getUuid().equalsIgnoreCase(uuid) && item.isDeletable()) iter.remove();
			}
			// Only sections that actually lost an item are written back to the repository and
			// announced, and only when notify is true.
			if (items.size() != section.getItems().size()) {
				section.setItems(items);
				repository.updateSectionItems(section.getUuid(), items, true);
				if (notify) notifySectionChanged(section.getUuid());
			}
		}
	}

	public void deleteItem(String uuid) { deleteItem(uuid, true); }

	private void deleteImage(String uuid) {
		// Images are stored as the uuid plus ".jpg"; a missing file is ignored and a failed delete
		// is only logged.
		File image = new File(Utility.getImagesPath(context), uuid + ".jpg");
		if (image.exists() && !image.delete()) Utility.logDebug("PlayerProfile", "unable to delete " + image);
	}

	// ---- listeners ---------------------------------------------------------------------------

	public void addListener(PuzzleManagerListener listener) {
		synchronized (listeners) {
			// Null and repeated listeners are ignored.
			if (listener != null && !listeners.contains(listener)) listeners.add(listener);
		}
	}

	public void removeListener(PuzzleManagerListener listener) {
		synchronized (listeners) { listeners.remove(listener); }
	}

	private List<PuzzleManagerListener> listenersCopy() {
		// Notifications iterate this copy, so a listener may add or remove listeners while being
		// called.
		synchronized (listeners) { return new ArrayList<>(listeners); }
	}

	private void notifySectionChanged(String sectionId) {
		// Before the repository exists nothing is notified; each section with the id is announced
		// with its position.
		List<PuzzleEntry> sections = repository == null ? new ArrayList<PuzzleEntry>() : repository.getSections();
		for (int i = 0; i < sections.size(); i++) {
			if (sections.get(i).getUuid().equalsIgnoreCase(sectionId)) {
				for (PuzzleManagerListener l : listenersCopy()) l.onSectionChanged(sectionId, i, 0);
			}
		}
	}

	private void notifyMajorChange() {
		for (PuzzleManagerListener l : listenersCopy()) l.onMajorChange();
	}

	// ---- ads ---------------------------------------------------------------------------------

	public synchronized boolean isAdFree() { return adFree; }

	/** A rewarded video has loaded and its reward has not been earned yet. */
	public synchronized boolean isVideoAvailable() { return rewardedReady; }

	/** Ad clicks per hundred impressions. */
	public synchronized double getCtr() {
		// For example, 30 banner and 10 native loads with 2 clicks give 2 × 100 / 40 = 5.0;
		// interstitial clicks count while interstitial loads do not.
		int shown = stat("bannerLoaded") + stat("nativeLoaded");
		if (shown == 0) return 0;
		return (stat("bannerClicked") + stat("nativeClicked") + stat("interstitialClicked")) * 100.0 / shown;
	}

	public void onBannerLoaded() { count("bannerLoaded"); }

	public void onBannerClicked() { count("bannerClicked"); }

	public void onNativeLoaded() { count("nativeLoaded"); }

	public void onNativeClicked() { count("nativeClicked"); }

	public void onInterstitialClicked() { count("interstitialClicked"); }

	public synchronized void onRewardedLoaded() {
		// The flag is set on load and cleared when the rewarded ad is clicked.
		rewardedReady = true;
		count("rewardedLoaded");
	}

	public synchronized void onRewardedClicked() {
		rewardedReady = false;
		count("rewardedClicked");
	}

	private synchronized int stat(String key) {
		Integer value = adStats.get(key);
		// Counters never seen read as zero.
		return value == null ? 0 : value;
	}

	private synchronized void count(String key) {
		// Every counted event rewrites the whole profile file.
		adStats.put(key, stat(key) + 1);
		save();
	}

	// ---- account -----------------------------------------------------------------------------

	public synchronized UserProfile getProfile() { return user; }

	public synchronized void setProfile(UserProfile profile) {
		// Setting null signs out just as clearSession does.
		this.user = profile;
		save();
	}

	public synchronized boolean isSignedIn() { return user != null && user.isValid(); }

	/**
	 * Without a valid account the guest id stands in as the user id.
	 */
	public synchronized String getUserId() { return isSignedIn() ? user.getUserId() : guestId; }

	public synchronized String getDisplayName() { return isSignedIn() ? user.getName() : ""; }

	public boolean isSyncing() { return syncing; }

	public synchronized String getDeviceStatus() {
		// A one-line summary combining the ids, wallet, list sizes, device model and platform SDK
		// level.
		return "id: " + getUserId() + ", coins: " + coins + ", stars: " + stars + ", completed: " + history.size()
				+ ", paused: " + pausedGames.getPuzzles().size() + ", adFree: " + adFree + ", sdk: " + Build.VERSION.SDK_INT + ", " + Build.MODEL;
	}

	/** Signs the account out (the progress stays). */
	public synchronized void clearSession() {
		// Only the account goes; guest id, wallet and history are kept.
		user = null;
		save();
	}

	/** Starts over as a new guest: wallet, history, claims and lists are cleared. */
	public void reset() {
		synchronized (this) {
			// A new guest id and creation time make this a new guest; the record counter and the
			// signed-in account are left as they are.
			guestId = UUID.randomUUID().toString();
			created = System.currentTimeMillis();
			coins = 0;
			stars = 0;
			adFree = false;
			pieceCount = 0;
			secondsPlayed = 0;
			gamesCompleted = 0;
			rewardVideos = 0;
			history.clear();
			claims.clear();
			adStats.clear();
			for (PuzzleStore store : new PuzzleStore[]{favourites, downloads, purchases, pausedGames}) {
				// Each list is emptied and saved separately.
				store.clear();
				store.save();
			}
			for (PuzzleEntry section : repository.getSections()) {
				for (CatalogItem item : section.getItems()) item.resetState();
			}
			save();
		}
		// Listeners are called after the lock is released.
		notifyMajorChange();
	}

	/** Uploads the progress to the account and takes the server's newest copy; result Boolean. */
	public void syncAccount(final ResultCallback callback) {
		if (!isSignedIn()) {
			if (callback != null) callback.onResult(false);
			return;
		}
		// The flag stays set until the server answers either way.
		syncing = true;
		CdnConfig.syncAccount(getUserId(), progressToJson(), new CdnConfig.ApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// True is reported whenever the server answers, whether or not the answer carried
				// progress.
				applyServerProgress(response);
				syncing = false;
				if (callback != null) callback.onResult(true);
			}

			@Override
			public void onError(Exception error) {
				syncing = false;
				Utility.logInfo("PlayerProfile", "syncAccount failed: " + error);
				if (callback != null) callback.onResult(false);
			}
		});
	}

	/** Restores the account's progress from the server; result Boolean. */
	public void syncProgress(final ResultCallback callback) {
		if (!isSignedIn()) {
			if (callback != null) callback.onResult(false);
			return;
		}
		syncing = true;
		CdnConfig.syncProgress(getUserId(), new CdnConfig.ApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// Here the callback reports whether progress was actually restored.
				boolean restored = applyServerProgress(response);
				syncing = false;
				if (callback != null) callback.onResult(restored);
			}

			@Override
			public void onError(Exception error) {
				syncing = false;
				if (callback != null) callback.onResult(false);
			}
		});
	}

	/** Deletes the account on the server; result Boolean. */
	public void deleteUser(final ResultCallback callback) {
		if (!isSignedIn()) {
			if (callback != null) callback.onResult(false);
			return;
		}
		CdnConfig.deleteUser(getUserId(), new CdnConfig.ApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// Success needs a "deleted": true field in the answer; local state is not touched
				// either way.
				if (callback != null) callback.onResult(response != null && response.optBoolean("deleted", false));
			}

			@Override
			public void onError(Exception error) {
				if (callback != null) callback.onResult(false);
			}
		});
	}

	private boolean applyServerProgress(JSONObject response) {
		JSONObject progress = response == null ? null : response.optJSONObject("progress");
		// Without a "progress" object nothing changes and false is returned.
		if (progress == null) return false;
		synchronized (this) {
			// Wallet, statistics, history and claims are replaced by the server copy; guest id, ad
			// counters and account stay local.
			readProgress(progress);
			JSONArray bought = progress.optJSONArray("purchases");
			if (bought != null) {
				// Purchases are replaced only when the server sends a list; entries
				// CatalogItem.fromJson cannot read are skipped.
				purchases.clear();
				for (int i = bought.length() - 1; i >= 0; i--) {
					CatalogItem item = CatalogItem.fromJson(bought.optJSONObject(i));
					if (item != null) purchases.addPuzzle(item, true);
				}
				purchases.save();
				for (PuzzleEntry section : repository.getSections()) {
					// Cached catalog state is reset so items show the new ownership.
					for (CatalogItem item : section.getItems()) item.resetState();
				}
			}
			save();
		}
		notifyMajorChange();
		return true;
	}

	// ---- storage -----------------------------------------------------------------------------

	private synchronized JSONObject progressToJson() {
		JSONObject job = new JSONObject();
		try {
			// A failing put is reported and the partly filled object is still returned.
			job.put("created", created);
			job.put("updated", updated);
			job.put("coins", coins);
			job.put("stars", stars);
			job.put("adFree", adFree);
			job.put("pieceCount", pieceCount);
			job.put("secondsPlayed", secondsPlayed);
			job.put("gamesCompleted", gamesCompleted);
			job.put("rewardVideos", rewardVideos);
			job.put("nextRecordId", nextRecordId);
			JSONArray records = new JSONArray();
			for (PuzzleRecord record : history) records.put(record.toJson());
			job.put("history", records);
			job.put("claims", new JSONObject(claims));
			// Purchases are included for the server; save strips them because the purchase store
			// keeps its own file.
			if (purchases != null) job.put("purchases", purchases.toJson().getJSONArray("items"));
		} catch (Exception e) {
			Utility.reportException(e);
		}
		return job;
	}

	private synchronized void readProgress(JSONObject job) {
		// Missing times keep their current values, while the other fields fall back to zero, false
		// or 1.
		created = job.optLong("created", created);
		updated = job.optLong("updated", updated);
		coins = job.optInt("coins", 0);
		stars = job.optInt("stars", 0);
		adFree = job.optBoolean("adFree", false);
		pieceCount = job.optLong("pieceCount", 0);
		secondsPlayed = job.optLong("secondsPlayed", 0);
		gamesCompleted = job.optInt("gamesCompleted", 0);
		rewardVideos = job.optInt("rewardVideos", 0);
		nextRecordId = job.optLong("nextRecordId", 1);
		history.clear();
		JSONArray records = job.optJSONArray("history");
		// Missing or unreadable records are skipped.
		for (int i = 0; records != null && i < records.length(); i++) {
			PuzzleRecord record = PuzzleRecord.fromJson(records.optJSONObject(i));
			if (record != null) history.add(record);
		}
		claims.clear();
		JSONObject jClaims = job.optJSONObject("claims");
		if (jClaims != null) {
			for (Iterator<String> keys = jClaims.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// A claim without a numeric time reads as 0.
				claims.put(key, jClaims.optLong(key));
			}
		}
	}

	private synchronized void readProfile() {
		try {
			if (profileFile.exists()) {
				// The file is read whole as UTF-8; any failure is reported and loading continues
				// with whatever was already applied.
				JSONObject job = new JSONObject(new String(Files.readAllBytes(profileFile.toPath()), StandardCharsets.UTF_8));
				readProgress(job);
				// A missing id reads as empty, which leads to a new guest below.
				guestId = job.optString("guestId", "");
				JSONObject jStats = job.optJSONObject("adStats");
				adStats.clear();
				if (jStats != null) {
					for (Iterator<String> keys = jStats.keys(); keys.hasNext(); ) {
						String key = keys.next();
						adStats.put(key, jStats.optInt(key));
					}
				}
				JSONObject jUser = job.optJSONObject("user");
				user = jUser != null ? UserProfile.fromJson(jUser) : null;
			}
		} catch (Exception e) {
			Utility.reportException(e);
		}
		// With no file or no guest id, a new guest is made with the current time as its start and
		// written out at once.
		if (guestId.length() == 0) {
			guestId = UUID.randomUUID().toString();
			created = System.currentTimeMillis();
			save();
		}
	}

	private synchronized void save() {
		try {
			// Every save stamps the update time.
			updated = System.currentTimeMillis();
			JSONObject job = progressToJson();
			job.remove("purchases");
			job.put("guestId", guestId);
			job.put("adStats", new JSONObject(adStats));
			if (user != null) job.put("user", user.toJson());
			File dir = profileFile.getParentFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			// Written to a temp file first; the profile file changes only by the rename, so an
			// interrupted write leaves the previous file in place.
			File tmp = new File(dir, PROFILE_FILE + ".tmp");
			Files.write(tmp.toPath(), job.toString().getBytes(StandardCharsets.UTF_8));
			// A failed rename is only logged, and the previous profile file stays.
			if (!tmp.renameTo(profileFile)) Utility.logDebug("PlayerProfile", "unable to store the profile");
		} catch (Exception e) {
			Utility.reportException(e);
		}
	}
}
