package menu;

/**
 * One entry of a menu list: an action with a text and an icon. A two-state item holds a second
 * text and icon; the flag picks the first pair when true.
 */
public class MenuItem {
    private final ExitAction action;
    private final int textOn, iconOn, textOff, iconOff;
    private final boolean on;

    public MenuItem(ExitAction action, int text, int icon) {
        this(action, text, icon, text, icon, true);
    }

    public MenuItem(ExitAction action, int textOn, int iconOn, int textOff, int iconOff, boolean on) {
        this.action = action;
        this.textOn = textOn;
        this.iconOn = iconOn;
        this.textOff = textOff;
        this.iconOff = iconOff;
        this.on = on;
    }

    public ExitAction getAction() {
        return action;
    }

    public int getText() {
        return on ? textOn : textOff;
    }

    public int getIcon() {
        return on ? iconOn : iconOff;
    }
}
