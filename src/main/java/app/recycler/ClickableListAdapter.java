/*
 * Keeps a list of items for a RecyclerView with the same editing and undo model as the list
 * adapter above. Plain methods only change the list, while the notify variants, move, remove and
 * clearItemsAndNotify also send the matching change notification. removeItem and removeRange keep
 * one pending removal record, which undoRemoval or consumePendingRemoval uses up. Row clicks work
 * differently: each inflated row gets its own listener that finds its holder through the
 * RecyclerView saved on attach. That listener passes the adapter, the view and the position to an
 * OnItemClickListener.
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

public abstract class ClickableListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter that raised the click is passed in, so the listener can read items from it
     * through getItem.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(@NonNull ClickableListAdapter<T> adapter, View view, int position);
    }

    /**
     * Start index of the last removal, or NO_POSITION when nothing can be undone. It is paired
     * with pendingRemovalItems.
     */
    public int pendingRemovalPosition = RecyclerView.NO_POSITION;
    @NonNull
    public List<T> items;
    /**
     * This one final list holds every removal record; it is cleared and refilled, never replaced.
     */
    @NonNull
    public final List<T> pendingRemovalItems ;
    /**
     * It is read when a click happens, not when a row is inflated, so it can be set or changed
     * after rows exist.
     */
    public OnItemClickListener<T> itemClickListener;
    @Nullable
    public RecyclerView recyclerView;

    public ClickableListAdapter() {
        this(new ArrayList<>());
    }

    public ClickableListAdapter(@NonNull List<T> items) {
        this.items = items;
        this.pendingRemovalItems = new ArrayList<>();
    }

    public void setItems(@NonNull List<T> items) {
        // No notification is sent; the list keeps showing the old rows until the caller notifies.
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onClick) {
        this.itemClickListener = onClick;
    }

    /**通过位置取消项目的基本数据集。*/
    public void removeAt(int position) {
        // The index goes straight to List.remove with no range check and no notification.
        items.remove(position);
    }
    /**将单个项目从基本数据集的给定位置移除，通知适配器该项目已被移除。*/
    public void removeItem(int position) {
        // The item is read first so it can be saved for undo, replacing any earlier pending
        // record.
        final T model = getItem(position);
        removeAt(position);
        notifyItemRemoved(position);
        setPendingRemoval(position, Collections.singletonList(model));
    }
    /**
     * 删除范围
     */
    public void removeRange(int positionStart, int itemCount) {
        List<T> deletedItems = new ArrayList<>();
        for (int position = 0; position < itemCount; position++) {
            // The same index is read and removed on every pass because each removal shifts the
            // next item into it: for [A,B,C] with positionStart 0 and itemCount 2, A and then B
            // are taken, leaving [C] and a record of [A,B] at 0.
            T model = getItem(positionStart);
            // Null items, including reads past the end, are not recorded, so undo restores only
            // the recorded ones.
            if (model != null) {
                deletedItems.add(model);
            }
            removeAt(positionStart);

        }
        notifyItemRangeRemoved(positionStart, itemCount);
        setPendingRemoval(positionStart, deletedItems);
    }
    /**
     * 使用undo删除回退
     */
    public void undoRemoval() {
        // Both a start index and at least one item are needed; resetting both afterwards makes a
        // second undo do nothing.
        if (pendingRemovalPosition != RecyclerView.NO_POSITION && !pendingRemovalItems.isEmpty()) {
            // The items are copied into the list and reported as one range insertion before the
            // record is cleared.
            insertAllItems(pendingRemovalPosition, pendingRemovalItems);
            pendingRemovalPosition = RecyclerView.NO_POSITION;
            pendingRemovalItems.clear();
        }
    }

    public final void setPendingRemoval(int position, List<T> items) {
        // Each call overwrites the previous record; a null list leaves the position set with no
        // items, which undo and consume treat as nothing pending.
        pendingRemovalPosition = position;
        pendingRemovalItems.clear();
        if (items != null) {
            pendingRemovalItems.addAll(items);
        }
    }

    /**
     * 获取待删除内容，如果取消则返回空列表
     *
     * @return list of pending removed items
     */
    @NonNull
    public List<T> consumePendingRemoval() {
        // Only the latest removal is returned, and after this undoRemoval has nothing left to
        // restore.
        if (pendingRemovalPosition != RecyclerView.NO_POSITION && !pendingRemovalItems.isEmpty()) {
            pendingRemovalPosition = RecyclerView.NO_POSITION;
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

    /**
     * 交换项目
     */
    public void swapItems(int fromPos, int toPos) {
        // Swaps without any notification, unlike moveItem.
        Collections.swap(items, fromPos, toPos);
    }
    /**
     * 移动条目到给定位置并通知
     */
    public void moveItem(int fromPos, int toPos) {
        // The target index applies to the list after removal: for [A,B,C,D], fromPos 3 and toPos 0
        // give [A,B,C] and then [D,A,B,C].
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
        if (newItems != null) {
            items.addAll(newItems);
        }
    }
    /**
     * 添加特定数组中的所有项目、不触发通知
     */
    @SafeVarargs
    public final void addItems(final T... items) {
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
        // The appended item is now the last one, at index size minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * 将所有集合中的项目插入到基础数据集中的指定索引，通知适配器项目已插入。
     */
    public void insertAllItems(int index, @Nullable Collection<? extends T> collection) {
        if (collection != null) {
            items.addAll(index, collection);
            // Inserting 2 items at index 1 reports positions 1 and 2.
            notifyItemRangeInserted(index, collection.size());
        }
    }

    /**
     * 将收集所有项目插入到基础数据集的末尾，通知适配器项目已插入。
     */
    public void appendAllItems(@Nullable Collection<? extends T> collection) {
        insertAllItems(getItemCount(), collection);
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
        // Read before clearing; afterwards the count is 0 and the removal range would be empty.
        int itemCount = getItemCount();
        clearItems();
        notifyItemRangeRemoved(0, itemCount);
    }
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView is saved so the row click listeners can map a view to its holder.
        this.recyclerView = recyclerView;
    }
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared on detach so that clicks are ignored from then on.
        this.recyclerView = null;
    }
    //页面包装为Viewholder
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = inflateItemView(parent, viewType);
        // Each row gets a new listener, which reads recyclerView and itemClickListener only when
        // clicked.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
                    // The position can be NO_POSITION (-1) when no holder is found or the holder
                    // has no adapter position; it is still passed on, so the listener has to check
                    // it.
                    final int position = (holder != null) ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(ClickableListAdapter.this, v, position);
                    }
                }
            }
        });
        return createViewHolder(itemView, viewType);
    }
    public View inflateItemView(ViewGroup parent, int viewType) {
        // attachToRoot is false so the row takes the parent's layout params while RecyclerView
        // adds it itself.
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
        // Positions outside the list, including NO_POSITION, give null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public static int getPositionForView(RecyclerView recyclerView, View view) {
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
        // This works for the row view or any view nested in it.
        return (holder != null) ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
    }

}
