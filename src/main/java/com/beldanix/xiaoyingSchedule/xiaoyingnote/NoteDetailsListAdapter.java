/*
 * Shows the fragment's noteDetails as rows of two kinds: an editable text field for type 0 and an
 * image with a delete button for any other type. The fragment is held strongly once the weak
 * reference is read, and each row's content is read live from the fragment's list, so the fragment
 * must call notifyDataSetChanged after changing it. Each row keeps its listeners in an ItemHolder;
 * getView updates their stored position each time it binds a row, and on an event a listener sets
 * fragment.itemUpdate's position and then calls it, so edits, focus, viewing and deleting reach
 * the right block.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

public class NoteDetailsListAdapter extends BaseAdapter {
    /**
     * 文本
     */
    int TEXT = 0;
    /**
     * 图片
     */
    int IMAGE = 1;
    /**
     * 页面
     */
    NoteDetailsFragment fragment;

    LayoutInflater li;
    /**
     * com.nostra13.universalimageloader.core.ImageLoader
     */
    private ImageLoader imageLoader;

    /**
     * Needs the fragment still alive and its Act already set, since both are read here.
     */
    public NoteDetailsListAdapter(WeakReference<NoteDetailsFragment> fragment) {
        this.fragment = fragment.get();
        li = this.fragment.Act.getLayoutInflater();
        imageLoader = CustomLoader.getLoader(this.fragment.Act);
    }

    @Override
    public int getCount() {
        return fragment.noteDetails.size();
    }

    @Override
    public GlobeData.NoteDetail getItem(int position) {
        return fragment.noteDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; nothing here uses item ids.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getViewTypeCount so that a recycled view always has the same layout as
        // the row it is reused for.
        return getItem(position).getType() == 0 ? TEXT : IMAGE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItem(position).getType();
        ItemHolder itemHolder;
        // A new view gets its holder and listeners once; a recycled view only has the listeners'
        // positions updated, so a second watcher is never added to the same EditText.
        if (convertView == null) {
            if (type == 0) {
                convertView = li.inflate(R.layout.item_note_details_text, null);
                itemHolder = getTextView(convertView, position);
                itemHolder.updateTextListenerPosition(position);
            } else {
                convertView = li.inflate(R.layout.item_note_details_image, null);
                itemHolder = getImageView(convertView, position);
                itemHolder.updateImageListenerPosition(position);
            }
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
            if (type == 0) {
                itemHolder.updateTextListenerPosition(position);
            } else {
                itemHolder.updateImageListenerPosition(position);
            }
        }
        // Positions are updated before the data is bound, because setText below fires the watcher,
        // which writes the text back to the block at the watcher's stored position.
        if (type == 0) {
            setTextData(itemHolder, position);
        } else {
            setImageData(itemHolder, position);
        }
        return convertView;
    }

    private ItemHolder getTextView(View convertView, int position) {
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.editText = (EditText) convertView.findViewById(R.id.item_note_details_et);
        itemHolder.touchListener = new OnItemViewTouchListener(position);
        itemHolder.editText.setOnTouchListener(itemHolder.touchListener);
        itemHolder.watcher = new OnItemViewTextChangeWatcher(position);
        itemHolder.editText.addTextChangedListener(itemHolder.watcher);
        return itemHolder;
    }

    private ItemHolder getImageView(View convertView, int position) {
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.imageView = (ImageView) convertView.findViewById(R.id.item_note_details_iv);
        itemHolder.deleteIv = (ImageView) convertView.findViewById(R.id.item_note_details_delete_iv);
        itemHolder.clickListener = new OnItemViewClickListener(position);
        itemHolder.imageView.setOnClickListener(itemHolder.clickListener);
        itemHolder.deleteIv.setOnClickListener(itemHolder.clickListener);
        return itemHolder;
    }

    private void setTextData(ItemHolder itemHolder, int position) {
        GlobeData.NoteDetail noteDetail = getItem(position);
        itemHolder.editText.setText(noteDetail.getContent());
        // Puts the cursor at the end of the text.
        itemHolder.editText.setSelection(noteDetail.getContent().length());
        System.out.println("noteDetail.isRequestFocus():" + noteDetail.isRequestFocus());
        // Only the row whose block is flagged takes focus; the others clear it, so focus follows
        // the fragment's flag after each redraw.
        if (noteDetail.isRequestFocus()) {
            itemHolder.editText.requestFocus();
        } else {
            itemHolder.editText.clearFocus();
        }
    }

    private void setImageData(ItemHolder itemHolder, int position) {
        GlobeData.NoteDetail noteDetail = getItem(position);

        String imagePath = noteDetail.getContent();
        if (imagePath.contains("file://")) {
            imageLoader.displayImage(imagePath, itemHolder.imageView, CustomLoader.options);
        } else {
            imageLoader.displayImage("http://noteapi.example/Upload/" + imagePath, itemHolder.imageView, CustomLoader.options);
        }
    }

    private class ItemHolder {
        /**
         * 文本框
         */
        EditText editText;
        /**
         * 添加的图片
         */
        ImageView imageView;
        /**
         * 图片旁边的删除按钮
         */
        ImageView deleteIv;
        /**
         * 文本框监听
         */
        OnItemViewTextChangeWatcher watcher;
        /**
         * 文本框工具
         */
        OnItemViewTouchListener touchListener;
        /**
         * 点击事件
         */
        OnItemViewClickListener clickListener;

        /**
         * Text rows carry two listeners, and both must move together.
         */
        public void updateTextListenerPosition(int position) {
            touchListener.setPosition(position);
            watcher.setPosition(position);
        }

        public void updateImageListenerPosition(int position) {
            clickListener.setPosition(position);
        }
    }

    protected class OnItemViewTextChangeWatcher implements TextWatcher {
        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public OnItemViewTextChangeWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            System.out.println("afterTextChanged");
            // Sets the position first, then writes the full current text into that block.
            fragment.itemUpdate.setPosition(position);
            fragment.itemUpdate.textChanged(editable.toString());
        }
    }

    protected class OnItemViewTouchListener implements View.OnTouchListener {
        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public OnItemViewTouchListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.requestFocus();
                    System.out.println("onTouch");
                    fragment.itemUpdate.setPosition(position);
                    fragment.itemUpdate.saveFocus();
                    break;
            }

            return false;
        }


    }

    protected class OnItemViewClickListener implements View.OnClickListener {
        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public OnItemViewClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Both the image and its delete button share this listener, which tells them apart by
            // view id.
            switch (view.getId()) {
                case R.id.item_note_details_iv:
                    fragment.itemUpdate.setPosition(position);
                    fragment.itemUpdate.showPicture();
                    break;
                case R.id.item_note_details_delete_iv:
                    fragment.itemUpdate.setPosition(position);
                    fragment.itemUpdate.delete();
                    break;
            }
        }


    }
}
