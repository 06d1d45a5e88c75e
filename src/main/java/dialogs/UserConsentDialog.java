/*
 * Asks for ad consent in two stages on top of SlideDownDialog. Stage one offers agree and not
 * agree. Not agree switches to stage two, which offers back and a non-personalized agree. Either
 * agree button hides the buttons, shows a spinner and, after 50 ms, saves the choice through
 * ConsentManager and closes the dialog with the animation. Back presses and outside touches cannot
 * close the dialog. Width-cap notifications from the base class switch the container between the
 * XLARGE and XXLARGE size classes.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.wang.avi.AVLoadingIndicatorView;

import ads.ConsentManager;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class UserConsentDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the dialog, so the
     * delayed save runs on that thread.
     */
    private final Handler handler = new Handler();
    private LabelView questionLabel;
    private LabelView footerLabel;
    private CompositeButton personalizedNotAgreeButton, personalizedAgreeButton;
    private CompositeButton nonPersonalizedBackButton, nonPersonalizedAgreeButton;
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout buttonsHolder;

    /**
     * The dialog uses a 100 ms animation, dims behind, stays open on rotation and caps its width.
     * The width listener is registered before initViews, and initViews gives the window an
     * explicit width, which applyMaxWidth in show() needs in order to act.
     */
    public UserConsentDialog(Context context, boolean fullscreen) {
        super(context, R.layout.dialog_user_consent_collection, 100, fullscreen, true, false, true);
        super.setWidthListener(this);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        initViews();
    }

    /**
     * Both labels get HTML text, using the markers described below, and LinkMovementMethod so
     * their anchors respond to taps. Link colours follow each label's primary colour. Any failure
     * is reported and leaves the previous stage's views in place.
     */
    private void showStageOne(boolean animated) {

        try {

            // "[" opens the privacy link, "{" opens the terms link, "]" closes either
            String question = getContext().getResources().getString(R.string.user_consent_dialog_stage_one_question_alt)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");

            String footer = getContext().getResources().getString(R.string.user_consent_dialog_stage_one_footer)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");

            questionLabel.setText(Utility.fromHtml(question));
            footerLabel.setText(Utility.fromHtml(footer));
            nonPersonalizedBackButton.setVisibility(View.GONE);
            nonPersonalizedAgreeButton.setVisibility(View.GONE);
            personalizedNotAgreeButton.setVisibility(View.VISIBLE);
            personalizedAgreeButton.setVisibility(View.VISIBLE);

            questionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            questionLabel.setLinkTextColor(questionLabel.getPrimaryColor());
            footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());

            if (animated) {

                // A single AlphaAnimation instance is started on all four views, so they fade in
                // together over 400 ms.
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(400);
                questionLabel.startAnimation(fadeIn);
                footerLabel.startAnimation(fadeIn);
                personalizedAgreeButton.startAnimation(fadeIn);
                personalizedNotAgreeButton.startAnimation(fadeIn);
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Mirrors showStageOne with the stage-two strings, and swaps which pair of buttons is visible.
     */
    private void showStageTwo(boolean animated) {

        try {

            String question = getContext().getResources().getString(R.string.user_consent_dialog_stage_two_question)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");

            String footer = getContext().getResources().getString(R.string.user_consent_dialog_stage_two_footer)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");

            questionLabel.setText(Utility.fromHtml(question));
            footerLabel.setText(Utility.fromHtml(footer));
            nonPersonalizedBackButton.setVisibility(View.VISIBLE);
            nonPersonalizedAgreeButton.setVisibility(View.VISIBLE);
            personalizedNotAgreeButton.setVisibility(View.GONE);
            personalizedAgreeButton.setVisibility(View.GONE);

            questionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            questionLabel.setLinkTextColor(questionLabel.getPrimaryColor());
            footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());

            if (animated) {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(400);
                questionLabel.startAnimation(fadeIn);
                footerLabel.startAnimation(fadeIn);
                nonPersonalizedBackButton.startAnimation(fadeIn);
                nonPersonalizedAgreeButton.startAnimation(fadeIn);
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * findViewById works here because the base constructor has already inflated the consent
     * layout. The window is centred with a fixed width from resources. The dialog starts on stage
     * one without animation and with the XLARGE size class.
     */
    private void initViews() {

        WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        this.getWindow().setAttributes(windowParams);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        footerLabel = findViewById(R.id.txtDialogQuestionFooter);
        personalizedNotAgreeButton = findViewById(R.id.btnPersonalizedAdsNotAgree);
        personalizedAgreeButton = findViewById(R.id.btnPersonalizedAdsAgree);
        nonPersonalizedBackButton = findViewById(R.id.btnNonPersonalizedAdsBack);
        nonPersonalizedAgreeButton = findViewById(R.id.btnNonPersonalizedAdsAgree);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        buttonsHolder = findViewById(R.id.buttonsHolder);

        // Checking isEnabled and then disabling both agree buttons lets only one submission happen
        // per dialog; nothing here re-enables them.
        personalizedAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (personalizedAgreeButton.isEnabled()) {
                    personalizedAgreeButton.setEnabled(false);
                    nonPersonalizedAgreeButton.setEnabled(false);
                    submitConsent(true);
                }
            }
        });

        nonPersonalizedAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nonPersonalizedAgreeButton.isEnabled()) {
                    nonPersonalizedAgreeButton.setEnabled(false);
                    personalizedAgreeButton.setEnabled(false);
                    submitConsent(false);
                }
            }
        });

        // Only switches to stage two; no consent is saved by this button.
        personalizedNotAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(25, "button_click");
                showStageTwo(true);
            }
        });

        nonPersonalizedBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(25, "button_click");
                showStageOne(true);
            }
        });

        showStageOne(false);
        super.applySizeClass(DialogSize.XLARGE);
    }

    /**
     * The owner activity is null unless the dialog was built from an Activity context, because the
     * base constructor only sets it in that case. The save runs 50 ms later, so any exception
     * thrown inside the Runnable escapes this try block.
     */
    private void submitConsent(boolean personalized) {
        try {

            buttonsHolder.setVisibility(View.GONE);
            loadingIndicator.smoothToShow();
            final Activity ownerActivity = getOwnerActivity();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConsentManager.getInstance(ownerActivity).saveConsent(ownerActivity, personalized);
                    loadingIndicator.smoothToHide();
                    dismiss();
                }
            }, 50);
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * questionLabel is null until initViews has run, and the guard keeps the size class from being
     * applied before the views exist. A clamped width selects XXLARGE, and a restored width
     * selects XLARGE.
     */
    @Override
    public void onWidthChanged(boolean useMaxWidth) {
        if (questionLabel != null) {
            if (useMaxWidth) {
                super.applySizeClass(DialogSize.XXLARGE);
            } else {
                super.applySizeClass(DialogSize.XLARGE);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Routes cancel to the animated dismiss, so Dialog's own cancel path, including any cancel
     * listener, is skipped.
     */
    @Override
    public void cancel() {
        super.dismiss();
    }
}
