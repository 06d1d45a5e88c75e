/*
 * A list cell for one catalog item whose real content is inflated asynchronously, then bound to
 * thumbnail, badge, price, progress, delete and play-history read-outs. bind() binds at once after
 * inflation; before that it stores a PendingBind, which the inflate callback applies right after
 * setupUI has found the views. The primary thumbnail loads through Glide, and its callback chain
 * (ImageLoadedCallback, RandomImageCallback, FlipStartCallback) fills two alternate views and tags
 * the ViewFlipper so startFlipping can run it. Load state and scrim colour go to an ItemListener,
 * and recycle() resets flip state and clears the images so the cell can be reused.
 */
package app.puzzle.listitem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.List;

import analytics.Analytics;
import app.puzzles.CatalogItem;
import puzzles.PackStats;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import app.util.DataCache;
import app.util.Utility;

/**
 * The flipper, alternate views, canFlip, context and overlayColor are package-private because the
 * callback classes in this package read and change them.
 */
public class PuzzleListItemLayout extends FrameLayout {
	/**
	 * Thumbnail size from the constructor; it sizes every Glide request and decides whether the
	 * history details panel is stretched.
	 */
	private int thumbnailWidth = 0;
	private int thumbnailHeight = 0;
	ViewFlipper thumbnailFlipper;
	private ImageView thumbnail;
	ImageView thumbnailAlt1;
	ImageView thumbnailAlt2;
	private LinearLayout subItemsCountHolder;
	private TextView subItemsCount;
	private LinearLayout badgeHolder;
	private ImageView badgeImage;
	private TextView badgeText;
	private LinearLayout priceHolder;
	private TextView priceTag;
	private ImageView priceUnit;
	private LinearLayout progressHolder;
	private ArcProgress progressIndicator;
	private LinearLayout deleteHolder;
	private LinearLayout historyHolder;
	private LinearLayout packProgressHolder;
	private TextView packProgressCount;
	private LinearLayout historyDetailsHolder;
	private TextView totalCoinsText;
	private TextView totalStarsText;
	/**
	 * Set by the constructor and OR'd with flipEnabled on each bind, so it only turns false again
	 * in recycle().
	 */
	boolean canFlip = false;
	/**
	 * Holds the latest bind() arguments while the layout is not yet inflated; a later bind()
	 * before inflation replaces it.
	 */
	private PendingBind pendingBind;
	
	Context context;
	/**
	 * Set true only in the inflate callback, after setupUI and the pending bind have run.
	 */
	private boolean inflated = false;
	
	//Color overlays per puzzle pack
	int overlayColor = 0;
	/**
	 * Set to 1 when a primary load starts, 2 when it succeeds, and back to 0 on failure, on each
	 * bind and on recycle.
	 */
	private int primaryImageLoadingState = 0;
	//none=0, loading=1, loaded=2
	
	public PuzzleListItemLayout(Context context, int width, int height, boolean canFlip) {
		super(context);
		// The cell fills its parent; the inflated content is added as a child later by inflate().
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.context = context;
		pendingBind = null;
		thumbnailWidth = width;
		thumbnailHeight = height;
		this.canFlip = canFlip;
	}//EOM
	
	/**
	 * Analytics is logged only when a context exists; every use here sends the value 50 as
	 * "button_click".
	 */
	private void logClickEvent(long value, String itemName) {
		if ((this.context != null)) {
			Analytics.getInstance(this.context).logEvent(itemName, value);//Simple click event
		}
		
	}//EOM
	
	/**
	 * Snapshot of the bind() arguments kept until inflation finishes; clear() drops the item and
	 * listener references when the cell is recycled.
	 */
	public class PendingBind {
		CatalogItem item;
		boolean animated;
		boolean cached;
		boolean flipEnabled;
		ItemListener listener;
		
		public PendingBind(CatalogItem item, boolean animated, boolean cached, boolean flipEnabled, ItemListener listener) {
			this.item = item;
			this.animated = animated;
			this.cached = cached;
			this.flipEnabled = flipEnabled;
			this.listener = listener;
		}//EOM
		
