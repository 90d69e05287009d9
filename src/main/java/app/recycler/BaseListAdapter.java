/*
 * Holds the list of items behind a RecyclerView and offers two kinds of edits on it. Plain methods
 * only change the list; the AndNotify, insertAll, appendAll, move, remove and clearAndNotify
 * methods also send the matching change notification. removeItem and removeRange save the removed
 * block and its start index as one pending record. undoRemoval puts that block back, or
 * consumePendingRemoval hands it out and forgets it, and each new removal replaces the record.
 * Subclasses supply the layout id and the holder, and onCreateViewHolder inflates each row and
 * attaches the shared click listener.
 */
package app.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 列表适配器
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One instance can serve every row; it keeps the RecyclerView so that a clicked view can be
     * traced back to its holder.
     */
    public abstract static class ItemClickListener implements View.OnClickListener {
        public RecyclerView recyclerView;
        public ItemClickListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
            // The position is looked up at click time, not stored at bind time, so rows that moved
            // since binding still report their current adapter position.
            int position = (holder != null) ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
            // A view whose holder is gone, or that has no adapter position, gives NO_POSITION, and
            // that click is dropped.
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(v, position);
            }
        }
        public abstract void onItemClick(View v, int position);
    }


    /**
     * Position where the last removed block started, or NO_POSITION when nothing can be undone.
     * It pairs with pendingRemovalItems as one pending removal record.
     */
    public int pendingRemovalPosition = RecyclerView.NO_POSITION;
    /**
     * The list is kept as given, not copied, by both the constructor and setItems, so changes made
     * to it from outside show up here without any notification.
     */
    @NonNull
    public List<T> items;
    /**
     * Items from the latest removal, in list order; this one list is cleared and refilled for each
     * removal.
     */
    @NonNull
    public List<T> pendingRemovalItems;
    /**
     * It is set on each row view only when that view is inflated, so views created before a change
     * keep the old listener; null leaves rows without a click handler.
     */
    public View.OnClickListener onClick;

    public BaseListAdapter() {
        this(new ArrayList<>());
    }

    public BaseListAdapter(@NonNull List<T> items) {
        this.items = items;
        this.pendingRemovalItems = new ArrayList<>();
    }

    public void setItems(@NonNull List<T> items) {
        // No notification is sent, so the list shows the old rows until the caller notifies.
        this.items = items;
    }

    public void setOnItemClickListener(BaseListAdapter.ItemClickListener onClick) {
        this.onClick = onClick;
    }

    /**
     * 清除项目
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * 清空条目
     */
    public void clearItemsAndNotify() {
        // The count is read before clearing because afterwards getItemCount returns 0 and the
        // range notification would cover no rows.
        int itemCount = getItemCount();
        clearItems();
        notifyItemRangeRemoved(0, itemCount);
    }

    /**
     * 交换项目
     */
    public void swapItems(int fromPos, int toPos) {
        Collections.swap(items, fromPos, toPos);
    }

    /**
     * 移动条目到给定位置并通知
     */
    public void moveItem(int fromPos, int toPos) {
        // Removing first shifts later items down, so toPos indexes the shortened list: for
        // [A,B,C,D], fromPos 1 and toPos 3 give [A,C,D] and then [A,C,D,B], which is what
        // notifyItemMoved(1, 3) reports.
        items.add(toPos, items.remove(fromPos));
        notifyItemMoved(fromPos, toPos);
    }

    /**
     * 条目数量，
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 插入一个单一项目到给定位置的基础数据集，不触发通知。
     */
    public void insertItem(int position, T item) {
        items.add(position, item);
    }

    /**
     * 追加一个单一项目到基础数据集，不触发通知。
     */
    public void appendItem(T item) {
        items.add(item);
    }

    /**
     * 添加集合中的所有项目的基本数据集、不触发通知
     */
    public void addAllItems(@Nullable Collection<? extends T> collection) {
        if (collection != null) {
            items.addAll(collection);
        }
    }
    /**
     * 添加集合中的所有项目的基本数据集、不触发通知
     */
    public void addAllItems(@Nullable List<? extends T> newItems) {
        // Any List argument picks this overload over the Collection one because List is the more
        // specific type; both add the same way.
        if (newItems != null) {
            items.addAll(newItems);
        }
    }
    /**
     * 添加特定数组中的所有项目、不触发通知
     */
    @SafeVarargs
    public final void addItems(final T... items) {
        // Arrays.asList wraps the varargs array so addAll appends the elements in order; with no
        // arguments nothing is added.
        this.items.addAll(Arrays.asList(items));
    }

    /**
     * 插入一个单一项目到给定位置的基础数据集，触发通知
     */
    public void insertItemAndNotify(int position, T item) {
        insertItem(position, item);
        notifyItemInserted(position);
    }

    /**
     * 追加一个单一项目到基础数据集，触发通知
     */
    public void appendItemAndNotify(T item) {
        appendItem(item);
        // After the append the new item is the last one, so a fifth item is reported at index 4.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * 将所有集合中的项目插入到基础数据集中的指定索引，通知适配器项目已插入。
     */
    public void insertAllItems(int index, @Nullable Collection<? extends T> collection) {
        if (collection != null) {
            items.addAll(index, collection);
            // The notified count is the collection's size: inserting 3 items at index 2 reports
            // positions 2 to 4.
            notifyItemRangeInserted(index, collection.size());
        }
    }

    /**
     * 将收集所有项目插入到基础数据集的末尾，通知适配器项目已插入。
     */
    public void appendAllItems(@Nullable Collection<? extends T> collection) {
        // Inserting at the current size appends, so this reuses the insert path and its
        // notification.
        insertAllItems(getItemCount(), collection);
    }


    public void removeAt(int index) {
        items.remove(index);
    }

    public void removeItem(int position) {
        // The item is read before it is removed so it can be saved for undo; the saved record
        // replaces any earlier pending removal.
        final T item = getItem(position);
        removeAt(position);
        notifyItemRemoved(position);
        setPendingRemoval(position, Collections.singletonList(item));
    }
    public void removeRange(int pos, int itemCount) {
        List<T> removedItems = new ArrayList<>();
        // Each pass reads and removes at the same index pos, because each removal shifts the next
        // item into it: for [A,B,C,D] with pos 1 and itemCount 2, B and then C are taken, leaving
        // [A,D] and a record of [B,C] at 1.
        for (int position = 0; position < itemCount; position++) {
            T item = getItem(pos);
            // Null items are left out of the record, so undo can restore fewer items than were
            // removed.
            if (item != null) {
                removedItems.add(item);
            }
            removeAt(pos);

        }
        notifyItemRangeRemoved(pos, itemCount);
        setPendingRemoval(pos, removedItems);
    }

    public void undoRemoval() {
        // Undo needs both a start index and at least one item; because the record is reset
        // afterwards, a second call does nothing.
        if (pendingRemovalPosition != RecyclerView.NO_POSITION && !pendingRemovalItems.isEmpty()) {
            // insertAllItems copies the items into the list before the record is cleared below,
            // and sends one range insertion at the old start index.
            insertAllItems(pendingRemovalPosition, pendingRemovalItems);
            pendingRemovalPosition = RecyclerView.NO_POSITION;
            pendingRemovalItems.clear();
        }
    }

    /**
     * A null list sets the position with no items, which undoRemoval and consumePendingRemoval
     * treat as nothing pending.
     */
    public final void setPendingRemoval(int position, List<T> items) {
        pendingRemovalPosition = position;
        pendingRemovalItems.clear();
        if (items != null) {
            pendingRemovalItems.addAll(items);
        }
    }
    @NonNull
    public List<T> consumePendingRemoval() {
        // The items are handed out once, so a later undoRemoval finds nothing; with nothing
        // pending the result is an immutable empty list.
        if (pendingRemovalPosition != RecyclerView.NO_POSITION && !pendingRemovalItems.isEmpty()) {
            pendingRemovalPosition = RecyclerView.NO_POSITION;
            // A copy is returned because pendingRemovalItems is cleared and reused next.
            List<T> itemList = new ArrayList<>(pendingRemovalItems);
            pendingRemovalItems.clear();
            return itemList;
        }
        return Collections.emptyList();
    }

    @NonNull
    public List<T> createList() {
        return new ArrayList<>();
    }

    //页面包装为Viewholder
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = inflateItemView(parent, viewType);
        itemView.setOnClickListener(onClick);
        return createViewHolder(itemView, viewType);
    }
    public View inflateItemView(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the row gets the parent's layout params but is not added to
        // the parent, which RecyclerView does itself.
        return LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
    }
    public abstract RecyclerView.ViewHolder createViewHolder(@NonNull View itemView, int viewType);
    @LayoutRes
    public abstract int getItemLayoutId(int viewType);

    @NonNull
    public List<T> getItems() {
        return items;
    }
    @Nullable
    public T getItem(int position) {
        // Out-of-range positions, including NO_POSITION (-1), return null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }
    public static int getPositionForView(RecyclerView recyclerView, View view) {
        // This uses the same lookup as ItemClickListener and works for the row view or for any
        // view inside it.
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
        return (holder != null) ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
    }

}
