/*
 * Checks that the cast item's action provider builds a MediaRouteButton whose remote indicator is
 * tinted with the app's primary color. It inflates the player option menu into a bare MenuBuilder
 * and takes the provider from the cast item. It then reads the button's private indicator and the
 * tint held in its constant state by reflection.
 */
package com.wellaren.provider;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.malayalam.cookbook.recipes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaRouteActionProviderExTest {
    @Test
    public void castButtonIndicatorCarriesPrimaryTint() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A bare MenuBuilder lets the menu be inflated and its action provider created without an
        // action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.exo_media_player_option_menu, menu);
        MenuItem cast = menu.findItem(R.id.menu_cast);
        MediaRouteActionProviderEx provider = (MediaRouteActionProviderEx) MenuItemCompat.getActionProvider(cast);

        MediaRouteButton button = (MediaRouteButton) provider.onCreateActionView();
        // mRemoteIndicator is private to MediaRouteButton; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and the test errors instead of failing.
        Field indicatorField = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
        indicatorField.setAccessible(true);
        Drawable indicator = (Drawable) indicatorField.get(button);
        // The indicator is a state list: its tint is kept in the container's shared state.
        Field tint = DrawableContainer.DrawableContainerState.class.getDeclaredField("mTintList");
        tint.setAccessible(true);
        ColorStateList tintList = (ColorStateList) tint.get(indicator.getConstantState());
        assertNotNull(tintList);
        // Only the default color of the tint list is compared with the primary color resource.
        assertEquals(activity.getResources().getColor(R.color.primary), tintList.getDefaultColor());
    }
}
