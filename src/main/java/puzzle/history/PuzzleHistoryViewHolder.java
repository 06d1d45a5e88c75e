/*
 * Renders one row of puzzle history. The constructor looks up the child views once and sizes the
 * preview and the button, stats and title panels. bindItem fills the labels from a PuzzleRecord,
 * attaches click handlers and starts a Glide thumbnail load. Row state is kept in view visibility:
 * loadThumbnail resets to a spinner, the Glide callback then reveals the button panel, the retry
 * panel or the default image, and the thumbnail click reads those visibilities to decide what a
 * tap means. clearListeners removes the handlers and the image so the row can be reused.
 */
package puzzle.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import app.puzzles.PuzzleRecord;

import app.util.Utility;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PuzzleHistoryViewHolder extends RecyclerView.ViewHolder
{
    private LinearLayout itemHolder;
    private ImageView previewImage;
    private ImageView defaultImage;
    private RelativeLayout thumbnailHolder;
    private RelativeLayout titleHolder;
    private LinearLayout thumbnailErrorHolder;

    private LabelView sizeLabel;
    private ImageView pieceRotationIcon;
    private LabelView sizeLabelAlt;
    private ImageView pieceRotationIconAlt;
    private LabelView titleLabel;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private LabelView durationLabel;

    private RelativeLayout statsHolder;
    private RelativeLayout buttonsHolder;

    private LinearLayout statsButton;
    private LinearLayout shareButton;
    private LinearLayout saveButton;
    private LinearLayout pieceCountButton;
    private AVLoadingIndicatorView loadingView;

    /**
     * Used for the image path, Glide, loading the stats animation and analytics.
     */
    private Context context;

    public PuzzleHistoryViewHolder(View itemView, Context context, int itemWidth, int itemHeight)
    {
        super(itemView);

        this.context = context;

        itemHolder = itemView.findViewById(R.id.pnlItemHolder);

        previewImage = itemView.findViewById(R.id.imgPuzzlePreview);
        defaultImage = itemView.findViewById(R.id.imgDefaultImage);

        thumbnailHolder = itemView.findViewById(R.id.pnlThumbnailHolder);
        titleHolder = itemView.findViewById(R.id.pnlTitleHolder);
        thumbnailErrorHolder = itemView.findViewById(R.id.thumbnailErrorHolder);

        sizeLabel = itemView.findViewById(R.id.lblPuzzleSize);
        pieceRotationIcon = itemView.findViewById(R.id.imgPieceRotation);

        sizeLabelAlt = itemView.findViewById(R.id.lblPuzzleSizeAlt);
        pieceRotationIconAlt = itemView.findViewById(R.id.imgPieceRotationAlt);

        titleLabel = itemView.findViewById(R.id.lblTitle);
        coinsLabel = itemView.findViewById(R.id.lblGameCoins);
        starsLabel = itemView.findViewById(R.id.lblGameStars);
        durationLabel = itemView.findViewById(R.id.lblGameDuration);

        statsHolder = itemView.findViewById(R.id.pnlStatsHolder);
        buttonsHolder = itemView.findViewById(R.id.pnlButtonsHolder);

        statsButton = itemView.findViewById(R.id.btnItemStats);
        shareButton = itemView.findViewById(R.id.btnItemShare);
        saveButton = itemView.findViewById(R.id.btnItemSave);
        pieceCountButton = itemView.findViewById(R.id.btnItemPieceCount);

        loadingView = itemView.findViewById(R.id.thumbnailLoadingView);

        // Sizes are set here only; a later size change reaches bindItem's thumbnail request but
        // never these layout params.
        ViewGroup.LayoutParams previewLayoutParams = previewImage.getLayoutParams();
        previewLayoutParams.width = itemWidth;
        previewLayoutParams.height = itemHeight;
        previewImage.setLayoutParams(previewLayoutParams);

        ViewGroup.LayoutParams panelLayoutParams = buttonsHolder.getLayoutParams();
        panelLayoutParams.width = itemWidth;
        panelLayoutParams.height = itemHeight;
        buttonsHolder.setLayoutParams(panelLayoutParams);

        panelLayoutParams = statsHolder.getLayoutParams();
        panelLayoutParams.width = itemWidth;
        panelLayoutParams.height = itemHeight;
        statsHolder.setLayoutParams(panelLayoutParams);

        // The title strip takes only the width; its height stays as the layout defines it.
        panelLayoutParams = titleHolder.getLayoutParams();
        panelLayoutParams.width = itemWidth;
        titleHolder.setLayoutParams(panelLayoutParams);
    }

    /**
     * Each view is null-checked because findViewById leaves a field null when the layout lacks
     * that id.
     */
    public void clearListeners() {
        if (thumbnailHolder != null) {
            thumbnailHolder.setOnClickListener(null);
        }

        if (statsHolder != null) {
            statsHolder.setOnClickListener(null);
        }

        if (statsButton != null) {
            statsButton.setOnClickListener(null);
        }

        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(null);
        }

        if (pieceCountButton != null) {
            pieceCountButton.setOnClickListener(null);
        }

        if (previewImage != null) {
            // Cancels any pending Glide load for this view, so a late success or failure callback
            // for the previous record cannot change this row's panels.
            Glide.clear(previewImage);
            previewImage.setImageBitmap(null);
        }
    }

    /**
     * A null item is ignored, leaving the row as it was. Any exception is reported and skips the
     * remaining steps, so for example a failure while setting a label leaves no click handlers
     * attached and no thumbnail loading.
     */
    public void bindItem(final PuzzleRecord item, final int thumbnailWidth, final int thumbnailHeight, final PuzzleHistoryListener listener) {
        if(item != null) {
            try {
                sizeLabel.setText(String.valueOf(item.getPieceCount()));
                // The alternate label shows the same piece count as the main one.
                sizeLabelAlt.setText(sizeLabel.getText());

                // getDate is treated as epoch milliseconds, getDuration below as seconds.
                titleLabel.setText(formatDate(item.getDate()));
                coinsLabel.setText(String.valueOf(item.getCoins()));
                starsLabel.setText(String.valueOf(item.getStars()));
                durationLabel.setText(formatDuration(item.getDuration()));

                if(item.isRotationEnabled()) {
                    pieceRotationIcon.setBackgroundResource(R.drawable.ic_rotating_piece_alt_white_48dp);
                    pieceRotationIconAlt.setBackgroundResource(R.drawable.ic_rotating_piece_alt_white_48dp);
                }
                else {
                    pieceRotationIcon.setBackgroundResource(R.drawable.ic_none_rotating_piece_alt_white_48dp);
                    pieceRotationIconAlt.setBackgroundResource(R.drawable.ic_none_rotating_piece_alt_white_48dp);
                }

                // Computed once and captured, so a retry tap reloads the same path.
                final String path = item.getImagePath(context);

                thumbnailHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Order matters: a visible retry panel means the last load failed, so a
                        // tap retries; a visible default image means a forbidden response, so a
                        // tap reports the missing image; otherwise, including while still loading,
                        // the tap opens the puzzle.
                        if(thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                            loadThumbnail(path, thumbnailWidth, thumbnailHeight);
                        }
                        else if(defaultImage.getVisibility() == View.VISIBLE)
                        {
                            onDefaultImageClick(item, listener);
                        }
                        else {
                            onPuzzlePreviewClick(item, listener);
                        }
                    }
                });

                // Tapping anywhere on the open stats panel closes it.
                statsHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideStatsPanel();
                    }
                });

                statsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showStatsPanel();
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        animateShareClick(item, listener);
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        animateSaveClick(item, listener);
                    }
                });

                // The piece count button opens the same stats panel as the stats button.
                pieceCountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showStatsPanel();
                    }
                });

                loadThumbnail(path, thumbnailWidth, thumbnailHeight);
            }
            catch (Exception e)
            {
                Utility.reportException(e);
            }
        }
    }

    /**
     * A 200 ms fade-in gives feedback, but the callback fires at once without waiting for it. When
     * saveButton is null neither the event nor the callback happens.
     */
    private void animateSaveClick(PuzzleRecord item, PuzzleHistoryListener listener) {
        try {
            if(saveButton != null) {
                trackEvent(50, "button_click");

                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                saveButton.startAnimation(anim);

                if (listener != null) {
                    listener.onSaveClick(item);
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Same flow as animateSaveClick, ending in onShareClick.
     */
    private void animateShareClick(PuzzleRecord item, PuzzleHistoryListener listener)
    {
        try {
            if(shareButton != null) {
                trackEvent(50, "button_click");

                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                shareButton.startAnimation(anim);

                if (listener != null) {
                    listener.onShareClick(item);
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    private void showStatsPanel()
    {
        try {
            if (statsHolder != null && buttonsHolder != null) {
                trackEvent(50, "button_click");

                // The button panel becomes INVISIBLE rather than GONE, so it still takes its
                // space; hideStatsPanel makes it VISIBLE again.
                buttonsHolder.setVisibility(View.INVISIBLE);
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
                statsHolder.setVisibility(View.VISIBLE);
                statsHolder.startAnimation(anim);
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    private void hideStatsPanel() {
        try {
            if (statsHolder != null && buttonsHolder != null) {
                trackEvent(50, "button_click");

                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(250);
                statsHolder.startAnimation(anim);

                // The visibility swap happens only when the 250 ms fade-out ends: the stats panel
                // becomes GONE and the buttons fade in over 150 ms.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttonsHolder.setVisibility(View.VISIBLE);
                        statsHolder.setVisibility(View.GONE);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(150);
                        buttonsHolder.startAnimation(anim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Shows a two-digit day, the locale's short month name and 24-hour time, with no year; the
     * long is boxed and DateFormat.format takes a Number as epoch milliseconds.
     */
    private String formatDate(long milliSeconds)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return formatter.format(milliSeconds);
    }

    /**
     * Hours are not wrapped, so past 99 hours the first field grows to three digits. Example: 3725
     * s becomes 3,725,000 ms, giving 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so
     * "01:02:05".
     */
    private String formatDuration(long totalSeconds)
    {
        long millis = totalSeconds * 1000;
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Reached when the default image is shown after a forbidden response; the thumbnailHolder
     * check gates both the event and the callback.
     */
    private void onDefaultImageClick(PuzzleRecord item, PuzzleHistoryListener listener)
    {
        try {
            if (thumbnailHolder != null) {
                trackEvent(50, "button_click");

                if (listener != null) {
                    listener.onMissingImageClick(item);
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Opens the puzzle through the listener; as in the default-image case, nothing happens if
     * thumbnailHolder is null.
     */
    private void onPuzzlePreviewClick(PuzzleRecord item, PuzzleHistoryListener listener)
    {
        try {
            if (thumbnailHolder != null) {
                trackEvent(50, "button_click");

                if (listener != null) {
                    listener.onPuzzleClick(item);
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    private void loadThumbnail(String imageUrl, int thumbnailWidth, int thumbnailHeight)
    {
        // Resets to the loading state: every panel hidden, the spinner shown, and save and share
        // made visible again because a forbidden load hides them. The button panel stays hidden
        // until the load ends, so save and share cannot be tapped meanwhile.
        statsHolder.setVisibility(View.GONE);
        buttonsHolder.setVisibility(View.GONE);
        thumbnailErrorHolder.setVisibility(View.GONE);
        defaultImage.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        loadingView.smoothToShow();

        // Local images load with a higher priority than remote ones
        Priority loadPrio = Priority.HIGH;

        if(imageUrl.toLowerCase().indexOf("http://") > -1 || imageUrl.toLowerCase().indexOf("https://") > -1)
        {
            loadPrio = Priority.NORMAL;
        }

        // Loads, as a bitmap, the path Utility.getBestThumbnailPath picks for the requested size,
        // caches both source and resized results on disk (ALL), and skips Glide's fade so the
        // image appears at once.
        Glide.with(context)
                .load(Utility.getBestThumbnailPath(context, imageUrl, thumbnailWidth, thumbnailHeight))
                .asBitmap()
                .priority(loadPrio)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // A lowercased message containing " 403", "403 ", " forbidden" or
                        // "forbidden " counts as forbidden; for example "status 403" matches,
                        // while a message that is just "403" does not.
                        boolean isProbably403 = false;

                        if(e != null && e.getMessage() != null)
                        {
                            String msg = e.getMessage();

                            if(msg != null) {
                                msg = msg.toLowerCase();

                                if(msg.contains(" 403") || msg.contains("403 ") || msg.contains(" forbidden") || msg.contains("forbidden "))
                                {
                                    isProbably403 = true;
                                }
                            }
                        }

                        loadingView.smoothToHide();

                        // A forbidden image shows the default image instead of the retry panel
                        if(isProbably403) {
                            defaultImage.setVisibility(View.VISIBLE);
                            // The button panel appears so stats stay reachable, but save and share
                            // are hidden; with no bitmap loaded only the stats and piece count
                            // buttons remain.
                            buttonsHolder.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            shareButton.setVisibility(View.GONE);
                        }
                        else {
                            // Any other failure shows the retry panel; the next thumbnail tap
                            // calls loadThumbnail again.
                            thumbnailErrorHolder.setVisibility(View.VISIBLE);
                        }
                        // Returning true marks the failure handled, so Glide does not pass it on
                        // to the target's own failure handling.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        loadingView.smoothToHide();
                        thumbnailErrorHolder.setVisibility(View.GONE);
                        defaultImage.setVisibility(View.GONE);
                        buttonsHolder.setVisibility(View.VISIBLE);
                        saveButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        // Returning false lets Glide set the bitmap on previewImage as usual.
                        return false;
                    }
                }).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(previewImage);
    }

    /**
     * delay is forwarded as logEvent's second argument; every caller here passes 50. A null
     * context skips logging.
     */
    private void trackEvent(long delay, String actionName)
    {
        if(context != null) {
            Analytics.getInstance(context).logEvent(actionName, delay);
        }
    }
}
