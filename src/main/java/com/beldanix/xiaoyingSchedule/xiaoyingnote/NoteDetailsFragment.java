/*
 * Edits one note as an ordered list of NoteDetail blocks, each a text block (type 0) or an image
 * block (type 1), which NoteDetailsListAdapter shows as rows. An index of -1 starts a new note;
 * any other index edits the list held in Act.notes in place, with a copy kept so that going back
 * can restore it. A camera or album result inserts an image block and an empty text block after
 * the focused block, then queues an upload whose result later replaces that image block's content
 * through cacheUrl. Saving turns the blocks into a JSON array of type/content objects and queues a
 * create or revise task on the same executor once its getCount() reports zero. The inner
 * NoteDetailsItemUpdate acts on whichever row position the adapter's listeners last set, so
 * setPosition must come before each of its other calls.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 笔记详情页面
 */
public class NoteDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Hosting activity: it supplies the note list, the token and weak reference passed to the
     * tasks, and the title bar views that setTop rewires to this fragment.
     */
    MainActivity Act;
    /**
     * 便签信息
     */
    List<GlobeData.NoteDetail> noteDetails;
    /**
     * 存储图片的链接
     */
    List<String> imageUrls;
    /**
     * 适配器
     */
    NoteDetailsListAdapter adapter;
    /**
     * 碎片
     */
    FrameLayout fragment;

    /**
     * Shared by every row listener in the adapter; each listener sets its position before calling
     * it.
     */
    NoteDetailsItemUpdate itemUpdate;
    /**
     * 显示新便签和旧便签的内容
     */
    ListView detailsLv;
    /**
     * 拍照上传图片
     */
    FrameLayout camera;
    /**
     * 从相册中上传图片
     */
    FrameLayout album;
    /**
     * 进度条
     */
    CustomProgressBar bar;

    /**
     * Built anew in each onCreateView with 3 core threads and a maximum of 2 × processors + 1, for
     * example 9 on 4 processors; because its queue is unbounded, extra tasks wait in the queue
     * behind the core threads.
     */
    ObservableThreadPoolExecutor executor;
    Handler handler;

    /**
     * Last toast shown, kept so showToast can cancel it before showing the next and messages do
     * not pile up.
     */
    Toast toast;
    /**
     * 开启相册
     */
    final int OPEN_ALBUM = 2321;
    /**
     * 开启相机
     */
    private final int OPEN_CAMERA = 6875;
    /**
     * 判断是否包含图片
     */
    boolean hasImage;
    /**
     * imageload框架
     */
    ImageLoader imageLoader;
    /**
     * 备份笔记信息
     */
    List<GlobeData.NoteDetail> backUpDetails;
    /**
     * 指定便签
     */
    int index;

    /**
     * Leaves index at 0, so this opens the first stored note rather than a new one.
     */
    public NoteDetailsFragment() {
    }

    /**
     * -1 means a new note; any other value is a position in Act.notes.
     */
    public NoteDetailsFragment(int index) {
        this.index = index;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Act must be set first, since setTop, initialData and the adapter's constructor all read
        // it, and initialData must run before addAffairs because addAffairs attaches the adapter
        // that initialData builds.
        Act = (MainActivity) getActivity();
        imageLoader = CustomLoader.getLoader(Act);
        int cpuCount = Runtime.getRuntime().availableProcessors();
        executor = new ObservableThreadPoolExecutor(3, cpuCount * 2 + 1, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        GlobeMethod.keyBoard(Act);
        View v = inflater.inflate(R.layout.fragment_note_detail, container, false);
        //初始化视图
        initialView(v);
        //设置顶部
        setTop();
        //初始化数据
        initialData();
        // 添加事务
        addAffairs();

        // The delayed save tasks and onDestroy both use this handler.
        handler = new Handler();
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Shutting down the executor here ties the saves, fetches and uploads submitted by this
        // fragment to the fragment's lifetime; a save still waiting on the handler goes with it.
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    //初始化视图
    private void initialView(View v) {
        fragment = (FrameLayout) v.findViewById(R.id.note_list_detail_fragment);
        detailsLv = (ListView) v.findViewById(R.id.note_details_lv);
        camera = (FrameLayout) v.findViewById(R.id.note_details_camera_space);
        album = (FrameLayout) v.findViewById(R.id.note_details_album_space);
        bar = (CustomProgressBar) v.findViewById(R.id.note_details_bar);
    }

    // 设置顶部
    private void setTop() {
        // 设置标题
        if (index == -1) {
            Act.titleOnBar.setText(getString(R.string.title_note_create));
        } else {
            Act.titleOnBar.setText(getString(R.string.title_note_detail));
        }
        // 添加监听
        Act.leftTopImageOnBar.setImageResource(R.drawable.white_back);
        // Both the back icon and the text button on the right report to onClick, which tells them
        // apart by view id; the image button on the right is hidden.
        Act.leftTopImageOnBar.setOnClickListener(this);
        Act.rightTopImageOnBar.setVisibility(View.GONE);
        Act.rightTopTextOnBar.setOnClickListener(this);
        Act.rightTopTextOnBar.setVisibility(View.VISIBLE);
    }

    //初始化数据
    private void initialData() {
        if (index == -1) {
            // A new note starts as a single empty text block, so the list is never empty.
            noteDetails = new ArrayList<>();
            //默认是文本输入框
            noteDetails.add(new GlobeData.NoteDetail(0, "", true));
        } else {
            // This list is the stored note's own list, so edits change Act.notes directly;
            // backUpDetails keeps type and content of each block, but not focus, so that going
            // back can undo them.
            noteDetails = Act.notes.get(index).getNoteDetails();
            // Gives the first block focus, which needs an existing note to have at least one
            // block.
            noteDetails.get(0).setRequestFocus(true);

            backUpDetails = new ArrayList<>();
            for (int i = 0; i < noteDetails.size(); i++) {
                backUpDetails.add(new GlobeData.NoteDetail(noteDetails.get(i).getType(), noteDetails.get(i).getContent()));
            }
        }

        imageUrls = new ArrayList<>();

        itemUpdate = new NoteDetailsItemUpdate();
        // The adapter reads the fragment out of this reference at once, so the fragment and Act
        // must already be set up.
        adapter = new NoteDetailsListAdapter(new WeakReference<>(this));
    }

    private void addAffairs() {
        fragment.setOnClickListener(this);
        camera.setOnClickListener(this);
        album.setOnClickListener(this);

        bar.setText(getString(R.string.uploading));

        detailsLv.setAdapter(adapter);
    }

    private void showToast(String text) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(Act, text, GlobeData.TOAST_SHOW_TIME_SHORT);
        toast.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_top_image_on_bar:
                // Back restores the backup for an existing note, dropping the edits made in place;
                // a new note is simply left unsaved.
                if (index >= 0) {
                    Act.notes.get(index).setNoteDetails(backUpDetails);
                }
                returnBack();
                break;
            case R.id.right_top_text_on_bar:
                // Saving needs a network connection first, then some content.
                if (GlobeMethod.isConnected(Act)) {
                    if (checkContent()) {
                        createOrRevise();
                    } else {
                        GlobeMethod.hideKeyBoard(Act, fragment);
                        showToast(getString(R.string.no_content));
                    }
                } else {
                    showToast(getString(R.string.no_network));
                }
                break;
            case R.id.note_details_camera_space:
                takeAPicture();
                break;
            case R.id.note_details_album_space:
                openAlbum();
                break;
            case R.id.note_list_detail_fragment:
                GlobeMethod.keyBoard(Act);
                break;
        }
    }

    public void returnBack() {
        // Hides the progress bar and keyboard before popping, so neither stays over the previous
        // screen.
        Act.isScroll = true;
        bar.setVisibility(View.GONE);
        GlobeMethod.hideKeyBoard(Act, fragment);
        getFragmentManager().popBackStack();
    }

    private boolean checkContent() {
        // Empty only when there is exactly one block and its text trims to nothing; for example a
        // lone "  " fails, while any two blocks pass.
        return noteDetails.size() != 1 || (noteDetails.get(0).getContent().trim().length() != 0);
    }

    public void createOrRevise() {
        // The bar stays visible from here on; in this class only returnBack hides it again.
        bar.setVisibility(View.VISIBLE);
        if (index == -1) {
            createSave();
        } else {
            reviseSave();
        }
    }

    private void createSave() {
        // The Thread object serves only as a Runnable: the handler runs it on its own thread after
        // one second, and while getCount() is non-zero it reposts itself every second instead of
        // saving.
        handler.postDelayed(new Thread() {
            @Override
            public void run() {
                if (executor.getCount() == 0) {
                    try {
                        sleep(1000);
                        // The JSON is built when the task runs, so any image names already stored
                        // by cacheUrl are included.
                        JSONArray json = collectionToJSONArray();
                        CustomThread.CreateNoteThread thread = new CustomThread.CreateNoteThread(Act.actWeakReference, Act.token, json.toString(), hasImage);
                        executor.execute(thread);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Each block becomes one object, for example text "hi" then image "a.jpg" gives
     * [{"type":0,"content":"hi"},{"type":1,"content":"a.jpg"}]; a block whose put throws is left
     * out.
     */
    private JSONArray collectionToJSONArray() {
        JSONArray json = new JSONArray();
        for (int i = 0; i < noteDetails.size(); i++) {
            GlobeData.NoteDetail noteDetail = noteDetails.get(i);
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", noteDetail.getType());
                obj.put("content", noteDetail.getContent());
                json.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * 请求获取最新的便签
     */
    public void getLastNote() {
        CustomThread.GetNoteThread thread = new CustomThread.GetNoteThread(Act.actWeakReference, Act.token, "", 0, 1);
        executor.execute(thread);
    }

    public void addNoteToList(GlobeData.Note note) {
        // A newly created note goes at the front, position 0 of Act.notes.
        Act.notes.add(0, note);
    }

    /**
     * Same polling as createSave, but it sends the note's id so the existing note is replaced.
     */
    private void reviseSave() {
        handler.postDelayed(new Thread() {
            @Override
            public void run() {
                if (executor.getCount() == 0) {
                    try {
                        sleep(1000);
                        JSONArray json = collectionToJSONArray();
                        // The note id is looked up by index only when the task runs.
                        CustomThread.ReviseNoteThread thread = new CustomThread.ReviseNoteThread(Act.actWeakReference, Act.token, Act.notes.get(index).getId(), json.toString(), hasImage);
                        executor.execute(thread);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void takeAPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // cameraResult expects the photo back as a Bitmap in the "data" extra.
        startActivityForResult(intent, OPEN_CAMERA);
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, OPEN_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that come back with no Intent are ignored; resultCode is not checked.
        if (data != null) {
            if (requestCode == OPEN_ALBUM) {
                albumResult(data);
            } else if (requestCode == OPEN_CAMERA) {
                cameraResult(data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Turns the picked content Uri into a file path through the media DATA column; a null cursor
     * shows a toast, and an empty cursor or missing column leaves the path null.
     */
    private void albumResult(Intent data) {
        Uri imageUri = data.getData();
        System.out.println("imageUri:" + imageUri);
        String imagePath = null;
        ContentResolver resolver = Act.getContentResolver();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        if (imageUri != null) {
            Cursor cursor = resolver.query(imageUri, filePathColumn, null, null, null);
            if (cursor == null) {
                Toast.makeText(Act, "No image found", Toast.LENGTH_SHORT).show();
            } else {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    imagePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }

        // The file name comes from the current time plus ".jpg". A pick that gave no path adds nothing.
        String fileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        if (imagePath != null) {
            uploadImage(imagePath, fileName);
        }
    }

    private void cameraResult(Intent data) {
        String imagePath;
        String fileName;
        // Needs mounted external storage and a result carrying extras; otherwise nothing is saved.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && data != null && data.getExtras() != null) {
            System.out.println("imageUri");
            fileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            FileOutputStream b = null;
            Bitmap bm = (Bitmap) data.getExtras().get("data");
            // The Bitmap is written as JPEG at quality 100 to the DCIM folder under a timestamp
            // name such as 20240101_120000.jpg.
            File file = new File("/sdcard/DCIM/");
            file.mkdirs();
            imagePath = "/sdcard/DCIM/" + fileName;
            try {
                b = new FileOutputStream(imagePath);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, b);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // No file was written, so there is nothing to insert or upload.
                return;
            } finally {
                // The stream is flushed and closed whether or not compress succeeded.
                try {
                    if (b != null) {
                        b.flush();
                        b.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            uploadImage(imagePath, fileName);
        }
    }

    private void uploadImage(String imagePath, String fileName) {
        if (GlobeMethod.isConnected(Act)) {
            int position = getFocusPosition();
            System.out.println("position:" + position);
            noteDetails.add(position + 1, new GlobeData.NoteDetail(1, "file://" + imagePath));
            noteDetails.add(position + 2, new GlobeData.NoteDetail(0, ""));
            adapter.notifyDataSetChanged();

            // Scrolls to the last row.
            detailsLv.setSelection(noteDetails.size() - 1);
            saveNoteDetailFocus(position + 2);
            CustomThread.UploadImageThread thread = new CustomThread.UploadImageThread(Act.actWeakReference, Act.token, imagePath, fileName, "images", position + 1);
            executor.execute(thread);
        } else {
            showToast(getString(R.string.no_network_upload_fail));
        }
    }

    /**
     * Returns the first block flagged for focus, or 0 when none is flagged.
     */
    private int getFocusPosition() {
        int position = 0;
        for (int i = 0; i < noteDetails.size(); i++) {
            if (noteDetails.get(i).isRequestFocus()) {
                position = i;
                break;
            }
        }
        return position;
    }


    /**
     * Called with the position tagged at upload time; it stores the returned value as the image
     * block's content and redraws.
     */
    public void cacheUrl(String url, int position) {
        noteDetails.get(position).setContent(url);
        adapter.notifyDataSetChanged();
    }

    protected void showPicturesFragment(int index, List<String> imageUrls) {
        Intent intent = new Intent(Act, CustomShowPicturesViewPagerActivity.class);
        intent.putExtra("index", index);
        // The cast holds because imageUrls is always created as an ArrayList.
        intent.putStringArrayListExtra("imagePaths", (ArrayList<String>) imageUrls);
        startActivity(intent);
    }

    /**
     * Handles actions from the adapter's rows against noteDetails, always using the position most
     * recently set.
     */
    public class NoteDetailsItemUpdate {
        private int position = 0;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Replaces the whole content of the block at position with the text as it now stands.
         */
        public void textChanged(String text) {
            noteDetails.get(position).setContent(text);
        }

        public void saveFocus() {
            saveNoteDetailFocus(position);
        }

        public void showPicture() {
            imageUrls.clear();
            int index = 0;
            for (int i = 0; i < noteDetails.size(); i++) {
                GlobeData.NoteDetail noteDetail = noteDetails.get(i);
                if (noteDetail.getType() == 1) {
                    if (noteDetail.getContent().contains("file://")) {
                        imageUrls.add(noteDetail.getContent());
                    } else {
                        imageUrls.add("http://noteapi.example/Upload/" + noteDetail.getContent());
                    }
                    if (i == position) index = imageUrls.size() - 1;
                }
            }
            showPicturesFragment(index, imageUrls);
        }

        /**
         * Removes the image at position together with the text block after it and merges that text
         * into the block before: "a" and "b" give "a\nb", "" and "b" give "b", and "a" and ""
         * leave "a". This needs blocks on both sides, which uploadImage always adds.
         */
        public void delete() {
            String previousText = noteDetails.get(position - 1).getContent();
            String nextText = noteDetails.get(position + 1).getContent();
            if (previousText.length() == 0) {
                noteDetails.get(position - 1).setContent(nextText);
            } else {
                if (nextText.length() > 0) {
                    noteDetails.get(position - 1).setContent(previousText + "\n" + nextText);
                }
            }
            noteDetails.remove(position + 1);
            noteDetails.remove(position);
            adapter.notifyDataSetChanged();
            // Afterwards position points at the merged text block.
            --position;
        }
    }

    /**
     * Clears the flag on the block currently focused (block 0 if none is flagged), then sets it at
     * position, so at most one block is flagged after this runs.
     */
    private void saveNoteDetailFocus(int position) {
        int focusPosition = getFocusPosition();
        noteDetails.get(focusPosition).setRequestFocus(false);
        noteDetails.get(position).setRequestFocus(true);
    }

    /**
     * 重新上传
     *
     * @param imagePath
     * @param fileName
     * @param position
     */
    public void uploadAgain(String imagePath, String fileName, int position) {
        if (GlobeMethod.isConnected(Act)) {
            // position is the image's own index, as the failed upload handed it back, so the retry
            // targets position.
            CustomThread.UploadImageThread thread = new CustomThread.UploadImageThread(Act.actWeakReference, Act.token, imagePath, fileName, "images", position);
            executor.execute(thread);
        } else {
            showToast(getString(R.string.no_network_upload_fail));
        }
    }
}
