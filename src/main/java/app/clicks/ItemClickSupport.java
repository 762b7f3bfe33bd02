/*
 * Adds item click and long-click callbacks to a RecyclerView without changing its adapter. One
 * instance is kept in the view's tag. Each child view gets the shared click listeners as it
 * attaches. Those listeners find the child's holder and pass its adapter position to the
 * registered callback. A callback registered through the chained setters only reaches children
 * attached after the call, because children already attached are not revisited.
 */
package app.clicks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.malayalam.cookbook.recipes.R;

public class ItemClickSupport {
    public final RecyclerView recyclerView;

    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // The adapter position can be RecyclerView.NO_POSITION (-1) while adapter updates
                // are pending, and it is passed on as is.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long press unconsumed, so the view's default long-press
            // handling still runs.
            return false;
        }
    };

    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // The null checks are made at attach time, so a child attached before any callback was
            // set keeps no listener from this class.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    public ItemClickSupport(RecyclerView rv) {
        this.recyclerView = rv;
        // from() reads this tag back, so later lookups reuse this instance instead of registering
        // another attach listener.
        rv.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    // Reuses the instance stored in the view's tag, creating one if absent.
    public static ItemClickSupport from(RecyclerView rv) {
        ItemClickSupport support = (ItemClickSupport) rv.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(rv);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
        return this;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }
}
