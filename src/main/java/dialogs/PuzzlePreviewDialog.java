/*
 * Displays a catalog puzzle thumbnail in a centered slide-down dialog sized from two dimension
 * resources. Loading begins only in setPuzzleItem, which switches to the loading state with
 * shimmering labels and starts an asynchronous Glide load; its listener then switches to the image
 * or the error state. While the error holder is visible, tapping the thumbnail area repeats the
 * load. cancel, dismiss and the close button all report onClosed, and later width changes
 * recompute the window height from the resource ratio.
 */
package dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.metrics.Trace;

import app.puzzle.listitem.BitmapFrameUtils;
import app.puzzles.CatalogItem;
import app.util.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.perf.FirebasePerformance;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Shows a catalog puzzle thumbnail with loading, error and tap-to-retry states. Width changes
 * reach onWidthChanged so the dimension ratio is kept.
 */
public class PuzzlePreviewDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    public interface CloseListener{
        void onClosed();
    }

    private CloseListener listener;
    private ImageView imageView;
    private CompositeButton closeButton;
    private LinearLayout errorHolder;
    private LinearLayout loadingHolder;
    private RelativeLayout thumbnailHolder;
    private LabelView pleaseWaitLabel;
    private LabelView downloadLabel;

    public PuzzlePreviewDialog(Context context,  CloseListener listener) {
        super(context, R.layout.dialog_image_viewer, 250L,true,true,false,true);
        // Registered before initViews so later width changes reach onWidthChanged.
        super.setWidthListener(this);
        this.listener=listener;
        initViews();
    }

    /**
     * The retry click uses the puzzle argument it captured, not this field.
     */
    private CatalogItem puzzleItem;

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void cancel() {
        // Closes via super.dismiss and notifies onClosed, the same as dismiss, so both ways of
        // closing reach the listener.
        super.dismiss();
        if(listener!=null) listener.onClosed();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(listener!=null) listener.onClosed();
    }

    private void showLoading(){
        // Cancels any pending Glide request on the view so an earlier load cannot land after a
        // retry, then clears the old bitmap.
        Glide.clear(imageView);
        imageView.setImageBitmap(null);
        this.errorHolder.setVisibility(View.INVISIBLE);
        this.loadingHolder.setVisibility(View.VISIBLE);

        this.pleaseWaitLabel.startShimmer(20,1000,1500,ContextCompat.getColor(getContext(),R.color.colorShimmer));
        this.downloadLabel.startShimmer(20,1000,1500,ContextCompat.getColor(getContext(),R.color.colorShimmer));
    }

    private void loadImage(final CatalogItem puzzle){
        // Exceptions here are reported and then show the error state, which enables the retry
        // tap.
        try {
            // getDimension returns pixels as a float and the cast truncates; these are the same
            // values initViews uses for the window.
            int width= (int)super.getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
            int height= (int)super.getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);


            // Passes the dialog's pixel size along with the resolved image path to get the path
            // that Glide loads.
            String thumbnail=Utility.getBestThumbnailPath(getContext(),puzzle.resolveImagePath(getContext(),true,false),width,height);
            
            // Loaded as a bitmap at high priority with no disk cache and no animation, so a retry
            // does not reuse a disk-cached result.
            Glide.with(getContext())
                    .load(thumbnail)
                    .asBitmap()
                    .priority(Priority.HIGH)
                    .listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception ex, String model, Target<Bitmap> target, boolean isFirstResource) {
                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.VISIBLE);
                    pleaseWaitLabel.stopShimmer();
                    downloadLabel.stopShimmer();
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap res, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.INVISIBLE);
                    pleaseWaitLabel.stopShimmer();
                    downloadLabel.stopShimmer();
                    if(puzzle.resolveMystery()){
                        imageView.setImageBitmap(BitmapFrameUtils.createFramedBlur(getContext(),res));
                    }else{
                        imageView.setImageBitmap(res);
                    }

                    return true;
                }
            })
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(imageView);
        }
        catch (Exception e){
            Utility.reportException(e);
            loadingHolder.setVisibility(View.INVISIBLE);
            errorHolder.setVisibility(View.VISIBLE);
            pleaseWaitLabel.stopShimmer();
            downloadLabel.stopShimmer();
        }
    }



    private void initViews(){
        WindowManager.LayoutParams lp=getWindow().getAttributes();

        // CENTER already includes CENTER_HORIZONTAL, so the window is centered on both axes.
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.CENTER;
        // The same dimensions are read again in loadImage and onWidthChanged and must stay
        // consistent.
        lp.width=(int)super.getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
        lp.height=(int)super.getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);

        getWindow().setAttributes(lp);

        imageView=findViewById(R.id.imgPuzzlePreview);
        closeButton=findViewById(R.id.btnClose);
        errorHolder=findViewById(R.id.thumbnailErrorHolder);
        loadingHolder=findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder=findViewById(R.id.pnlThumbnailHolder);
        pleaseWaitLabel=findViewById(R.id.txtPleaseWait);
        downloadLabel=findViewById(R.id.txtDownloadInProgress);

        // Goes through this class's dismiss, so the close button also triggers onClosed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setPuzzleItem(final CatalogItem puzzle){
        // Times only the synchronous part, since the Glide load completes after stop has been
        // called.
        Trace timing = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");
        this.puzzleItem=puzzle;
        // Replaces any earlier click listener, so a retry always reloads the most recently set
        // puzzle.
        this.thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry loading only after a failed attempt
                if(errorHolder.getVisibility()== View.VISIBLE){
                    showLoading();
                    loadImage(puzzle);
                }
            }
        });
        showLoading();
        loadImage(puzzle);
        timing.stop();
    }

    @Override
    public void onWidthChanged(boolean isPortrait) {
        // Skips calls that arrive before initViews has found the views, which can happen because
        // the listener is registered first.
        if(imageView!=null){
            WindowManager.LayoutParams lp=getWindow().getAttributes();
            float w= getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
            float h= getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);
            float ratio=h/w;
            // Keeps the resource aspect ratio against the current window width: with 300 by 400
            // dimensions the ratio is 1.333, so a width of 600 gives a height of 800.
            lp.height=(int)(ratio*lp.width);
            getWindow().setAttributes(lp);
        }
    }
}
