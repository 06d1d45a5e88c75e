/*
 * Builds the ordered list of puzzle sections the app shows, from an encrypted JSON list kept in
 * app storage, and keeps that list current. At construction, loadList picks a source. On debug
 * devices a debug asset is used if present. Otherwise the stored file is used, merged with the
 * default list asset. If that fails, the default asset is used and written as the new stored file.
 * loadSections turns the chosen JSON into PuzzleEntry objects, keeps those available at the
 * current usage count, and sorts them by index. Later, refresh fetches items changed since
 * lastUpdateTime, merges them into matching sections and re-saves the whole list through toJson.
 */
package app.puzzles;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.CdnConfig;
import app.util.AppPreferences;
import app.util.Utility;

public class PuzzleListRepository {
	/**
	 * readList uses this key to decrypt, and saveList, loadDebugList and loadDefaultList use it to
	 * encrypt, so a stored file only reads back while the key stays the same.
	 */
	private static final String DATA_PRIVATE_KEY = "LIST_DATA_KEY_PLACEHOLDER";

	/**
	 * Read from the list JSON by loadSections and written back by toJson; each keeps its default
	 * when the loaded list lacks the key.
	 */
	private int version = 0;
	private long lastUpdateTime = 0;
	/**
	 * Set at construction and again at the start of every refresh, whether or not the fetch
	 * succeeds.
	 */
	private long lastCheckTime = 0;
	private String listFilePath = "";
	/**
	 * Refresh replaces these only with URLs longer than 10 characters.
	 */
	private String httpBaseUrl = "https://api.example/";
	private String imageBaseUrl = "https://images.example/";

	private Context context;
	private String defaultListAsset = "assets/lists/DefaultPuzzleList.json";
	private String debugListAsset = "assets/lists/DebugPuzzleList.json";
	/**
	 * Read once at construction; loadSections keeps only sections whose isAvailableAt accepts this
	 * count.
	 */
	private int usageCount;
	/**
	 * Sorted by index after loading and handed out as-is by getSections, so callers share this
	 * list.
	 */
	private ArrayList<PuzzleEntry> sections = new ArrayList<>();


	/**
	 * Loading runs synchronously here, and listFilePath must be set before loadSections because
	 * loadList reads and writes that file.
	 */
	public PuzzleListRepository(Context context) {
		this.context = context;
		this.lastCheckTime = new Date().getTime();
		this.usageCount = AppPreferences.getInstance(context).getInt("appUsageCounter", 0);
		this.listFilePath = Utility.getListDataPath(context) + "/PuzzleList.data";
		loadSections();
	}

