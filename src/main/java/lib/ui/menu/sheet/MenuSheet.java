/*
 * A RecyclerView that inflates a menu resource into a Menu it holds and shows one row per item, in
 * menu order, with the item's title. Taps reach it through ItemClickSupport and are passed on to
 * onMenuItemClickListener with the MenuItem at that position. The listener can be set or replaced
 * after construction, because it is read at tap time.
 */
package lib.ui.menu.sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.malayalam.cookbook.recipes.R;

import app.clicks.ItemClickSupport;

/**
 * Lists the titles of a menu resource's items, and reports a tapped one to its listener.
 */
public class MenuSheet extends RecyclerView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    /**
     * A MenuBuilder serves as the Menu, so a menu resource can be inflated without an activity's
     * options menu.
     */
    public final Menu menu;
    /**
     * The listener's return value is ignored by this class.
     */
    public OnMenuItemClickListener onMenuItemClickListener;

    public MenuSheet(Context context, int menuRes) {
        super(context);
        menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_sheet_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // menu_sheet_item's root view must be a TextView, or this cast fails.
                TextView row = (TextView) holder.itemView;
                row.setText(menu.getItem(position).getTitle());
            }

            @Override
            public int getItemCount() {
                // The row count is the menu size, so row position n always maps to
                // menu.getItem(n).
                return menu.size();
            }
        });
        ItemClickSupport.from(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // With no listener set, a tap does nothing.
                if (onMenuItemClickListener != null) {
                    onMenuItemClickListener.onMenuItemClick(menu.getItem(position));
                }
            }
        });
    }
}
