/*
 * Shows a configurable confirmation dialog with an optional title, icon, question, footer checkbox
 * and up to two buttons. configure() resets and fills it, and the setters add text afterward.
 * Clicks report "Positive" or "Negative" to the ResponseListener without closing the dialog. When
 * the footer checkbox is visible, required and unchecked, a click instead highlights the footer
 * panel and logs an event. Both dismiss and cancel run the animated close and then call
 * onDismissed.
 */
package dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.util.Utility;
import ads.ConsentManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class UserLoginConfirmationDialog extends SlideDownDialog {

    private LabelView questionLabel;
    private LabelView footerLabel;
    private LabelView titleLabel;
    private ImageView titleImage;
    private CompositeButton positiveButton, negativeButton;
    private AppCompatCheckBox footerCheckBox;
    private LinearLayout footerPanel;
    private ResponseListener listener;
    /**
     * Starts true and is reset to true by configure(); only setFooterWithCheck can lower it.
     */
    private boolean requireFooterCheck = true;

    /**
     * The dialog uses a 100 ms animation, dims behind, stays open on rotation and caps its width.
     * initViews runs after the listener is stored, so the click handlers read a set listener.
     */
    public UserLoginConfirmationDialog(Context context, boolean fullscreen, ResponseListener listener) {
        super(context, R.layout.dialog_user_login_confirmation, 100, fullscreen, true, false, true);
        this.listener = listener;
        initViews();
    }

    private void initViews() {

        WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        this.getWindow().setAttributes(windowParams);

        titleLabel = findViewById(R.id.txtDialogTitle);
        titleImage = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        footerLabel = findViewById(R.id.txtDialogQuestionFooter);
        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);
        footerCheckBox = findViewById(R.id.chkDialogQuestionFooter);
        footerPanel = findViewById(R.id.pnlDialogQuestionFooter);

        // Checking the box clears the required-field highlight; unchecking leaves the background
        // unchanged.
        footerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (footerCheckBox.isChecked()) {
                    footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));
                }
            }
        });

        // Without a listener the click does nothing at all. The checkbox gate applies only while
        // the box is visible, so a hidden box never blocks a response.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (footerCheckBox != null && footerCheckBox.getVisibility() == View.VISIBLE) {
                        if (requireFooterCheck && !footerCheckBox.isChecked()) {
                            footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.required_field_background));
                            logEvent(50, "puzzle_package_download_failed");
                            return;
                        }
                    }
                    listener.onResponse("Positive");
                }
            }
        });

        // Same gate as the positive button, reporting "Negative" when it passes.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (footerCheckBox != null && footerCheckBox.getVisibility() == View.VISIBLE) {
                        if (requireFooterCheck && !footerCheckBox.isChecked()) {
                            footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.required_field_background));
                            logEvent(50, "puzzle_package_download_failed");
                            return;
                        }
                    }
                    listener.onResponse("Negative");
                }
            }
        });

        super.applySizeClass(DialogSize.LARGE);
    }

    /**
     * super.dismiss() only starts the hide animation, so onDismissed is called while the window is
     * still animating out.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Cancel takes the same path as dismiss, so Dialog's own cancel handling is skipped and
     * onDismissed still fires.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * A null or empty title leaves the label's current visibility and text unchanged.
     */
    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(title);
        }
    }

    public void setQuestion(String question) {
        if (question != null && question.length() > 0) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(question);
        }
    }

    /**
     * The text is parsed as HTML, and link handling is attached only when it contains "<a". Null
     * or empty text hides both the label and the checkbox. Neither branch changes the checked
     * state or requireFooterCheck.
     */
    public void setFooter(String question) {
        if (question != null && question.length() > 0) {
            footerLabel.setVisibility(View.VISIBLE);
            footerCheckBox.setVisibility(View.VISIBLE);
            footerLabel.setText(Utility.fromHtml(question));
            if (question.indexOf("<a") > -1) {
                footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
                footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());
            }
        } else {
            footerLabel.setVisibility(View.GONE);
            footerCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * A resId of -1 or less hides the footer label and checkbox. Otherwise it shows them, sets the
     * text and checked state, and decides whether an unchecked box blocks the buttons.
     */
    public void setFooterWithCheck(int resId, boolean checked, boolean requireCheck) {
        if (resId > -1) {
            footerLabel.setVisibility(View.VISIBLE);
            footerCheckBox.setVisibility(View.VISIBLE);
            footerLabel.setText(resId);
            footerCheckBox.setChecked(checked);
            requireFooterCheck = requireCheck;
        } else {
            footerLabel.setVisibility(View.GONE);
            footerCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Everything is hidden first, then each piece whose id is above -1 is shown, so -1 means omit.
     * A button is shown when either its text or its icon is given. The footer checkbox stays
     * hidden, so setFooter or setFooterWithCheck must be called after configure, or configure will
     * hide it again.
     */
    public void configure(
            int titleResId,
            int iconResourceId,
            int questionResId,
            int btnPositiveResId,
            int btnPositiveIconResId,
            int btnNegativeResId,
            int btnNegativeIconResId
    ) {

        requireFooterCheck = true;

        titleLabel.setVisibility(View.GONE);
        titleImage.setVisibility(View.GONE);
        questionLabel.setVisibility(View.GONE);
        footerLabel.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        footerCheckBox.setVisibility(View.GONE);

        if (titleResId > -1) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(titleResId);
        }

        if (iconResourceId > -1) {
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setImageResource(iconResourceId);
        }

        if (questionResId > -1) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(questionResId);
        }

        if (btnPositiveResId > -1 || btnPositiveIconResId > -1) {
            positiveButton.setVisibility(View.VISIBLE);
            if (btnPositiveResId > -1) {
                positiveButton.setText(btnPositiveResId);
            }
            if (btnPositiveIconResId > -1) {
                positiveButton.setImageDrawableAnimated(btnPositiveIconResId, false);
            }
        }

        if (btnNegativeResId > -1 || btnNegativeIconResId > -1) {
            negativeButton.setVisibility(View.VISIBLE);
            if (btnNegativeResId > -1) {
                negativeButton.setText(btnNegativeResId);
            }
            if (btnNegativeIconResId > -1) {
                negativeButton.setImageDrawableAnimated(btnNegativeIconResId, false);
            }
        }

        // The box starts checked only when ConsentManager reports that no consent has been given,
        // and any earlier highlight is cleared.
        boolean checked = !ConsentManager.getInstance(this.getContext()).isConsentGiven(this.getContext());
        footerCheckBox.setChecked(checked);
        footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));
    }

    public void stylePositiveButton() {
        if (positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }

    /**
     * Returns false whenever the checkbox is hidden, whatever its checked state.
     */
    public boolean isFooterChecked() {
        if (footerCheckBox.getVisibility() == View.VISIBLE) {
            return footerCheckBox.isChecked();
        }
        return false;
    }

    /**
     * onResponse receives "Positive" or "Negative" from the button clicks; onDismissed is called
     * from both dismiss and cancel.
     */
    public interface ResponseListener {
        void onResponse(String response);
        void onDismissed();
    }


}
