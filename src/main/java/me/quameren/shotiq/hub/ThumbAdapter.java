/*
 * Feeds a RecyclerView with thumbnails of saved files and of in-memory bitmaps still waiting for
 * their file. Every mutation builds a new list and goes through one diff routine, which matches
 * old and new items by string id and, for matching ids, compares bitmap reference or file
 * timestamp and size; it then replaces the backing list and dispatches minimal change events. A
 * pending item is inserted at the top with its bitmap and reduced opacity until
 * replacePendingWithFile swaps it for the saved file under a new id. Audio files get a gray
 * placeholder with an overlay icon instead of a Glide load.
 */
package me.quameren.shotiq.hub;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.VH> {

    /**
     * Receives the position read from the holder at click time, not the one captured at bind time.
     */
    public interface Listener { void onClick(int position); }

    public static class Item {
        public final String id;     // stable id (file path or pending timestamp)
        public final File file;     // may be null for pending
        public final Bitmap bitmap; // may be null for file
        public final boolean pending;
        private Item(String id, File file, Bitmap bitmap, boolean pending) {
            this.id = id; this.file = file; this.bitmap = bitmap; this.pending = pending;
        }
        /**
         * Decides only by lowercase file extension; pending items have no file, so they are never
         * audio.
         */
        public boolean isAudio() {
            if (file == null) return false;
            String name = file.getName();
            if (name == null) return false;
            name = name.toLowerCase();
            return name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".ogg") || name.endsWith(".3gp");
        }
        public static Item fromFile(File f) {
            // Every null file gets the same id, file:null, so the diff treats such items as the
            // same item.
            String id = (f == null) ? "file:null" : f.getAbsolutePath();
            return new Item(id, f, null, false);
        }
        public static Item pending(Bitmap bmp) {
            // The caller must keep the returned id to replace or remove this item later.
            String id = "pending:" + System.nanoTime();
            return new Item(id, null, bmp, true);
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final Listener listener;

    public ThumbAdapter(Listener listener) {
        this.listener = listener;
        // Stable ids come from the hash of each item's string id in getItemId.
        setHasStableIds(true);
    }

    // ------------------- Public API -------------------

    /** 全置換。差分は DiffUtil で最小化 */
    public void setFiles(List<File> newFiles) {
        // Items whose path is unchanged keep their view, and a change in timestamp or size only
        // triggers a rebind.
        List<Item> newItems = new ArrayList<>();
        if (newFiles != null) for (File f : newFiles) newItems.add(Item.fromFile(f));
        setItemsInternal(newItems);
    }

    /** サムネ先挿し（即時UI反映）: 返り値は pending の id */
    public String addPending(Bitmap bmp) {
        // A null bitmap adds nothing and returns null, which replacePendingWithFile and removeById
        // both ignore.
        if (bmp == null) return null;
        Item pending = Item.pending(bmp);
        List<Item> newList = new ArrayList<>(items.size() + 1);
        newList.add(pending);
        newList.addAll(items);
        setItemsInternal(newList);
        return pending.id;
    }

    /** pending をそのファイルに置換 */
    public boolean replacePendingWithFile(String pendingId, File file) {
        // A linear scan stops at the first match; the result is false when the pending id is no
        // longer in the list, for example after it was already replaced.
        if (pendingId == null || file == null) return false;
        int idx = -1;
        for (int i = 0; i < items.size(); i++) {
            if (pendingId.equals(items.get(i).id)) { idx = i; break; }
        }
        if (idx < 0) return false;
        List<Item> newList = new ArrayList<>(items);
        newList.set(idx, Item.fromFile(file)); // idが変わるので DiffUtil で正しく差し替え
        setItemsInternal(newList);
        return true;
    }

    /** id 指定で削除 */
    public void removeById(String id) {
        if (id == null) return;
        int idx = -1;
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).id)) { idx = i; break; }
        }
        if (idx < 0) return;
        List<Item> newList = new ArrayList<>(items);
        // Removes only the first item with this id, whether pending or file.
        newList.remove(idx);
        setItemsInternal(newList);
    }

    /** 指定ファイルを先頭に挿入 */
    public void insertFileAtTop(File file) {
        // The file is added even if it is already listed, in which case two items share one id and
        // one stable id.
        if (file == null) return;
        List<Item> newList = new ArrayList<>(items.size() + 1);
        newList.add(Item.fromFile(file));
        newList.addAll(items);
        setItemsInternal(newList);
    }

    /** 現在の Item をファイルリスト化（pending は含まない） */
    public List<File> getFiles() {
        List<File> out = new ArrayList<>();
        // Returns a new list in display order, so the caller can change it without affecting the
        // adapter.
        for (Item it : items) if (it != null && it.file != null) out.add(it.file);
        return out;
    }

    // ------------------- Internal diff -------------------

    private void setItemsInternal(List<Item> newItems) {
        // Both lists are copies, so the callback compares fixed snapshots while items is replaced
        // afterward.
        final List<Item> oldList = new ArrayList<>(items);
        final List<Item> newList = (newItems == null) ? new ArrayList<>() : new ArrayList<>(newItems);

        // The diff runs on the calling thread, and the content check below reads file timestamps
        // and sizes from the file system for each item pair it compares.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldList.size(); }
            @Override public int getNewListSize() { return newList.size(); }

            @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Item o = oldList.get(oldItemPosition);
                Item n = newList.get(newItemPosition);
                String oid = (o == null) ? null : o.id;
                String nid = (n == null) ? null : n.id;
                // A null id matches only another null id.
                if (oid == null) return nid == null;
                return oid.equals(nid);
            }

            @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Item o = oldList.get(oldItemPosition);
                Item n = newList.get(newItemPosition);
                if (o == null && n == null) return true;
                if (o == null || n == null) return false;

                // pending: bitmap参照 + 状態一致
                if (o.pending || n.pending) return (o.pending == n.pending) && (o.bitmap == n.bitmap);

                // file: 更新判定は lastModified と length
                if (o.file == null && n.file == null) return true;
                if (o.file == null || n.file == null) return false;

                // Example: a file rewritten at the same path with a new modification time counts
                // as changed and is rebound, while one with the same time and length counts as
                // unchanged even if its bytes differ.
                return o.file.lastModified() == n.file.lastModified() && o.file.length() == n.file.length();
            }
        });

        // The list is swapped before dispatching, so the change events already see the new
        // positions and counts.
        items.clear();
        items.addAll(newList);
        diff.dispatchUpdatesTo(this);
    }

    // ------------------- RecyclerView wiring -------------------

    @Override
    public long getItemId(int position) {
        Item it = items.get(position);
        // Uses the hash of the string id; replacing a pending item changes its id, so its stable
        // id changes too and the diff reports it as a removal plus an insert.
        return (it == null || it.id == null) ? RecyclerView.NO_ID : it.id.hashCode();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumb, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Item it = items.get(position);
        // Alpha is set on every bind because a recycled holder keeps the previous item's state.
        holder.img.setAlpha(it != null && it.pending ? 0.7f : 1f);
        
        // Hidden first so that a holder recycled from an audio row does not show the icon on an
        // image row.
        holder.audioIcon.setVisibility(View.GONE);

        if (it != null && it.isAudio()) {
            // 音声ファイルの場合: グレーの背景を表示しつつアイコンを重ねる
            holder.img.setImageDrawable(new ColorDrawable(0x55333333));
            holder.img.setBackgroundColor(0x55333333);
            holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            holder.audioIcon.setVisibility(View.VISIBLE);
            // Raises the icon above the image inside their shared parent.
            holder.audioIcon.bringToFront();
        } else {
            // Loads the file when present, otherwise the pending bitmap, decoded at most 240 by
            // 240 pixels; a null item passes a null model.
            Glide.with(holder.img)
                    .load(it == null ? null : (it.file != null ? it.file : it.bitmap))
                    .centerCrop()
                    .override(240, 240)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.img);
            // Clears the gray background that a recycled audio row may have left.
            holder.img.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        // The position is read when the click happens because diffs can move the item after it was
        // bound.
        holder.itemView.setOnClickListener(v -> {
            final int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) listener.onClick(pos);
        });
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        try {
            // Cancels any load still running so that it does not land in the reused view; any
            // exception from this is ignored.
            Glide.with(holder.img).clear(holder.img);
        } catch (Exception ignored) { }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView img;
        ImageView audioIcon;
        VH(@NonNull View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            // Both ids must exist in the item_thumb layout, or these fields stay null.
            audioIcon = itemView.findViewById(R.id.audioIcon);
        }
    }
}
