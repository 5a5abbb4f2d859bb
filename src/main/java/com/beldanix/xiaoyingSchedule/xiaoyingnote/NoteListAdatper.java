/*
 * Binds the activity's shared note list to rows built from the item layout, keeping each row's
 * views in a holder stored in the view tag. Each row has one click listener whose position is
 * refreshed on every bind. A tap on a row's delete area hands that position to the fragment's
 * itemUpdate, which opens the delete dialog.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

public class NoteListAdatper extends BaseAdapter {
    NoteListFragment fragment;
    LayoutInflater inflater;

    private ImageLoader imageLoader;

    /**
     * Dereferences the weak reference once and keeps the fragment in a field, so the fragment and
     * its Act must already be set before construction.
     */
    public NoteListAdatper(WeakReference<NoteListFragment> listWeakReference) {
        this.fragment = listWeakReference.get();
        inflater = fragment.Act.getLayoutInflater();

        imageLoader = CustomLoader.getLoader(fragment.Act);
    }

    @Override
    public int getCount() {
        // Count and items come straight from Act.notes, so every change to that list needs a
        // notifyDataSetChanged.
        return fragment.Act.notes.size();
    }

    @Override
    public GlobeData.Note getItem(int i) {
        return fragment.Act.notes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemHolder holder;
        // A recycled row keeps its holder and listener; only the listener's position moves to the
        // new index, so a delete tap acts on the note now shown.
        if(view == null) {
            view = inflater.inflate(R.layout.item_note, null);
            holder = getView(view, i);

            holder.updateListenerPosition(i);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
            holder.updateListenerPosition(i);
        }

        setData(holder, i);

        return view;
    }

    /**
     * Looks up the four row views once and creates the row's only click listener.
     */
    private ItemHolder getView(View view, int i) {
        ItemHolder holder = new ItemHolder();

        holder.time = (TextView) view.findViewById(R.id.item_note_time);
        holder.deleteSpace = (FrameLayout) view.findViewById(R.id.item_note_delete_space);
        holder.content = (TextView) view.findViewById(R.id.item_note_content);
        holder.image = (ImageView) view.findViewById(R.id.item_note_image);

        holder.clickListener = new OnItemViewClickListener(i);

        return holder;
    }

    private void setData(ItemHolder holder, int i) {
        GlobeData.Note note = getItem(i);

        holder.time.setText(note.getTime());
        holder.content.setText(note.getContent());

        // Visibility is set in both branches because a recycled row may have shown another note's
        // image; the stored image name is appended to the fixed upload base.
        if (note.getImageUrl() == null) {
            holder.image.setVisibility(View.GONE);
        } else {
            System.out.println("note.getImageUrl():" + note.getImageUrl());
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.displayImage("http://notes.example/Upload/" + note.getImageUrl(), holder.image, CustomLoader.options);
        }

        // Rebinding the same listener object is cheap, since getView already updated its position.
        holder.deleteSpace.setOnClickListener(holder.clickListener);
    }

    private class ItemHolder {
        TextView time;
        FrameLayout deleteSpace;
        TextView content;
        ImageView image;

        OnItemViewClickListener clickListener;

        public void updateListenerPosition(int i) {
            this.clickListener.setPosition(i);
        }
    }

    protected class OnItemViewClickListener implements View.OnClickListener {
        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public OnItemViewClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == R.id.item_note_delete_space) {
                // The position is stored first because the dialog flow later reads it back through
                // itemUpdate.getPosition.
                fragment.itemUpdate.setPosition(this.position);
                fragment.itemUpdate.delete();
            }
        }
    }

}
