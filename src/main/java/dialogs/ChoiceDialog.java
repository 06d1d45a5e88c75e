package dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Confirmation with up to three buttons: positive on the right, negative, and neutral on the left.
 * The listener gets "Positive", "Negative" or "Neutral"; the dialog stays open until the host closes
 * it. Callers name the same members differently; those names are kept below as one-line aliases.
 */
public class ChoiceDialog extends SlideDownDialog {

    private LabelView titleLabel, questionLabel, footerLabel;
    private ImageView titleImage;
    private CompositeButton positiveButton, negativeButton, neutralButton;
    private final ChoiceDialogListener listener;
    private boolean hasNeutral = false;

    public ChoiceDialog(Context context, boolean fullscreen, ChoiceDialogListener listener) {
        // 100 ms animation, dim behind, no dismiss on rotation, width capped.
        super(context, R.layout.dialog_choice, 100, fullscreen, true, false, true);
        this.listener = listener;

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = (int) context.getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(windowParams);

        titleLabel = findViewById(R.id.txtDialogTitle);
        titleImage = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        footerLabel = findViewById(R.id.txtDialogQuestionFooter);
        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);
        neutralButton = findViewById(R.id.btnNeutralResponse);
        positiveButton.setOnClickListener(v -> respond("Positive"));
        negativeButton.setOnClickListener(v -> respond("Negative"));
        neutralButton.setOnClickListener(v -> respond("Neutral"));
        setCanceledOnTouchOutside(false);
        applySizeClass(DialogSize.LARGE);
    }

    private void respond(String choice) {
        if (listener != null) {
            logEvent(50, "button_click");
            listener.onChoiceSelected(choice);
        }
    }

    /**
     * The listener hears of every close, by a button's host, back or an outside touch.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void cancel() {
        dismiss();
    }

    /**
     * Resets the dialog: each part whose id is above -1 is shown, the others are hidden. A button
     * shows when it has a text or an icon. The footer is cleared.
     */
    public void configure(int titleResId, int iconResId, int questionResId,
                          int positiveResId, int positiveIconResId,
                          int negativeResId, int negativeIconResId,
                          int neutralResId, int neutralIconResId) {
        titleLabel.setVisibility(titleResId > -1 ? View.VISIBLE : View.GONE);
        if (titleResId > -1) titleLabel.setText(titleResId);
        titleImage.setVisibility(iconResId > -1 ? View.VISIBLE : View.GONE);
        if (iconResId > -1) titleImage.setImageResource(iconResId);
        questionLabel.setVisibility(questionResId > -1 ? View.VISIBLE : View.GONE);
        if (questionResId > -1) questionLabel.setText(questionResId);
        footerLabel.setVisibility(View.GONE);
        setupButton(positiveButton, positiveResId, positiveIconResId);
        setupButton(negativeButton, negativeResId, negativeIconResId);
        hasNeutral = setupButton(neutralButton, neutralResId, neutralIconResId);
        clearLeft();
        clearRight();
    }

    private boolean setupButton(CompositeButton button, int textResId, int iconResId) {
        boolean shown = textResId > -1 || iconResId > -1;
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (textResId > -1) button.setText(textResId);
        if (iconResId > -1) button.setImageDrawableAnimated(iconResId, false);
        return shown;
    }

    /**
     * The question as HTML text.
     */
    public void setMessage(String html) {
        questionLabel.setVisibility(View.VISIBLE);
        questionLabel.setText(Utility.fromHtml(html));
    }

    /**
     * A footer line under the question as HTML text; links in it are tappable.
     */
    public void setFooter(String html) {
        if (html != null && html.length() > 0) {
            footerLabel.setVisibility(View.VISIBLE);
            footerLabel.setText(Utility.fromHtml(html));
            if (html.contains("<a")) {
                footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            footerLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the neutral (left) button when it was configured.
     */
    public void showNeutralButton() {
        neutralButton.setVisibility(hasNeutral ? View.VISIBLE : View.GONE);
    }

    public void hideNeutralButton() {
        neutralButton.setVisibility(View.GONE);
    }

    /**
     * Puts the recommended frame on the neutral button when it is shown, else on the positive one.
     */
    public void arrangeWithNeutral() {
        if (neutralButton.getVisibility() == View.VISIBLE) highlightLeft(); else highlightRight();
    }

    public void arrangeWithoutNeutral() {
        hideNeutralButton();
        highlightRight();
    }

    public void highlightLeft() { neutralButton.setFrameDrawable(R.drawable.square_button_frame_recommended); }

    public void highlightRight() { positiveButton.setFrameDrawable(R.drawable.square_button_frame_recommended); }

    public void clearLeft() { neutralButton.setFrameDrawable(R.drawable.square_button_frame); }

    public void clearRight() { positiveButton.setFrameDrawable(R.drawable.square_button_frame); }

    public void setLeftOption(int iconResId, int textResId) { setupButton(neutralButton, textResId, iconResId); hasNeutral = true; }

    public void setRightOption(int iconResId, int textResId) { setupButton(positiveButton, textResId, iconResId); }

    /**
     * Whether a touch outside the dialog closes it.
     */
    public void setDismissOnTouch(boolean dismissible) { setCanceledOnTouchOutside(dismissible); }

    public interface ChoiceDialogListener {
        void onChoiceSelected(String choice);

        default void onDismissed() { }
    }
}
