/*
 * Shows a slider near the top of the screen that sets a preview image scale between 35 and 65.
 * Each slider change sends the new scale to a ScaleListener, and the value is saved to preferences
 * when a drag ends. Once shown, a timer dismisses the dialog after a delay unless the slider was
 * moved first. Dismissing or cancelling removes the pending timer and reports -1 to the listener.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.util.AppPreferences;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;

public class ImageSizeDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener {

    private final Handler handler = new Handler();

    private SeekBar slider;
    private long autoDismissDelay;
    private ScaleListener listener;
    /**
     * interacted is set by slider changes and by disposal, and the auto-dismiss timer checks it
     * before closing.
     */
    private boolean alignLeft, interacted = false;
    private int scale;

    public interface ScaleListener {

        void onScaleChanged(int scale);
    }

    public ImageSizeDialog(Context context, long dismissAfter, boolean showLeft, ScaleListener messageListener) {
        super(context, R.layout.dialog_preview_image_size_selector, 250L, false, false, false, false);

        this.autoDismissDelay = dismissAfter;
        this.alignLeft = showLeft;
        this.scale = getSavedScale(context);
        this.listener = messageListener;

        setupLayout();
    }

    private void disposeDialog(){

        try{
           this.interacted = true;
           if(handler != null) handler.removeCallbacksAndMessages(null);
           // Reports -1, a value outside the 35..65 range, once the dialog has closed.
           if(listener != null) listener.onScaleChanged(-1);
        } catch (Exception e){
            Utility.reportException(e);
        }
    }

    private void setupLayout(){
        int size[] = Utility.getContentSize(getContext());

        // Uses 70% of the first size entry, capped at 1500; for example, 1080 gives 756.
        int width = Math.min((size[0] * 70) / 100, 1500);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.width = width;
        // The horizontal offset is half of size[2], and alignLeft chooses its sign.
        params.x = (alignLeft ? 1 : -1) * size[2] / 2;
        getWindow().setAttributes(params);

        // Scale 65..35 maps to slider progress 0..100
        int prgScale = Math.round(((65 - scale) * 100) / 30);

        // The division is done in integers before Math.round, so fractions are truncated; scale 50
        // gives progress 50, and scale 40 gives 2500/30 = 83.
        slider = findViewById(R.id.sizeSelectorSlider);
        slider.setProgress(prgScale);
        slider.setOnSeekBarChangeListener(this);
    }

    @Override
    public void cancel() {
        super.dismiss();
        disposeDialog();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        disposeDialog();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With a null listener, even the interacted flag stays unset, so the auto-dismiss still
        // fires.
        if(listener != null){
            interacted = true;
            if(progress < 0) progress = 0;
            if(progress > 100) progress = 100;
            // Inverse of the mapping in setupLayout: progress 0 gives 65, 100 gives 35, and 33
            // gives 65 - 990/100 = 56.
            scale = 65 - ((progress * 30) / 100);
            listener.onScaleChanged(scale);
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The scale is saved once per drag, when the touch is released, rather than on every step.
        AppPreferences.getInstance(getContext()).putString("PreviewImageSizeScale", String.valueOf(scale));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Cleared on each show so the timer runs from this show; the runnable closes the dialog
        // only if the slider did not move within the delay.
        this.interacted = false;
        if(handler != null){
           handler.postDelayed(new Runnable() { @Override public void run() {
               try{
                    if(!interacted) dismiss();
               } catch (Exception e){
                   Utility.reportException(e);
               }
           } }, this.autoDismissDelay);
        }
    }

    public static int getSavedScale(Context context){

        // Returns 50 when no scale has been saved.
        return AppPreferences.getInstance(context).getInt("PreviewImageSizeScale", 50);
    }

}