		public void clear() {
			this.item = null;
			this.animated = false;
			this.cached = false;
			this.flipEnabled = false;
			this.listener = null;
		}//EOM
	}//EOC
	
	//Returns true if play history was found and shown for this item, false otherwise
	private boolean bindHistoryDetails(CatalogItem item) {
		// Pack items compare the number of played packs with the sub-item count: some played shows
		// the "x/y" badge, all played shows the history holder, and none hides every holder.
		// Single items show history only when getPack returns stats. Each shown case wires click
		// handlers that swap a holder for the details panel and back.
		List<PackStats> puzzleHistory = null;
		PackStats packData = null;
		try {
			if ((item.getSubItems() != null) && (item.getSubItems().size() > 0)) {
				puzzleHistory = item.getPacks(false);
				if ((puzzleHistory != null) && (puzzleHistory.size() > 0)) {
					// For example, 3 played of 5 sub-items gives 3 < 5 and the text "3/5", while 5
					// of 5 (or more) takes the all-played branch.
					if (puzzleHistory.size() < item.getSubItems().size()) {
						//Only some packs played...show the pack progress
						packProgressHolder.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if ((packProgressHolder != null) && (historyDetailsHolder != null)) {
									//Trigger a click event
									logClickEvent(50, "button_click");
									// The badge is made invisible while the details panel,
									// animated in, shows the coin and star totals.
									packProgressHolder.setVisibility(View.INVISIBLE);
									Animation animation = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
									historyDetailsHolder.setVisibility(View.VISIBLE);
									historyDetailsHolder.startAnimation(animation);
								}
							}
						});
						historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if ((packProgressHolder != null) && (historyDetailsHolder != null)) {
									//Trigger a click event
									logClickEvent(50, "button_click");
									//Do a fade out animation and then display the appropriate view
									AlphaAnimation animation = new AlphaAnimation(1, 0);
									// Fades the details panel out over 500 ms; the badge is
									// restored only when the fade ends, so the two never show at
									// once.
									animation.setDuration(500);
									historyDetailsHolder.startAnimation(animation);
									animation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation arg0) {
											
										}

										@Override
										public void onAnimationRepeat(Animation arg0) {
											
										}

										@Override
										public void onAnimationEnd(Animation arg0) {
											// Returns to the partly-played state: badge visible,
											// history and details hidden.
											packProgressHolder.setVisibility(View.VISIBLE);
											historyHolder.setVisibility(View.GONE);
											historyDetailsHolder.setVisibility(View.GONE);
										}
									});
								}
							}
						});
						packProgressCount.setText(String.valueOf(puzzleHistory.size()) + "/" + String.valueOf(item.getSubItems().size()));
						packProgressHolder.setVisibility(View.VISIBLE);
						historyDetailsHolder.setVisibility(View.GONE);
						historyHolder.setVisibility(View.GONE);
					} else {
						//All packs played
						historyHolder.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if ((historyHolder != null) && (historyDetailsHolder != null)) {
									//Trigger a click event
									logClickEvent(50, "button_click");
									historyHolder.setVisibility(View.INVISIBLE);
									Animation animation = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
									historyDetailsHolder.setVisibility(View.VISIBLE);
									historyDetailsHolder.startAnimation(animation);
								}
							}
						});
						historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if ((historyHolder != null) && (historyDetailsHolder != null)) {
									//Trigger a click event
									logClickEvent(50, "button_click");
									//Do a fade out animation and then display the appropriate view
									AlphaAnimation animation = new AlphaAnimation(1, 0);
									animation.setDuration(500);
									historyDetailsHolder.startAnimation(animation);
									animation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation arg0) {
											
										}

										@Override
										public void onAnimationRepeat(Animation arg0) {
											
										}

										@Override
										public void onAnimationEnd(Animation arg0) {
											// Returns to the all-played state: history visible,
											// badge and details hidden.
											historyHolder.setVisibility(View.VISIBLE);
											packProgressHolder.setVisibility(View.GONE);
											historyDetailsHolder.setVisibility(View.GONE);
										}
									});
								}
							}
						});
						packProgressHolder.setVisibility(View.GONE);
						historyDetailsHolder.setVisibility(View.GONE);
						historyHolder.setVisibility(View.VISIBLE);
					}
				} else {
					//Nothing played...hide holders
					packProgressHolder.setVisibility(View.GONE);
					historyDetailsHolder.setVisibility(View.GONE);
					historyHolder.setVisibility(View.GONE);
					return false;
				}
			} else {
				// Items without sub-items use their own single pack stats instead of a list.
				packData = item.getPack(false);
				if (packData != null) {
					//Visible!
					packProgressHolder.setVisibility(View.GONE);
					historyHolder.setVisibility(View.VISIBLE);
					historyDetailsHolder.setVisibility(View.GONE);
				} else {
					packProgressHolder.setVisibility(View.GONE);
					historyDetailsHolder.setVisibility(View.GONE);
					historyHolder.setVisibility(View.GONE);
					return false;
				}
			}
		} catch (Exception ex) {
			// Any failure while choosing what to show is reported and counts as no history, which
			// lets bindItem use the loading animation.
			Utility.reportException(ex);
			return false;
		}
		//The history is shown from here on, so errors no longer change the result
		try {
			// Reaching here means puzzleHistory holds at least one entry (pack path) or packData
			// is non-null (single-item path).
			if (puzzleHistory != null) {
				//Calculate total coins and stars
				int totalCoins = 0;
				int totalStars = 0;
				// Sums over all played packs, e.g. packs with 10 and 5 coins show 15.
				for (PackStats packStats : puzzleHistory) {
					totalCoins += packStats.getCoins();
					totalStars += packStats.getStars();
				}//END FOR
				totalCoinsText.setText(String.valueOf(totalCoins));
				totalStarsText.setText(String.valueOf(totalStars));
			} else {
				totalCoinsText.setText(String.valueOf(packData.getCoins()));
				totalStarsText.setText(String.valueOf(packData.getStars()));
				// The pack paths wired their handlers above; the single-item path wires its own
				// here.
				historyHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if ((historyHolder != null) && (historyDetailsHolder != null)) {
							//Trigger a click event
							logClickEvent(50, "button_click");
							historyHolder.setVisibility(View.INVISIBLE);
							Animation animation = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
							historyDetailsHolder.setVisibility(View.VISIBLE);
							historyDetailsHolder.startAnimation(animation);
						}
					}
				});
				historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if ((historyHolder != null) && (historyDetailsHolder != null)) {
							//Trigger a click event
							logClickEvent(50, "button_click");
							//Do a fade out animation and then display the appropriate view
							AlphaAnimation animation = new AlphaAnimation(1, 0);
							animation.setDuration(500);
							historyDetailsHolder.startAnimation(animation);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation arg0) {
									
								}

								@Override
								public void onAnimationRepeat(Animation arg0) {
									
								}

								@Override
								public void onAnimationEnd(Animation arg0) {
									historyHolder.setVisibility(View.VISIBLE);
									historyDetailsHolder.setVisibility(View.GONE);
								}
							});
						}
					}
				});
			}
		} catch (Exception ex) {
			// Only the totals or handlers can fail here, so the error is reported and true is
			// still returned.
			Utility.reportException(ex);
		}
		return true;
	}//EOM
	
	//Performed once after the item layout is inflated
	private void setupUI(View content) {
		try {
			// Each view is looked up once per inflation; a missing id leaves a null field, and the
			// first use of it throws inside the surrounding catch.
			thumbnailFlipper = content.findViewById(R.id.pnlImgListItemThumbnailFlipper);
			//Resolve the image placeholders
			thumbnail = content.findViewById(R.id.imgListItemThumbnail);
			thumbnailAlt1 = content.findViewById(R.id.imgListItemThumbnailAlt1);
			thumbnailAlt2 = content.findViewById(R.id.imgListItemThumbnailAlt2);
			
			subItemsCountHolder = content.findViewById(R.id.pnlListItemSubItemsCountHolder);
			subItemsCount = content.findViewById(R.id.txtListItemSubItemsCount);
			
			badgeHolder = content.findViewById(R.id.pnlListItemBadgeHolder);
			badgeImage = content.findViewById(R.id.imgListItemBadge);
			badgeText = content.findViewById(R.id.txtListItemBadge);
			
			priceHolder = content.findViewById(R.id.pnlListItemPriceHolder);
			priceTag = content.findViewById(R.id.txtListItemPriceTag);
			priceUnit = content.findViewById(R.id.imgListItemPriceUnit);
			
			progressHolder = content.findViewById(R.id.pnlGameProgressHolder);
			progressIndicator = content.findViewById(R.id.txtGameProgressIndicator);
			
			deleteHolder = content.findViewById(R.id.pnlListItemDeleteHolder);
			
			historyHolder = content.findViewById(R.id.pnlListItemHistoryHolder);
			historyDetailsHolder = content.findViewById(R.id.pnlListItemHistoryDetailsHolder);
			totalCoinsText = content.findViewById(R.id.txtListItemHistoryTotalCoins);
			totalStarsText = content.findViewById(R.id.txtListItemHistoryTotalStars);
			
			packProgressHolder = content.findViewById(R.id.pnlPuzzlePackProgressHolder);
			packProgressCount = content.findViewById(R.id.txtPuzzlePackProgressCount);
			
			//Stretch the details popup to the full thumbnail size if it nearly fills it anyway
			ViewGroup.LayoutParams paramsDetails = historyDetailsHolder.getLayoutParams();
			// The stretch happens if either side leaves less than 15% of the thumbnail uncovered.
			// E.g. width 200 and panel 180 gives 20 < 30, so both sides are set to the thumbnail
			// size. Special values such as MATCH_PARENT (-1) give a difference above the thumbnail
			// size and never pass this test.
			if ( ((thumbnailWidth - paramsDetails.width) < ((thumbnailWidth * 15) / 100)) ||
				 ((thumbnailHeight - paramsDetails.height) < ((thumbnailHeight * 15) / 100))) {
				paramsDetails.width = thumbnailWidth;
				paramsDetails.height = thumbnailHeight;
				historyDetailsHolder.setLayoutParams(paramsDetails);
			}
			
			//static initialization
			priceHolder.setVisibility(View.GONE);
			subItemsCountHolder.setVisibility(View.GONE);
			badgeHolder.setVisibility(View.GONE);
			progressHolder.setVisibility(View.GONE);
			deleteHolder.setVisibility(View.GONE);
			packProgressHolder.setVisibility(View.GONE);
			historyHolder.setVisibility(View.GONE);
			historyDetailsHolder.setVisibility(View.GONE);
		} catch (Exception ex) {
			Utility.reportException(ex);
		}
	}//EOM

	//Binds the item data to the inflated views
	private void bindItem(CatalogItem item, boolean animated, boolean cached, boolean flipEnabled, ItemListener listener) {
		// The cell is reused for different items, so every read-out is reset first and then
		// decided for this item. Order matters: the paused, owned and disabled rules overwrite
		// visibility set earlier in the method.
		try {
			// A new bind forgets any earlier load state; loadThumbnail sets it to 1 below.
			primaryImageLoadingState = 0;
			canFlip = canFlip || flipEnabled;
			deleteHolder.setVisibility(View.GONE);
			historyHolder.setVisibility(View.GONE);
			historyDetailsHolder.setVisibility(View.GONE);
			progressHolder.setVisibility(View.INVISIBLE);
			progressIndicator.setProgress(0);
			packProgressHolder.setVisibility(View.GONE);
			//We need to stop flipping here, if active
			if (thumbnailFlipper != null) {
				// The flipper goes back to its first child so the primary thumbnail, not a stale
				// alternate, shows while the new images load.
				if (thumbnailFlipper.isFlipping() || (thumbnailFlipper.getDisplayedChild() != 0)) {
					thumbnailFlipper.stopFlipping();
					thumbnailFlipper.setDisplayedChild(0);
				}
			}
			if ((item.getSubItems() != null) && (item.getSubItems().size() > 0)) {
				subItemsCountHolder.setVisibility(View.VISIBLE);
				subItemsCount.setText(String.valueOf(item.getSubItems().size()));
			} else {
				subItemsCountHolder.setVisibility(View.GONE);
			}
			item.resolveMystery();
			if (item.getBadge().length()>0) {
				badgeHolder.setVisibility(View.VISIBLE);
				badgeImage.setBackgroundResource(R.drawable.ic_local_offer_white_48dp);
				
				//Use the localized text if the badge names a string resource
				int badgeStringId = Utility.getStringResourceId(this.context, item.getBadge());
				// A positive id means the badge text names a string resource; otherwise the raw
				// badge text is shown as is.
				if (badgeStringId > 0) {
					badgeText.setText(badgeStringId);
					if (badgeStringId == R.string.bonus_badge) {
						badgeImage.setBackgroundResource(R.drawable.ic_card_giftcard_white_48dp);
					}
				} else {
					badgeText.setText(item.getBadge());
				}
			} else {
				badgeHolder.setVisibility(View.GONE);
			}
			
			// This is cleared only by the paused branch. It is combined below with
			// non-short-circuit & operators, so bindHistoryDetails always runs and the history
			// holders are set on every bind, even when the result cannot change.
			boolean emptyReadOut = true;
			
			// A paused game replaces the price with a "paused" read-out and hides the badge.
			if (item.isGamePaused()) {
				emptyReadOut = false;//Mark price read-out as non-empty
				priceHolder.setVisibility(View.VISIBLE);
				priceTag.setVisibility(View.VISIBLE);
				priceTag.setText(R.string.paused);
				this.priceUnit.setImageResource(R.drawable.ic_pause_white_48dp);
				badgeHolder.setVisibility(View.GONE);
				//Draw the progress unit over the thumbnail
				if (item.getGameProgress() > 0) {
					progressHolder.setVisibility(View.VISIBLE);
					progressIndicator.setProgress(item.getGameProgress());
				}
			} else {
				// Four cases: not visible hides it; owned shows "purchased" with a check; a price
				// above 0 shows the number with coins; a price of 0 shows either an ad-play icon
				// without text (subscription conversion) or "free".
				if (item.isPriceVisible()) {
					priceHolder.setVisibility(View.VISIBLE);
					priceTag.setVisibility(View.VISIBLE);
					if (item.isOwned(false)) {
						priceTag.setText(R.string.purchased);
						this.priceUnit.setImageResource(R.drawable.ic_check_white_48dp);
						badgeHolder.setVisibility(View.GONE);
					} else {
						if (item.getPrice() > 0) {
							priceTag.setText(String.valueOf(item.getPrice()));
							this.priceUnit.setImageResource(R.drawable.ic_two_coin_stacks_alt_48dp);
						} else {
							//Determine if the free item is shown as a subscription-only item
							if (item.convertFreeSubscription()) {
								priceTag.setText("");
								priceTag.setVisibility(View.GONE);
								this.priceUnit.setImageResource(R.drawable.ic_ad_play_white_48dp);
							} else {
								priceTag.setText(R.string.free);
								this.priceUnit.setImageResource(R.drawable.ic_one_coin_stacks_alt_48dp);
							}
						}
					}
				} else {
				    priceHolder.setVisibility(View.GONE);
				}
			}
			
			if (item.isDeletable()) {
				deleteHolder.setVisibility(View.VISIBLE);
			}
			//Disabled items hide their read-outs, unless shown as subscription-only items
			if (!item.isEnabled()) {
				// Disabled items keep the badge, and possibly the price, only when shown as
				// subscription items; the price also needs shouldShowUpsell().
				if (!item.convertFreeSubscription()) {
					badgeHolder.setVisibility(View.GONE);
					priceHolder.setVisibility(View.GONE);
				} else {
					if (!item.shouldShowUpsell()) {
						priceHolder.setVisibility(View.GONE);
					}
				}
				//Hide the number of puzzles contained herein as well
				subItemsCountHolder.setVisibility(View.GONE);
				//Hide the delete button for a disabled item
				deleteHolder.setVisibility(View.GONE);
			}
			
			//The loading animation is only used when no read-out or play history is shown
			boolean initialLoad = emptyReadOut & !bindHistoryDetails(item) & item.isAnimateThumbnail();
			
			// A colour cached by an earlier ImageLoadedCallback is reused; being non-zero makes
			// extractPalette skip the palette work.
			this.overlayColor = DataCache.getInstance(context).getOverlayColor(item.getUuid());
			
			String imageUrl = item.resolveImagePath(this.context, cached, false);
			boolean isMysteryItem = item.resolveMystery();
			//Load the primary thumbnail, the callback then loads the alternates for flipping
			loadThumbnail(this.thumbnail,
					imageUrl,
					true,
					flipEnabled,
					isMysteryItem,
					initialLoad,
					animated,
					listener,
					new ImageLoadedCallback(PuzzleListItemLayout.this, item, animated, listener)
			);
			
			//Add the listener to the delete icon so we can delete it
			deleteHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole delete holder reports the item to the listener as an item click.
					notifyItemClick(item, listener);
				}
			});
		} catch (Exception ex) {
			// The thumbnail size and image URL are logged to help trace bind failures before the
			// exception is reported.
			Utility.logDebug("HorizontalViewHolder", "thumbnailWidth: " + thumbnailWidth + " thumbnailHeight: " + thumbnailHeight);
			if (item != null) {
				Utility.logDebug("HorizontalViewHolder", "getImageUrl: " + item.resolveImageUrl());
			}
			Utility.reportException(ex);
		}
	}//EOM
	
	private void bindPending() {
		// Replays the stored arguments; it runs from the inflate callback, after setupUI has found
		// the views bindItem uses.
		if (pendingBind != null) {
			bindItem(pendingBind.item, pendingBind.animated, pendingBind.cached, pendingBind.flipEnabled, pendingBind.listener);
		}
	}//EOM
	
	private boolean isActivityAlive(Context context) {
		// A null context counts as dead. A non-Activity context is assumed alive; an Activity is
		// dead once it is finishing or destroyed.
		if (context != null) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (activity.isDestroyed() || activity.isFinishing()) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}//EOM
	
	//Loads the item's primary image, or one of the alternate thumbnails used for flipping
	final void loadThumbnail(final ImageView target, String imageUrl, final boolean primary, final boolean retry, final boolean isMystery, final boolean initialLoad, final boolean animated, final ItemListener listener, final ResultCallback itemCallback) {
		//Ensure that our activity is not closed
		if (!isActivityAlive(this.context)) {
			// No load starts for a dead activity, and no callback fires, so the flip chain stops
			// here.
			return;
		}
		// Alternates always load at LOW. The primary gets NORMAL for http/https URLs and HIGH
		// otherwise, e.g. a local file path loads at HIGH.
		Priority loadPriority = Priority.NORMAL;
		Priority altLoadPriority = Priority.LOW;
		if (primary) {
			if ((imageUrl.toLowerCase().indexOf("http://") > -1) || (imageUrl.toLowerCase().indexOf("https://") > -1)) {
				//Remote image
				loadPriority = Priority.NORMAL;
			} else {
				//Local image, fetched ahead of the others
				loadPriority = Priority.HIGH;
			}
		}
		// The loading state and URL are published before the request starts, so the listener sees
		// the load in progress.
		if (primary) {
			//Update the load state first...
			primaryImageLoadingState = 1;
			notifyThumbnailUrl(imageUrl, listener);
		}
		// The request is resized to the thumbnail size, and the source path is the best match
		// Utility finds for that size.
		String bestThumbnail = Utility.getBestThumbnailPath(this.context, imageUrl, thumbnailWidth, thumbnailHeight);
		// Only the primary load reports state to the listener; alternate loads just pass on to
		// itemCallback.
		Glide.with(this.context)
				.load(bestThumbnail)
				.asBitmap()
				.priority(primary?loadPriority:altLoadPriority)
				.override(thumbnailWidth, thumbnailHeight)
				.listener(new RequestListener<String, Bitmap>() {
					@Override
					public boolean onException(Exception e, String model, Target<Bitmap> requestTarget, boolean isFirstResource) {
						if (primary) {
							// On failure the state returns to 0 and the listener is told to show
							// the scrim. itemCallback is not called, so no alternates load and
							// flipping never starts.
							primaryImageLoadingState = 0;
							//Notify that the image loading failed
							notifyImageState(true, initialLoad, overlayColor, listener);
							if (retry && (e != null)) {
								Utility.logError("PuzzleListItemAsyncLayout", "thumbnail download retry failed", e);
							} else if ((e != null) && (e.getMessage() != null)) {
								Utility.logInfo("PuzzleListItemAsyncLayout", e.getMessage());
							}
						}
						// Returning true tells Glide the failure is handled, so it does not pass
						// it on to the target.
						return true;
					}

					@Override
					public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> requestTarget, boolean isFromMemoryCache, boolean isFirstResource) {
						if (primary) {
							// The palette runs before the notification so the listener receives
							// the new overlay colour.
							primaryImageLoadingState = 2;
							extractPalette(bitmap);
							//Notify that we have completed the loading
							notifyImageState(false, initialLoad, overlayColor, listener);
						}
						if (isMystery) {
							//Mystery items show the framed bitmap instead of the plain one
							target.setImageBitmap(BitmapFrameUtils.createFramedBlur(context, bitmap));
							if (itemCallback != null) {
								itemCallback.onResult(true);
							}
							return true;
						}
						if (itemCallback != null) {
							itemCallback.onResult(true);
						}
						// Returning false lets Glide set the bitmap into the target with the
						// fade-in animation.
						return false;
					}

					public void extractPalette(Bitmap bitmap) {
						// A colour is extracted only for animated binds when none is known yet. It
						// uses the dark vibrant swatch, falling back to black at alpha 120 when
						// the image has none.
						if ((bitmap != null) && animated) {
							//Extract the scrim color from the image, unless one is already known
							if (overlayColor == 0) {
								Palette palette = Palette.from(bitmap).generate();
								if (palette != null) {
									overlayColor = palette.getDarkVibrantColor(Color.argb(120, 0, 0, 0));
								}
							}
						}
					}//EOM
				})
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.animate(R.anim.simple_fade_in)
				.into(target);
	}//EOM

	public void bind(CatalogItem item, boolean animate, boolean cached, boolean flipEnabled, ItemListener listener) {
		// Before inflation only the latest call is kept; bindPending applies it once the views
		// exist.
		if (inflated) {
			bindItem(item, animate, cached, flipEnabled, listener);
		} else {
			//Bound once the layout has been inflated
			pendingBind = new PendingBind(item, animate, cached, flipEnabled, listener);
		}
	}//EOM
	
	//Starts flipping the thumbnails once the alternates have been loaded
	public boolean startFlipping(int index, int total) {
		// Flipping starts only when FlipStartCallback has tagged the flipper "CAN_FLIP", canFlip
		// is set, it is not already flipping and a context exists. index and total appear only in
		// the log. It returns true only if flipping started on this call.
		try {
			if ((this.thumbnailFlipper != null) && (this.thumbnailFlipper.getTag() != null)) {
				if (canFlip && (this.thumbnailFlipper.getTag().toString().equalsIgnoreCase("CAN_FLIP")) && !this.thumbnailFlipper.isFlipping() && (context != null)) {
					this.thumbnailFlipper.setInAnimation(context, R.anim.fade_in);
					this.thumbnailFlipper.setOutAnimation(context, R.anim.fade_out);
					this.thumbnailFlipper.startFlipping();
					Utility.logInfo("PuzzleListItemAsyncLayout", "startFlipping " + index + "-" + total);
					return true;
				}
			}
		} catch (Exception ex) {
			Utility.reportException(ex);
		}
		return false;
	}//EOM

	//Resets the state and clears the images so the view can be reused
	public void recycle() {
		// Dropping the pending bind keeps a later inflation from binding the old item.
		if (pendingBind != null) {
			pendingBind.clear();
			pendingBind = null;
		}
		primaryImageLoadingState = 0;
		canFlip = false;
		if (thumbnailFlipper != null) {
			// Clearing the tag makes startFlipping refuse until a new chain tags the flipper
			// again.
			thumbnailFlipper.setTag(null);
			thumbnailFlipper.stopFlipping();
			thumbnailFlipper.setDisplayedChild(0);
		}
		if (thumbnail != null) {
			// Glide.clear cancels any in-flight request for the view, so an old item's image
			// cannot land in it after reuse.
			Glide.clear(thumbnail);
			thumbnail.setImageBitmap(null);
		}
		if (thumbnailAlt1 != null) {
			Glide.clear(thumbnailAlt1);
			thumbnailAlt1.setImageBitmap(null);
		}
		if (thumbnailAlt2 != null) {
			Glide.clear(thumbnailAlt2);
			thumbnailAlt2.setImageBitmap(null);
		}
	}//EOM

	public final void inflate() {
		try {
			// The content is inflated at most once per layout; AsyncLayoutInflater inflates off
			// the main thread and calls back on it.
			if (inflated == false) {
				//Inflate the layout asynchronously, then set it up and add it
				new AsyncLayoutInflater(context).inflate(R.layout.puzzle_list_item_async_layout, this,
						new AsyncLayoutInflater.OnInflateFinishedListener() {
					@Override
					public void onInflateFinished(View itemView, int resource, ViewGroup parent) {
						// setupUI must run before bindPending because bindItem needs the found
						// views; the content is added to this layout only after it is bound.
						setupUI(itemView);
						bindPending();
						inflated = true;
						parent.addView(itemView);
					}
				});
			}
		} catch (Exception ex) {
			Utility.reportException(ex);
		}
	}//EOM
	
	private void notifyItemClick(CatalogItem item, ItemListener listener) {
		if (listener != null) {
			listener.onItemClick(item);
		}
	}//EOM
	
	/**
	 * showScrim is true after a failed primary load and false after a successful one.
	 */
	private void notifyImageState(boolean showScrim, boolean animateLoading, int color, ItemListener listener) {
		if (listener != null) {
			listener.onImageState(showScrim, animateLoading, color);
		}
	}//EOM
	
	private void notifyThumbnailUrl(String url, ItemListener listener) {
		if (listener != null) {
			listener.onThumbnailUrl(url);
		}
	}//EOM
	
	/**
	 * Returns 0 for none, 1 for loading and 2 for loaded, as set by bindItem, loadThumbnail and
	 * recycle.
	 */
	public int getPrimaryImageLoadingState() {
		return primaryImageLoadingState;
	}//EOM
	
	/**
	 * Receives load progress, the resolved primary URL and delete clicks. Every call site checks
	 * the listener for null first.
	 */
	public interface ItemListener {
		void onImageState(boolean showScrim, boolean animated, int scrimColor);
		void onItemClick(CatalogItem item);
		void onThumbnailUrl(String url);
	}//EOI
}//EOC
