package tek.games.net.jigsawpuzzle.ui.components;

/** One row of the language list: a language code, its name and flag, and whether it is chosen. */
public class LanguageItem {
    private final String code;
    private final String name;
    private final int flagResId;
    private boolean selected;

    public LanguageItem(String selectedCode, String code, String name, int flagResId) {
        this.code = code;
        this.name = name;
        this.flagResId = flagResId;
        this.selected = code != null && code.equalsIgnoreCase(selectedCode);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
