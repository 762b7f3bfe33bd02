/*
 * Picks colour strings from resources by the "dark_theme" preference, and ThemeConfig carries them
 * to the screens that paint their bars.
 */
package app.core.common;

import com.malayalam.cookbook.recipes.R;

/**
 * The light or dark theme, chosen in the settings, and its colours.
 */
public class ThemeManager {
    public final Settings settings;

    public ThemeManager(Settings settings) {
        this.settings = settings;
    }

    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean isDarkTheme() {
        // With no stored preference the light theme is used.
        return settings.preferences.getBoolean("dark_theme", false);
    }

    public ThemeConfig getThemeConfig() {
        ThemeConfig config = new ThemeConfig();
        // Only the action bar colour follows the theme; MainActivity passes it to
        // Color.parseColor, so both resources must hold a colour string that parseColor accepts.
        config.ActionBarBgColor = settings.context.getString(isDarkTheme() ? R.string.action_bar_color_dark : R.string.action_bar_color_light);
        config.FloatActionButtonBgColor = settings.context.getString(R.string.float_action_button_color);
        return config;
    }
}
