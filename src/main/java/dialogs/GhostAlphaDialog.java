/*
 * Shows a slide-down slider dialog that maps slider positions 0 to 100 onto a stored level of 27
 * to 47, and that level onto a 0 to 255 alpha for the listener. Showing the dialog starts a timer
 * that closes it after autoDismissDelay unless the slider has moved, tracked through the shared
 * cancelled flag. Releasing the slider saves the level to preferences, and every close clears
 * pending timers and sends -1 to the listener.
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

public class GhostAlphaDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener{

    /**
     * Created on the constructing thread's Looper; it carries only the auto-dismiss runnable,
     * which disposeDialog removes.
     */
    private final Handler handler=new Handler();
    /**
     * Holds the 27 to 47 level, not the 0 to 255 alpha; this is what onStopTrackingTouch saves.
     */
    private int alpha;
    private long autoDismissDelay;
    private SeekBar slider;
    private AlphaChangeListener listener;
    private boolean alignRight;
    /**
     * Set by disposeDialog and by any slider change, cleared in onShow; the delayed runnable
     * closes the dialog only while it is false.
     */
    private boolean cancelled=false;

    public GhostAlphaDialog(Context context, long autoDismissDelay, boolean alignRight, AlphaChangeListener listener) {
        super(context, R.layout.dialog_ghost_image_alpha_selector,250L,false,false,false,false);
        this.autoDismissDelay=autoDismissDelay;
        this.alignRight =alignRight;
        this.alpha=loadSavedAlpha(context);
        this.listener=listener;
        initViews();
    }

    private void disposeDialog(){
        try {
            this.cancelled=true;
            if(handler!=null){
                handler.removeCallbacksAndMessages(null);
            }

            // -1 lies outside the 0 to 255 range of real levels and is sent on every close.
            if(this.listener!=null) this.listener.onAlphaChanged(-1);            
        }catch (Exception e){
            Utility.reportException(e);
        }
    }

    private void initViews(){
        int[] wh= Utility.getContentSize(getContext());

        // 70% of the content width, capped at 1500 pixels: 1080 gives 756, while 2400 gives 1680,
        // which becomes 1500.
        int width= Math.min(wh[0]*70/100,1500);

        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        lp.width=width;
        lp.x=(alignRight ? 1 :-1) *wh[2]/2;

        getWindow().setAttributes(lp);

        // Map the stored 27-47 value back to a 0-100 slider position
        int progress=Math.round((this.alpha-27F)*100F/20F);
        // The default level 37 lands at (37-27)*100/20 = 50, the middle of the slider.
        slider=findViewById(R.id.alphaSelectorSlider);
        slider.setProgress(progress);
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
        if(this.listener!=null){
            this.cancelled=true;
            // Clamping keeps the level within 27 to 47; position 50 becomes 50*20/100+27 = 37,
            // sent as 37*255/100 = 94.
            if(progress<0) progress=0;
            if(progress>100) progress=100;

            //Normalize to 27-47 (%0-%100)
            progress=(progress*20)/100 + 27;
            
            this.alpha =progress;
            this.listener.onAlphaChanged(percentToAlpha(progress));
        }

    }


    @Override
    public void onShow(DialogInterface dlg) {
        super.onShow(dlg);
        // Reset before posting so that a close from an earlier showing does not suppress the new
        // timer.
        this.cancelled=false;
        
        if(handler!=null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(!cancelled) dismiss();
                    }catch (Exception e){
                      Utility.reportException(e);
                    }
                }
            },this.autoDismissDelay);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Save alpha level to prefs
        AppPreferences preferences=AppPreferences.getInstance(getContext());
        // Saves the 27 to 47 level from the last slider change, not the 0 to 255 alpha.
        preferences.putString("InGameBackgroundPreviewAlpha",String.valueOf(this.alpha));
    }

    private static int percentToAlpha(int progress) {
        // Integer scaling of a percent to 0 to 255: 27 gives 68 and 47 gives 119.
        return (progress*255)/100;
    }

    private static int loadSavedAlpha(Context context) {
        AppPreferences preferences=AppPreferences.getInstance(context);
        // 37 is the default level, the slider's midpoint.
        return preferences.getInt("InGameBackgroundPreviewAlpha",37);
    }

    public static int getSavedAlpha(Context context){
        // Lets callers get the 0 to 255 alpha without opening the dialog.
        return percentToAlpha(loadSavedAlpha(context));
    }


    public interface AlphaChangeListener{
       void onAlphaChanged(int alphaLevel);
    }
}