	/**
	 * Returns a new merged list when the default asset's version is higher than the stored one.
	 * Returns localList itself, changed in place, when standard sections had to be repaired.
	 * Otherwise, or on any error, it returns null and loadList keeps the stored list. Example:
	 * stored version 3 and asset version 4 take the merge path; 4 and 4 take the repair path.
	 */
	private JSONObject mergeWithRemoteList(JSONObject localList) {
		JSONObject rc = null;
		try {
			JSONObject remoteList = readList(defaultListAsset, true);
			if(remoteList != null) {
				int oldVersion = localList.getInt("version");
				int newVersion = remoteList.getInt("version");
				if (newVersion > oldVersion) {
					Utility.logInfo("MainPuzzleList", "updateCurrentList -> old:" + oldVersion + " new:" + newVersion);
					rc = new JSONObject();
					rc.put("version", remoteList.getInt("version"));
					rc.put("httpBaseUrl", remoteList.getString("httpBaseUrl"));
					rc.put("imageBaseUrl", remoteList.getString("imageBaseUrl"));
					// Takes the later of the two times so the next refresh does not ask again for
					// changes already covered.
					rc.put("lastUpdateTime", Math.max(localList.getLong("lastUpdateTime"), remoteList.getLong("lastUpdateTime")));
					JSONArray currentSections = localList.getJSONArray("sections");
					JSONArray newSections = remoteList.getJSONArray("sections");
					JSONArray mergedList = new JSONArray();

					// those up to 9 are from local
					for (int i = 0; i < currentSections.length(); ++i) {
						JSONObject local = (JSONObject) currentSections.get(i);
						int index = local.getInt("index");
						if (index < 10) {
							for (int n = 0; n < newSections.length(); ++n) {
								JSONObject remote = (JSONObject) newSections.get(n);
								if (remote.getInt("index") == index) {
									// the display fields come from the new list
									String title = remote.getString("title");
									String titleImage = remote.getString("titleImage");
									boolean titleVisibility = remote.getBoolean("titleVisibility");
									int itemsWidthWeight = remote.getInt("itemsWidthWeight");
									int displayLimit = remote.getInt("displayLimit");

									local.put("title", title);
									local.put("titleImage", titleImage);
									local.put("titleVisibility", titleVisibility);
									local.put("itemsWidthWeight", itemsWidthWeight);
									local.put("displayLimit", displayLimit);

									break;
								}
							}
							// Added even when the asset has no section with that index, in which
							// case it is kept unchanged.
							mergedList.put(local);
						}
					}

					// from the new list add only those that are equal or over 10
					for (int n = 0; n < newSections.length(); ++n) {
						JSONObject remote = (JSONObject) newSections.get(n);
						if (remote.getInt("index") >= 10) {
							mergedList.put(remote);
						}
					}

					rc.put("sections", mergedList);
				} else {
					// Version is not newer, so instead of merging, three known standard sections
					// are checked and repaired in the stored list.
					int usageCount = AppPreferences.getInstance(context).getInt("appUsageCounter", 0);

					// ensure the standard sections aren't missing from the current list
					JSONArray currentSections = localList.getJSONArray("sections");
					JSONArray newSections = remoteList.getJSONArray("sections");
					if(currentSections != null && newSections != null) {

                        boolean hasReportedMissingSectionOnce = AppPreferences.getInstance(context).getBoolean("hasReportedMissingSection", false);

                        boolean recentMissing = true;
						boolean trendingMissing = true;
						boolean thirdMissing = true;
						boolean recentFilled = false;
						boolean trendingFilled = false;
						boolean thirdFilled = false;

						// only checked after the app has been used a few times
						if(usageCount > 3 && (currentSections.length() < newSections.length() || hasReportedMissingSectionOnce )) {

							// Resets the flag that reportMissingSection sets.
							AppPreferences.getInstance(context).putString("hasReportedMissingSection", "false");

							Utility.logDebug("MainPuzzleList", "updateCurrentList -> potentially missing sections, current: " + currentSections.length() + " vs " + newSections.length());

							// For each of the three known uuids: found with items marks it
							// present; found empty takes the asset's items and marks it filled;
							// not found leaves it missing so it is appended below.
							for (int i = 0; i < currentSections.length(); ++i) {
								JSONObject local = (JSONObject) currentSections.get(i);
								String uuid = local.getString("uuid");
								if (uuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538")) {
									JSONArray items = local.getJSONArray("items");
									if (items == null || items.length() <= 0) {
										JSONObject remoteSection = findSectionByUuid(newSections, "38EF3D7D-15EB-469E-AC97-9529BB836538");
										if (remoteSection != null) {
											JSONArray remoteItems = remoteSection.getJSONArray("items");
											if (remoteItems != null) {
												// add items
												local.put("items", remoteItems);
												recentMissing = false;
												recentFilled = true;
											}
										}
									} else {
										recentMissing = false;
									}
								} else if (uuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685")) {
									JSONArray items = local.getJSONArray("items");
									if (items == null || items.length() <= 0) {
										JSONObject remoteSection = findSectionByUuid(newSections, "463A187A-030A-461E-AC81-04654C980685");
										if (remoteSection != null) {
											JSONArray remoteItems = remoteSection.getJSONArray("items");
											if (remoteItems != null) {
												// add items
												local.put("items", remoteItems);
												trendingMissing = false;
												trendingFilled = true;
											}
										}
									} else {
										trendingMissing = false;
									}
								} else if (uuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
									JSONArray items = local.getJSONArray("items");
									if (items == null || items.length() <= 0) {
										JSONObject remoteSection = findSectionByUuid(newSections, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
										if (remoteSection != null) {
											JSONArray remoteItems = remoteSection.getJSONArray("items");
											if (remoteItems != null) {
												// add items
												local.put("items", remoteItems);
												thirdMissing = false;
												thirdFilled = true;
											}
										}
									} else {
										thirdMissing = false;
									}
								}

								// Stops scanning once all three are known to be present.
								if(!recentMissing && !trendingMissing && !thirdMissing) {
									break;
								}
							}

							// Any missing or filled section means the list is returned as changed,
							// even if the asset lacks a missing section and nothing gets appended.
							if(recentMissing || trendingMissing || thirdMissing || recentFilled || trendingFilled || thirdFilled ) {
								if (recentMissing ) {
									JSONObject remoteSection = findSectionByUuid(newSections, "38EF3D7D-15EB-469E-AC97-9529BB836538");
									if (remoteSection != null) {
										// Appends the asset's section object itself to the end of
										// the stored list; sortSections orders it later by index.
										currentSections.put(remoteSection);
										Utility.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
									}
								}
								if (trendingMissing ) {
									JSONObject remoteSection = findSectionByUuid(newSections, "463A187A-030A-461E-AC81-04654C980685");
									if (remoteSection != null) {
										currentSections.put(remoteSection);
										Utility.logDebug("MainPuzzleList", "updateCurrentList -> missing Trending added");
									}
								}
								if (thirdMissing ) {
									JSONObject remoteSection = findSectionByUuid(newSections, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
									if (remoteSection != null) {
										currentSections.put(remoteSection);
										Utility.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
									}
								}
								rc = localList;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A missing key throws and lands here, giving null; local sections may already have
			// been changed in place by then.
			Utility.reportException(e);
			rc = null;
		}
		return rc;
	}

	/**
	 * Sections whose toJson returns null are left out of the saved file.
	 */
	private JSONArray sectionsToJsonArray() {
		JSONArray rc = new JSONArray();

		for (int i=0; i<sections.size(); ++i) {
			JSONObject jSection = sections.get(i).toJson(true, false);
			if (jSection!=null) rc.put(jSection);
		}

		return rc;
	}

	/**
	 * Writes the same keys loadSections reads, so a saved list reloads with the same version,
	 * time, URLs and sections.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject rc = new JSONObject();
		rc.put("version", this.version);
		rc.put("lastUpdateTime", this.lastUpdateTime);
		rc.put("httpBaseUrl", this.httpBaseUrl);
		rc.put("imageBaseUrl", this.imageBaseUrl);
		rc.put("sections", sectionsToJsonArray());
		return rc;
	}

	/**
	 * Returns null when the path is absent, the text is empty, decryption yields nothing, or the
	 * list has 5 or fewer sections; errors are reported and also give null. Example: a list with 5
	 * sections is rejected and one with 6 is accepted.
	 */
	private JSONObject readList(String path, boolean decrypt)
	{
		JSONObject rc = null;
		try {
			if (Utility.assetExists(context, path)) {
				String jsonText = Utility.readAssetText(context, path);
				if(jsonText != null && jsonText.length() > 0) {
					String text = jsonText;
					if(decrypt) {
						text = Utility.decryptAes(DATA_PRIVATE_KEY, jsonText);
					}
					if(text != null && text.length() > 0) {
						JSONObject list = new JSONObject(text);
						// A list without a sections key throws here and ends in the catch below
						// rather than in this branch.
						if(list.getJSONArray("sections") == null || list.getJSONArray("sections").length() <= 5) {
							Utility.logError("MainPuzzleList", "we have an invalid list!!", new Exception("MainPuzzleList -> getJSONObjectFromFile"));
						} else {
							Utility.logInfo("MainPuzzleList", "we have a valid list");
							rc = list;
						}
					}
				}
			}
		} catch (Exception e) { Utility.reportException(e); }
		return rc;
	}

	/**
	 * Order of sources: debug asset, then stored file merged with the default asset, then the
	 * default asset alone.
	 */
	private JSONObject loadList() {
		JSONObject rc = null;

		// On a debug device the debug asset wins and also overwrites the stored file.
		if (Utility.isDebugDevice() && Utility.assetExists(context, debugListAsset)) {
			rc = loadDebugList();
			if (rc!=null) {
				return rc;
			}
		}

		rc = readList(listFilePath, true);
		// A missing, empty, unreadable or too-short stored list falls back to the default asset,
		// which replaces the stored file.
		if(rc == null) {
			// if anything goes wrong just load asset....
			rc = loadDefaultList();
		}
		else
		{
			// The merged result is only used in memory here; the stored file keeps its old
			// contents until saveList runs.
			JSONObject newList = mergeWithRemoteList(rc);
			if(newList != null) {
				rc = newList;
			}
		}

		return rc;
	}

	/**
	 * Carries the outcome of fetchRemoteUpdates to refresh.
	 */
	private interface FetchCallback
	{
		void onError(Exception e);
		void onUpdate(HashMap<String, ArrayList<CatalogItem>> updateMap, long lastUpdateTime, String httBaseUrl, String imageBaseUrl, long serverTime);
		void onNoChange(String httBaseUrl, String imageBaseUrl, long serverTime);
	}

	public interface RefreshCallback
	{
		void onRefreshed(boolean hasChanged, long time, HashMap<String, String> map);
	}

	/**
	 * Asks CdnConfig for changes since lastUpdate and groups each sectionDetails entry by its
	 * sectionId into lists of CatalogItem. The returned time is the largest "updated" value,
	 * starting from the current lastUpdateTime. Example: lastUpdateTime 1000 and entries updated
	 * 1200 and 1100 give 1200.
	 */
	private void fetchRemoteUpdates(final long lastUpdate, final FetchCallback callback) {
		try {
			CdnConfig.fetchUpdates(lastUpdate, new CdnConfig.ApiCallback() {
				@Override
				public void onSuccess(JSONObject responseObject) {
					try {
						if(responseObject != null) {

							// A response without URLs passes the current ones on, so refresh sees
							// no change for them.
							String responseBaseUrl = responseObject.optString("httpBaseUrl", httpBaseUrl);
							String responseImageBaseUrl = responseObject.optString("imageBaseUrl", imageBaseUrl);

							// Falls back to the device clock when the server sends no time.
							long responseTime = responseObject.optLong("serverDateTime", new Date().getTime());

							JSONArray updateList = responseObject.optJSONArray("sectionDetails");
							if(updateList != null && updateList.length() > 0) {
								long cancelTime = lastUpdateTime;
								HashMap<String, ArrayList<CatalogItem>> updateMap = new HashMap<>();
								for(int i = 0; i < updateList.length(); ++i) {
									JSONObject curItem = updateList.getJSONObject(i);
									if(curItem != null) {
										String sectionUuid = curItem.optString("sectionId", "");
										long curCancelTime = curItem.optLong("updated", lastUpdateTime);

										if(sectionUuid.length() > 0) {
											// Raised before the item is parsed, so an entry that
											// CatalogItem.fromJson rejects still moves the time
											// forward.
											cancelTime = Math.max(curCancelTime, cancelTime);

											CatalogItem itemSpec = CatalogItem.fromJson(curItem);
											if (itemSpec != null) {
												if (!updateMap.containsKey(sectionUuid))
													updateMap.put(sectionUuid, new ArrayList<CatalogItem>());
												updateMap.get(sectionUuid).add(itemSpec);
											}
										}
									}
								}

								// Entries present but none usable are reported as no change, not
								// as an error.
								if(updateMap.size() > 0) {
									if(callback != null)
										callback.onUpdate(updateMap, cancelTime, responseBaseUrl, responseImageBaseUrl, responseTime);
								} else {
									if(callback != null)
										callback.onNoChange(responseBaseUrl, responseImageBaseUrl, responseTime);
								}
							} else {
								if(callback != null)
									callback.onNoChange(responseBaseUrl, responseImageBaseUrl, responseTime);
							}
						} else {
							if (callback != null)
								callback.onError(new Exception("null responseObject"));
						}
					}
					catch (Exception e) {
						// Exceptions thrown inside callback.onUpdate or onNoChange also land here,
						// so onError can follow one of them.
						if (callback != null)
							callback.onError(e);
						Utility.logInfo("MainPuzzleList", e.getMessage());
					}
				}

				@Override
				public void onError(Exception ex) {
					if (callback != null) {
						callback.onError(ex);
					}
				}

			});
		} catch (Exception e) {
			if (callback != null) {
				callback.onError(e);
			}
			Utility.logInfo("MainPuzzleList", e.getMessage());
		}
	}

	/**
	 * Case-insensitive match on uuid, first hit wins; null for no match, null input, or a section
	 * without a uuid, which throws and stops the search.
	 */
	private JSONObject findSectionByUuid(JSONArray sections, String uuid)
	{
		JSONObject rc = null;

		if (sections!=null && uuid!=null) {
			try {
				for (int i = 0; i < sections.length(); ++i) {
					JSONObject section = (JSONObject) sections.get(i);
					if (section != null && section.getString("uuid").equalsIgnoreCase(uuid)) {
						rc = section;
						break;
					}
				}
			} catch (Exception e) { Utility.reportException(e); }
		}

		return rc;
	}

	/**
	 * Fields keep their current values for keys the list lacks. Each section is created, filtered
	 * by usage count, prepared and finished before it is added. An exception part-way through
	 * keeps the sections added so far but skips sorting.
	 */
	private void loadSections() {
		try {
			JSONObject jList = loadList();
			if (jList!=null) {
				this.version = jList.optInt("version", this.version);
				this.lastUpdateTime = jList.optLong("lastUpdateTime", this.lastUpdateTime);
				this.httpBaseUrl = jList.optString("httpBaseUrl", this.httpBaseUrl);
				this.imageBaseUrl = jList.optString("imageBaseUrl", this.imageBaseUrl);
				JSONArray jSections = jList.getJSONArray("sections");
				if (jSections!=null) {
					for (int i=0; i<jSections.length(); ++i) {
						PuzzleEntry section = PuzzleEntry.create(jSections.getJSONObject(i), true);
						if(section.isAvailableAt(this.usageCount)) {
							section.prepare();
							section.finishLoading();
							sections.add(section);
						}
					}
					sortSections();
				}
			}
		} catch (Exception e) { Utility.reportException(e); }
	}

	/**
	 * Reads the debug asset unencrypted and stores it encrypted; the stored file is deleted only
	 * once the asset has been read.
	 */
	private JSONObject loadDebugList() {
		JSONObject rc = null;
		try {
			// load and store a master file
			rc = readList(debugListAsset, false);
			if (rc!=null) {
				Utility.deleteRecursive(listFilePath);
				String text = rc.toString();
				Utility.writeTextFile(listFilePath, Utility.encryptData(DATA_PRIVATE_KEY, text));
			}
		} catch (Exception e) {
			Utility.reportException(e);
			rc = null;
		}
		return rc;
	}

	private JSONObject loadDefaultList() {
		JSONObject rc = null;
		try {
			// load and store a master file
			Utility.deleteRecursive(listFilePath);
			rc = readList(defaultListAsset, true);
			if (rc!=null) {
				String text = rc.toString();
				Utility.writeTextFile(listFilePath, Utility.encryptData(DATA_PRIVATE_KEY, text));
			}
		} catch (Exception e) {
			Utility.reportException(e);
			rc = null;
		}
		return rc;
	}

	/**
	 * Writes the in-memory state, so sections filtered out by usage count at load are missing from
	 * the saved file.
	 */
	private boolean saveList() {
		boolean rc = false;
		try {
			JSONObject o = toJson();
			if (o!=null) {
				String j = o.toString();
				Utility.writeTextFile(listFilePath, Utility.encryptData(DATA_PRIVATE_KEY, j));
				rc = true;
			}
		} catch (Exception e) { Utility.reportException(e); }
		return rc;
	}

	/**
	 * Asynchronous; the callback gets false and -1 with a null map on error, and the server time
	 * otherwise.
	 */
	public void refresh(final RefreshCallback callback) {
		this.lastCheckTime = new Date().getTime();
		fetchRemoteUpdates(getLastUpdateTime(), new FetchCallback() {

			@Override
			public void onError(Exception e) {
				if(callback != null) {
					callback.onRefreshed(false, -1, null);
				}
				if(e != null) {
					Utility.logInfo("MainPuzzleList", e.getMessage());
				}
			}

			@Override
			public void onUpdate(HashMap<String, ArrayList<CatalogItem>> updateMap, long cancelTimeLong, String httpBaseUrl, String imageBaseUrl, long responseTime) {
				// replace old time with new
				lastUpdateTime = cancelTimeLong;
				// Takes the new lastUpdateTime first; URLs of 10 characters or fewer are ignored
				// and the current ones kept.
				PuzzleListRepository.this.httpBaseUrl = (httpBaseUrl == null || httpBaseUrl.length() <= 10) ? PuzzleListRepository.this.httpBaseUrl : httpBaseUrl;
				PuzzleListRepository.this.imageBaseUrl = (imageBaseUrl == null || imageBaseUrl.length() <= 10) ? PuzzleListRepository.this.imageBaseUrl : imageBaseUrl;

				HashMap<String, String> resultMap = new HashMap<>();
				// Each fetched item is merged at position 0 of the section with the same uuid; a
				// section is marked UPDATED when any merge reports success. Updates for sections
				// not loaded are dropped.
				for(PuzzleEntry section : sections) {
					if(updateMap.containsKey(section.getUuid())) {
						for(CatalogItem item : updateMap.get(section.getUuid())) {
							if(section.mergeItem(0, item)) {
								item.applySubscriptionTiers();
								resultMap.put(section.getUuid(), "UPDATED");
							}
						}
					}
				}

				// save our changes
				PuzzleListRepository.this.saveList();
				// hasChanged is true even when no merge succeeded and resultMap is empty; the list
				// was saved just before with the new lastUpdateTime.
				if(callback != null) {
					callback.onRefreshed(true, responseTime, resultMap);
				}
			}

			@Override
			public void onNoChange(String httpBaseUrl, String imageBaseUrl, long responseTime) {

				// save anyway in case urls changed
				if(httpBaseUrl != null && imageBaseUrl != null) {
					// Saves only when a URL differs ignoring case; a too-short new URL is not
					// taken, but the save still runs. lastUpdateTime is left as it was.
					if(!PuzzleListRepository.this.httpBaseUrl.equalsIgnoreCase(httpBaseUrl) || !PuzzleListRepository.this.imageBaseUrl.equalsIgnoreCase(imageBaseUrl)) {
						PuzzleListRepository.this.httpBaseUrl = (httpBaseUrl.length() <= 10) ? PuzzleListRepository.this.httpBaseUrl : httpBaseUrl;
						PuzzleListRepository.this.imageBaseUrl = (imageBaseUrl.length() <= 10) ? PuzzleListRepository.this.imageBaseUrl : imageBaseUrl;
						PuzzleListRepository.this.saveList();
					}
				}

				if(callback != null) {
					callback.onRefreshed(false, responseTime, null);
				}
			}

		});
	}

	/**
	 * Resets every matching item in every section, ignoring case; nothing is saved here.
	 */
	public void resetPuzzle(String uuid) {
		for(int i = 0; i < sections.size(); ++i)
			for(int n = 0; n < sections.get(i).getItems().size(); ++n)
				if(((CatalogItem) sections.get(i).getItems().get(n)).getUuid().equalsIgnoreCase(uuid))
					((CatalogItem) sections.get(i).getItems().get(n)).resetState();
	}

	/**
	 * Null or empty input is ignored. Items are replaced in the first section whose uuid matches,
	 * and the list is saved only when keepChanges is set and a section was found.
	 */
	public void updateSectionItems(String sectionUuid, List<CatalogItem> newItems, boolean keepChanges){
		if(sectionUuid != null && newItems != null && newItems.size() > 0 && sectionUuid.length() > 0)
		{
			boolean foundSection = false;
			for(int i = 0; i < sections.size(); ++i)
			{
				PuzzleEntry section = sections.get(i);
				if(section != null && section.getUuid().equalsIgnoreCase(sectionUuid)) {
					section.setItems(newItems);
					foundSection = true;
					break;
				}
			}

			if(keepChanges && foundSection) {
				saveList();
			}
		}
	}

	/**
	 * Sets the flag that lets mergeWithRemoteList run its repair check on a later load; ignored
	 * until the app has been used more than 3 times.
	 */
	public void reportMissingSection()
	{
		int usageCount = AppPreferences.getInstance(context).getInt("appUsageCounter", 0);
		if(usageCount > 3) {
			AppPreferences.getInstance(context).putString("hasReportedMissingSection", "true");
			Utility.logDebug("MainPuzzleList", "reportMissingSection");
		}
	}

	public String getHttpBaseUrl() {
		return this.httpBaseUrl;
	}

	public String getImageBaseUrl() {
		return this.imageBaseUrl;
	}

	public long getLastCheckTime() {
		return this.lastCheckTime;
	}

	public long getLastUpdateTime() {
		return this.lastUpdateTime;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<PuzzleEntry> getSections() {
		return this.sections;
	}


	/**
	 * Orders sections by ascending index. Example: indexes 12, 1, 3 become 1, 3, 12.
	 */
	private void sortSections() {
		if(sections.size() > 0) {
			Collections.sort(sections, new Comparator<PuzzleEntry>() {
				public int compare(final PuzzleEntry object1, final PuzzleEntry object2) {
					return object1.getIndex() - object2.getIndex();
				}
			});
		}
	}

}
