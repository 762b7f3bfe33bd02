/*
 * Gives the cast button a remote-route icon tinted with the app's primary color. Both the creation
 * hook and the getter pass the button through tintRemoteIndicator. That method reads the
 * external-route drawable from the MediaRouter theme's button style and tints it. It then copies
 * the button's current drawable state onto the drawable and installs it as the button's indicator.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteActionProviderEx extends MediaRouteActionProvider {
    @Nullable
    @Override
    public MediaRouteButton getMediaRouteButton() {
        MediaRouteButton button = super.getMediaRouteButton();
        tintRemoteIndicator(button);
        return button;
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton button = super.onCreateMediaRouteButton();
        tintRemoteIndicator(button);
        return button;
    }

    public final void tintRemoteIndicator(MediaRouteButton button) {
        // The superclass getter is marked @Nullable, so a null button is ignored here rather than
        // dereferenced.
        if (button == null) {
            return;
        }
        Context context = getContext();
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, chuangyuan.ycj.videolibrary.R.style.Theme_MediaRouter);
        TypedArray attributes = themedContext.obtainStyledAttributes(null, R.styleable.MediaRouteButton, chuangyuan.ycj.videolibrary.R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = attributes.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The drawable has already been read out, so the attribute array can be recycled before
        // the drawable is tinted.
        attributes.recycle();
        DrawableCompat.setTint(drawable, context.getResources().getColor(com.malayalam.cookbook.recipes.R.color.primary));
        // Copying the button's current drawable state makes the new icon match the button's
        // present state at once, instead of waiting for the next state change.
        drawable.setState(button.getDrawableState());
        button.setRemoteIndicatorDrawable(drawable);
    }

    // The menu inflater creates action providers through this constructor.
    public MediaRouteActionProviderEx(Context context) {
        super(context);
    }
}
