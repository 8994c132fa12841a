package app.settings2;

/**
 * One entry of the admin language spinner: the name shown (toString) and the locale code saved.
 */
public class LanguageItem {
    public String name;
    public String code;

    public LanguageItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public String toString() {
        return name;
    }
}
