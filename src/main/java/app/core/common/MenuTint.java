/*
 * Recolours menu icons from a colour resource.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTint {
    /**
     * Tints a copy of the item's icon, so that other users of the drawable keep its colour.
     */
    public static void tintIcon(Context context, MenuItem item, int colorRes) {
        // mutate gives this wrapper its own state, so the tint does not reach drawables that share
        // the icon's constant state.
        Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
