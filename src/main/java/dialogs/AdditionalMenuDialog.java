/*
 * Builds a centered menu dialog whose buttons each report a fixed integer index to a MenuListener.
 * It also shows the app version, an ad-privacy link when consent requires one and, on debug
 * devices, a hidden shortcut to a sample screen. The constructor sizes the window and wires the
 * views through setup. When SlideDownDialog reports a width change, onWidthChanged swaps between a
 * normal and a narrow layout and runs setup again without touching window attributes. Both cancel
 * and dismiss close the dialog and then call onDismissed, so the listener hears about either way
 * of closing.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import ads.ConsentManager;
import app.util.AppPreferences;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.SampleActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AdditionalMenuDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    private CompositeButton tutorialButton;
    private CompositeButton closeButton;
    private CompositeButton sortOptionButton;
    private CompositeButton faqButton;
    private CompositeButton privacyPolicyButton;
    private CompositeButton appLanguageButton;
    private CompositeButton musicAndSoundsButton;
    private CompositeButton termsButton;
    private CompositeButton supportButton;
    private LabelView versionLabel;
    private LabelView adsLabel;
    private LabelView titleLabel;
    /**
     * May stay null; every use below is null-checked.
     */
    private MenuListener listener;

    public interface MenuListener {
        public void onMenuItemClicked(CompositeButton sender, int buttonIdx);
        public void onDismissed();
    }

    public AdditionalMenuDialog(Context context, boolean inFullscreenMode, MenuListener listener) {
        super(context,
                R.layout.dialog_additional_menu_items,
                100,
                inFullscreenMode,
                true,
                false,
                true );

        super.setWidthListener(this);
        setup(true);

        // Assigned after setup, which still works because the click handlers read this field when
        // clicked, not when bound.
        this.listener = listener;
    }

    /**
     * Looks up every view in the current content layout and attaches handlers. buildLayout is true
     * only from the constructor, where it also centers the window and sets its width; the
     * width-change path passes false because only the views were replaced.
     */
    private void setup(boolean buildLayout) {

        if ( buildLayout) {
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;

            // getDimension returns pixels already converted from the resource's unit, so this is a
            // pixel width truncated to int.
            int widthDP = (int) getContext().getResources().getDimension(R.dimen.additional_menu_dialog_width_dp);
            wmlp.width = widthDP;
            getWindow().setAttributes(wmlp);
        }

        tutorialButton = findViewById(R.id.btnTutorial);
        appLanguageButton = findViewById(R.id.btnAppLanguage);
        musicAndSoundsButton = findViewById(R.id.btnMusicAndSounds);
        faqButton = findViewById(R.id.btnFaq);
        privacyPolicyButton = findViewById(R.id.btnPrivacyPolicy);
        supportButton = findViewById(R.id.btnSupport);
        termsButton = findViewById(R.id.btnTermsConditions);
        closeButton = findViewById(R.id.btnClose);
        sortOptionButton = findViewById(R.id.btnSortOption);
        versionLabel = findViewById(R.id.txtAppVersion);
        adsLabel = findViewById(R.id.txtPersonalizedAds);
        titleLabel = findViewById(R.id.txtDialogTitle);

        // These indices are what onMenuItemClicked reports, so callers dispatch on them; they do
        // not follow layout order, for example language reports 7 and close reports 6.
        bindButton(tutorialButton,0);
        bindButton(appLanguageButton,7);
        bindButton(musicAndSoundsButton,8);
        bindButton(faqButton,2);
        bindButton(privacyPolicyButton,3);
        bindButton(supportButton,4);
        bindButton(termsButton,5);
        bindButton(closeButton,6);
        bindButton(sortOptionButton,9);


        // Visibility is set explicitly because setup runs again on a freshly inflated layout after
        // a width change.
        sortOptionButton.setVisibility(View.GONE);
        termsButton.setVisibility(View.VISIBLE);

        // If no owner activity was set, getOwnerActivity gives null, instanceof is false, and the
        // language button is shown instead of the tutorial.
        if(getOwnerActivity() instanceof  PuzzlePlayActivity) {
            tutorialButton.setVisibility(View.VISIBLE);
            appLanguageButton.setVisibility(View.GONE);
        }else {
            tutorialButton.setVisibility(View.GONE);
            appLanguageButton.setVisibility(View.VISIBLE);
        }

        String versionNum = Utility.getVersionName(getContext());
        versionLabel.setText("Version: " + versionNum);

        // Hidden unless ConsentManager reports that privacy options are required, in which case
        // the link text is underlined through HTML and made clickable.
        adsLabel.setVisibility(View.GONE);
        if (ConsentManager.getInstance(getContext()).isPrivacyOptionsRequired(getContext())) {
            Resources resources = getContext().getResources();
            String adLinkMessage = resources.getString(R.string.ads_link_text);
            adsLabel.setText(Utility.fromHtml("<u>" + adLinkMessage + "</u>"));

            adsLabel.setVisibility(View.VISIBLE);
            adsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getOwnerActivity();
                    ConsentManager.getInstance(getContext()).showConsentForm(activity, isInFullscreen());

                    // On debug devices, reopening the consent form also writes preference values,
                    // all stored as strings, that reset the reconsenting state.
                    if (Utility.isDebugDevice()) {
                        AppPreferences.getInstance(getContext()).putString("lastReconsentingDialogTime", "0");
                        AppPreferences.getInstance(getContext()).putString("reconsentingDialogHintCount", "0");
                        AppPreferences.getInstance(getContext()).putString("forceVideosOnAllDailyPuzzles", "false");
                        AppPreferences.getInstance(getContext()).putString("forceVideosOnOlderDailyPuzzles", "false");
                        AppPreferences.getInstance(getContext()).putString("allowReconsentingDialog", "true");
                    }
                }
            });
        }

        // Debug Only - Special Debugging Activity for Development
        if ( Utility.isDebugDevice()) {
            // Tapping the title on a debug device launches SampleActivity using the dialog's
            // context.
            titleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sampleIntent = new Intent(getContext(), SampleActivity.class);
                    getContext().startActivity(sampleIntent);
                }
            });
        }
    }

    @Override
    public void onWidthChanged(boolean isNarrow) {
        if ( isNarrow) {
            super.setContentLayout(R.layout.dialog_additional_menu_items_narrow);
            setup(false);
        } else {
            super.setContentLayout(R.layout.dialog_additional_menu_items);
            setup(false);
        }
    }

    @Override
    public void cancel() {
        // Calls super.dismiss rather than the overridden dismiss, so onDismissed fires once per
        // cancel instead of twice.
        super.dismiss();

        if (listener != null) {
            listener.onDismissed();
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (listener != null) {
            listener.onDismissed();
        }

    }

    /**
     * Each button gets its own click listener capturing its index; the listener field is checked
     * only at click time.
     */
    private void bindButton( CompositeButton button, int buttonIdx) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( listener != null) {
                    listener.onMenuItemClicked(button,buttonIdx);
                }
            }
        });
    }

}
