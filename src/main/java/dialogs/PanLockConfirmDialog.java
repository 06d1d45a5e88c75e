/*
 * Centered confirmation dialog with two buttons and a "do not show again" checkbox. The
 * constructor stores the listener and binds the views straight away. Each button reports
 * "Positive" or "Negative" along with the checkbox state, without closing the dialog. Cancelling
 * or dismissing closes it and calls onDismissed.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatCheckBox;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PanLockConfirmDialog extends SlideDownDialog {


    private CompositeButton positiveButton, negativeButton;
    private LabelView doNotShowLabel;
    private AppCompatCheckBox doNotShowCheckBox;
    private ResponseListener listener;

    public PanLockConfirmDialog(Context context, boolean isCancelable, ResponseListener listener) {
        // Passes the layout id here, so the views exist as soon as the constructor returns.
        super(context, R.layout.dialog_pan_lock_confirmation, 100L, isCancelable, true, false, false);
        this.listener = listener;
        initViews();
    }

    private void initViews(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        int dialogWidth = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        params.width = dialogWidth;
        getWindow().setAttributes(params);

        this.positiveButton = findViewById(R.id.btnPositiveResponse);
        this.negativeButton = findViewById(R.id.btnNegativeResponse);
        this.doNotShowCheckBox = findViewById(R.id.chkDoNotShowAgain);
        this.doNotShowLabel = findViewById(R.id.txtDoNotShowAgain);

        // Tapping the label flips the checkbox, just as tapping the box would.
        this.doNotShowLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(doNotShowCheckBox != null){
                    doNotShowCheckBox.setChecked(!doNotShowCheckBox.isChecked());
                }
            }
        });

        this.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // Reports false for the checkbox when its view was not found.
                    listener.onResponse("Positive", doNotShowCheckBox != null ? doNotShowCheckBox.isChecked() : false);
                }
            }
        });

        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onResponse("Negative", doNotShowCheckBox != null ? doNotShowCheckBox.isChecked() : false);
                }
            }
        });

        applySizeClass(DialogSize.LARGE);
    }

    @Override
    public void cancel() {
        // Calls super.dismiss directly, so onDismissed fires once whether the dialog is cancelled
        // or dismissed.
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

    public interface ResponseListener {
        /**
         * optSetting is the checkbox state at the moment a button is pressed.
         */
        void onResponse(String response, boolean optSetting);
        void onDismissed();
    }
}
