/*
 * Confirmation dialog with an optional title, icon and question, two buttons and a
 * reward-notification checkbox. The caller receives it in ReadyListener.onReady and then fills it
 * in with the setters; each setter shows its part only when given usable input. Button clicks
 * report "Positive" or "Negative" together with the checkbox state, but the buttons do not close
 * the dialog. Closing it calls onDismissed. resetState hides every optional part and drops the
 * listener, so the same instance can be set up again.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Confirmation dialog whose layout is inflated asynchronously. It can only be created through
 * show.
 */
public class NotificationConfirmDialog extends SlideDownDialog {


    private CompositeButton positiveButton, negativeButton;
    private LabelView titleLabel, questionLabel, allowRewardLabel;
    private ImageView titleIcon;
    private AppCompatCheckBox allowRewardCheckBox;
    private ConfirmListener listener;

    /**
     * With a null readyListener, initViews is never called and the dialog is never handed out.
     */
    public static void show(Context context, boolean isCancelable, final ReadyListener readyListener) {
        final NotificationConfirmDialog dialog = new NotificationConfirmDialog(context, isCancelable);

        dialog.setContentLayoutAsync(R.layout.dialog_notification_confirmation, new ResultCallback() {
            @Override
            public void onResult(Object extra) {
               if(readyListener != null){
                   // initialize after dialog is created
                   dialog.initViews();
                   readyListener.onReady(dialog);
               }
            }
        });
    }

    private NotificationConfirmDialog(Context context, boolean isCancelable) {
        // This base constructor takes no layout id, because the content is supplied later by
        // setContentLayoutAsync.
        super(context, 100L, isCancelable, true, false, true);
    }

    private void initViews(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        int dialogWidth = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        params.width = dialogWidth;
        getWindow().setAttributes(params);

        this.titleLabel = findViewById(R.id.txtDialogTitle);
        this.titleIcon = findViewById(R.id.imgDialogTitle);
        this.questionLabel = findViewById(R.id.txtDialogQuestion);
        this.positiveButton = findViewById(R.id.btnPositiveResponse);
        this.negativeButton = findViewById(R.id.btnNegativeResponse);
        this.allowRewardCheckBox = findViewById(R.id.chkAllowRewardNotifications);
        this.allowRewardLabel = findViewById(R.id.txtAllowRewardNotifications);

        // Tapping the label flips the checkbox, just as tapping the box itself would.
        this.allowRewardLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(allowRewardCheckBox != null){
                    allowRewardCheckBox.setChecked(!allowRewardCheckBox.isChecked());
                }
            }
        });

        // Reports the response only; closing the dialog is left to the caller.
        this.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // Reports false when the checkbox view was not found.
                    listener.onResponse("Positive", allowRewardCheckBox != null ? allowRewardCheckBox.isChecked() : false);
                }
            }
        });

        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onResponse("Negative", allowRewardCheckBox != null ? allowRewardCheckBox.isChecked() : false);
                }
            }
        });

        applySizeClass(DialogSize.LARGE);
    }

    public void setListener(ConfirmListener listener){
        this.listener = listener;
    }

    /**
     * Null or empty text leaves the label's visibility and text unchanged.
     */
    public void setQuestionText(String text){

        if(text != null && text.length() > 0){
            this.questionLabel.setVisibility(View.VISIBLE);
            this.questionLabel.setText(text);
        }
    }

    /**
     * Same rule as setQuestionText, but the text is first converted from HTML by Utility.fromHtml.
     */
    public void setFormattedQuestion(String text) {

        if(text != null && text.length() > 0){
            this.questionLabel.setVisibility(View.VISIBLE);
            this.questionLabel.setText(Utility.fromHtml(text));
        }
    }

    public void setTitleText(String text){

        if(text != null && text.length() > 0){
            this.titleLabel.setVisibility(View.VISIBLE);
            this.titleLabel.setText(text);
        }
    }

    /**
     * Any id of 0 or more is applied; -1 leaves the icon hidden or as it was.
     */
    public void setIconResource(int resId){
        if(resId > -1){
            this.titleIcon.setVisibility(View.VISIBLE);
            this.titleIcon.setImageResource(resId);
        }
    }

    /**
     * Passing -1 for either argument skips that part, so setNegativeButton(textId, -1) changes
     * only the text. The button's visibility is not changed, so showNegativeButton is still
     * needed.
     */
    public void setNegativeButton(int textId, int imageId){
        if(this.negativeButton != null){
            if(textId > -1){
                this.negativeButton.setText(textId);
            }
            if(imageId > -1){
                this.negativeButton.setImageDrawableAnimated(imageId, false);
            }
        }
    }

    public void hidePositiveButton() {

        if(this.positiveButton != null) this.positiveButton.setVisibility(View.GONE);
    }

    public void setPositiveButton(int textId, int imageId) {
        if(this.positiveButton != null){
            if(textId > -1){
                this.positiveButton.setText(textId);
            }
            if(imageId > -1){
                this.positiveButton.setImageDrawableAnimated(imageId, false);
            }
        }
    }

    public void showRewardOption() {

        if(this.allowRewardCheckBox != null) this.allowRewardCheckBox.setVisibility(View.VISIBLE);
        if(this.allowRewardLabel != null) this.allowRewardLabel.setVisibility(View.VISIBLE);
    }

    public void showNegativeButton() {

        if(this.negativeButton != null) this.negativeButton.setVisibility(View.VISIBLE);
    }

    public void showPositiveButton() {

        if(this.positiveButton != null) this.positiveButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancel() {
        // Calls super.dismiss directly, so cancel and dismiss each notify onDismissed once.
        super.dismiss();

        if(this.listener != null){
            listener.onDismissed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if(this.listener != null){
            listener.onDismissed();
        }
    }

    public interface ConfirmListener {
        void onResponse(String response, boolean optSetting);
        void onDismissed();
    }

    /**
     * Hides the buttons as well, so after a reset they must be shown again with showPositiveButton
     * or showNegativeButton. The listener is cleared, so closing after a reset notifies no one.
     */
    public void resetState() {
        if(this.titleLabel != null) this.titleLabel.setVisibility(View.GONE);
        if(this.titleIcon != null) this.titleIcon.setVisibility(View.GONE);
        if(this.questionLabel != null) this.questionLabel.setVisibility(View.GONE);
        if(this.positiveButton != null) this.positiveButton.setVisibility(View.GONE);
        if(this.negativeButton != null) this.negativeButton.setVisibility(View.GONE);
        if(this.allowRewardCheckBox != null) this.allowRewardCheckBox.setVisibility(View.GONE);
        if(this.allowRewardLabel != null) this.allowRewardLabel.setVisibility(View.GONE);

        this.listener = null;
    }


    public interface ReadyListener {
        void onReady(NotificationConfirmDialog dialog);
    }
}
