/*
 * Wraps a MenuSheet built from a menu resource as a bottom sheet dialog's content; the sheet field
 * gives callers that view.
 */
package com.wellaren.activity;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import lib.ui.menu.sheet.MenuSheet;

/**
 * A bottom sheet that lists a menu resource's items.
 */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    public final MenuSheet sheet;

    public MenuBottomSheetDialog(Context context, int menuRes) {
        super(context);
        sheet = new MenuSheet(context, menuRes);
        setContentView(sheet);
    }
}
