/*
 * Shows a top-centered, horizontally scrolling list of eight app languages, passing the current
 * choice to each item. The constructor resolves the current language from the stored preference,
 * the device locale and a fixed set of supported codes. It then builds the adapter, which receives
 * the same listener used by this dialog. Closing by cancel or dismiss reports null to that
 * listener.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPreferences;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;
import tek.games.net.jigsawpuzzle.ui.components.LanguageSelectionAdapter;

public class LanguageSelectionDialog extends SlideDownDialog {

    private LanguageSelectionAdapter adapter;
    private String defaultLanguage = "en";
    private RecyclerView languageList;
    private String selectedLanguage;
    private LinearLayoutManager layoutManager;
    private LanguageSelectedListener listener;


    public interface LanguageSelectedListener {
        public void onLanguageSelected(LanguageItem language);
    }

    public LanguageSelectionDialog(Context context, LanguageSelectedListener listener) {
        super(context,
                R.layout.dialog_app_language_selection,
                250,
                true,
                false,
                false,
                true
        );

        // The device language serves both as the preference fallback and as the replacement for an
        // empty stored value.
        defaultLanguage = Locale.getDefault().getLanguage().toLowerCase();
        selectedLanguage = AppPreferences.getInstance(context).getString("userSelectedAppLanguage", defaultLanguage);
        if ( selectedLanguage.length() == 0) {
            selectedLanguage = defaultLanguage;
        }
        // Any code outside these eight becomes "en"; for example a device language of "sv" with no
        // stored preference resolves to "sv" and then to "en".
        if ( selectedLanguage.equalsIgnoreCase("en")
             || selectedLanguage.equalsIgnoreCase("fr")
                || selectedLanguage.equalsIgnoreCase("de")
                || selectedLanguage.equalsIgnoreCase("it")
                || selectedLanguage.equalsIgnoreCase("pt")
                || selectedLanguage.equalsIgnoreCase("tr")
                || selectedLanguage.equalsIgnoreCase("ja")
                || selectedLanguage.equalsIgnoreCase("es")
        ){
        } else {
            selectedLanguage = "en";
        }
        // Must be set before setupList, since buildAdapter hands the current field value to the
        // adapter; set later, the adapter would receive null.
        this.listener = listener;
        setupList();
    }

    private void setupList() {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Top-centered, with a width that getDimension returns in pixels.
        wmlp.gravity = Gravity.CENTER_HORIZONTAL| Gravity.TOP;

        int widthDP = (int) getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
        wmlp.width = widthDP;
        getWindow().setAttributes(wmlp);

        adapter = buildAdapter();

        // Horizontal and not reversed, so the languages scroll sideways in the order they were
        // added.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);;
        languageList = findViewById(R.id.languageSelectionList);
        languageList.setHasFixedSize(true);

        languageList.setLayoutManager(layoutManager);
        languageList.setAdapter(adapter);
    }

    private LanguageSelectionAdapter buildAdapter() {
        ArrayList<LanguageItem> languages = new ArrayList<>();

        // Only the English icon depends on this: us, usa, ca or canada selects the American
        // variant, and any other code keeps the alternate English icon.
        String countryCode = Utility.getCountryCode( getContext()).toLowerCase();

        int languageIcon = R.drawable.ic_app_language_english_alt_48dp;
        if (countryCode.equalsIgnoreCase("us")
            || countryCode.equalsIgnoreCase("usa")
            || countryCode.equalsIgnoreCase("ca")
            || countryCode.equalsIgnoreCase("canada")) {
            languageIcon = R.drawable.ic_app_language_american_alt_48dp;
        }

        // Every item receives selectedLanguage alongside its own code; entries appear in the order
        // added here.
        languages.add(new LanguageItem(selectedLanguage, "en", getContext().getResources().getString(R.string.app_language_english), languageIcon ));
        languages.add(new LanguageItem(selectedLanguage, "fr", getContext().getResources().getString(R.string.app_language_french), R.drawable.ic_app_language_french_alt_48dp ));
        languages.add(new LanguageItem(selectedLanguage, "de", getContext().getResources().getString(R.string.app_language_german), R.drawable.ic_app_language_german_alt_48dp ));
        languages.add(new LanguageItem(selectedLanguage, "es", getContext().getResources().getString(R.string.app_language_spanish), R.drawable.ic_app_language_spanish_alt_48dp ));
        languages.add(new LanguageItem(selectedLanguage, "it", getContext().getResources().getString(R.string.app_language_italian), R.drawable.ic_app_language_italian_alt_48dp ));
        languages.add(new LanguageItem(selectedLanguage, "ja", getContext().getResources().getString(R.string.app_language_japanese), R.drawable.ic_app_language_japanese_alt_48dp ));
        languages.add(new LanguageItem(selectedLanguage, "tr", getContext().getResources().getString(R.string.app_language_turkish), R.drawable.ic_app_language_turkish_alt_48dp ));
        languages.add(new LanguageItem(selectedLanguage, "pt", getContext().getResources().getString(R.string.app_language_portuguese), R.drawable.ic_app_language_portuguese_alt_48dp ));

        return new LanguageSelectionAdapter(languages, getContext(), listener);
    }

    @Override
    public void cancel() {
        // As in dismiss, super.dismiss is called directly so the null report happens only once per
        // cancel.
        super.dismiss();
        if ( listener != null) {
            listener.onLanguageSelected(null);
        }
    }

    @Override
    public void dismiss() {
        // null is sent on every dismissal, so the listener cannot tell this apart from a cancel.
        super.dismiss();
        if ( listener != null) {
            listener.onLanguageSelected(null);
        }
    }


}
