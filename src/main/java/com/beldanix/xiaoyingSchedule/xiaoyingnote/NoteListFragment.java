/*
 * Shows the user's notes in a pull-to-refresh list backed by the activity's shared Act.notes, and
 * drives the top bar, the exit popup, navigation to the detail and login fragments, and deletion.
 * Pages of ten notes are requested on separate threads from offset start, and addNoteToList
 * appends each returned page and refreshes the adapter. Deletion runs in steps: a row's delete tap
 * stores its position in itemUpdate and opens the dialog, deleteNote sends that note's id, and
 * confirmDeleteNote removes the same index locally. The activity's isUpdate flag decides whether
 * creating the view refetches or reuses loaded notes.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    /**
     * Host activity, holding the shared notes list, token, top bar views and the isUpdate and
     * isScroll flags this fragment reads and writes.
     */
    MainActivity Act;

    XListView noteLv;
    LinearLayout noNetworkHint;
    CustomProgressBar bar;
    NoteListAdatper adapter;
    Toast toast;
    NoteXListViewListener loadListener;
    /**
     * Offset of the next page request; pages are ten notes, and load-more adds ten before
     * fetching.
     */
    int start;

    // bar
    PopupWindow popupWindow;

    // dialog
    DeleteDialog.Builder dialogBuilder;
    /**
     * Created only by showDeleteDialog; deleteNote dismisses it, so the dialog must have been
     * shown first.
     */
    DeleteDialog dialog;

    // list update
    NoteItemUpdate itemUpdate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Act = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_note_list, container, false);

        /**
         * 初始化设置
         */
        initialView(view);

        addAffairs();

        setTop();

        // ADJUST_RESIZE shrinks the window when the keyboard opens instead of panning it.
        Act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        itemUpdate = new NoteItemUpdate();
        // Created after Act and itemUpdate are set, because the adapter constructor reads
        // fragment.Act and its delete clicks use itemUpdate.
        adapter = new NoteListAdatper(new WeakReference<>(this));
        noteLv.setAdapter(adapter);

        loadListener = new NoteXListViewListener();
        noteLv.setPullLoadEnable(true);
        noteLv.setXListViewListener(loadListener);

        // With isUpdate set the list is emptied and refetched from start, or only the no-network
        // hint shows when offline. Otherwise the loaded notes are reused and start points at the
        // last page, e.g. 30 notes give 20, so the next load-more asks for offset 30.
        if (Act.isUpdate) {
            if (GlobeMethod.isConnected(Act)) {
                Act.notes.clear();
                adapter.notifyDataSetChanged();
                getNotes();

                noteLv.setVisibility(View.VISIBLE);
                noNetworkHint.setVisibility(View.GONE);
            } else {
                noteLv.setVisibility(View.GONE);
                noNetworkHint.setVisibility(View.VISIBLE);
            }
        } else {
            start = Act.notes.size() - 10;
        }

        return view;
    }

    @Override
    public void onResume() {
        // The jump to the top happens once; clearing the flag lets later resumes keep their scroll
        // position.
        if (Act.isScroll) {
            noteLv.setSelection(0);
            Act.isScroll = false;
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * View 初始化
     * @param view
     */
    private void initialView(View view) {
        noteLv = (XListView) view.findViewById(R.id.note_list);
        noNetworkHint = (LinearLayout) view.findViewById(R.id.note_list_no_network);
        bar = (CustomProgressBar) view.findViewById(R.id.note_list_bar);
        bar.setText(getString(R.string.downloading));
    }

    /**
     * 添加事件
     */
    private void addAffairs() {
        noteLv.setOnItemClickListener(this);
    }

    /**
     * 设置标题栏
     */
    private void setTop() {
        Act.titleOnBar.setText(getString(R.string.title_note));
        Act.titleOnBar.setVisibility(View.VISIBLE);

        Act.leftTopImageOnBar.setImageResource(R.drawable.white_more);
        Act.leftTopImageOnBar.setOnClickListener(this);
        Act.leftTopImageOnBar.setVisibility(View.VISIBLE);

        Act.rightTopImageOnBar.setImageResource(R.drawable.white_add);
        Act.rightTopImageOnBar.setOnClickListener(this);
        Act.rightTopImageOnBar.setVisibility(View.VISIBLE);

        Act.rightTopTextOnBar.setVisibility(View.GONE);
    }

    /**
     * Cancels a toast still showing so a new message replaces it instead of queueing behind it.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(Act, message, GlobeData.TOAST_SHOW_TIME_SHORT);
        toast.show();
    }

    /**
     * 获取笔记
     */
    private void getNotes() {
        // The bar stays visible until addNoteToList hides it.
        bar.setVisibility(View.VISIBLE);

        // Requests ten notes beginning at offset start on a separate thread.
        CustomThread.GetNoteThread thread = new CustomThread.GetNoteThread(Act.actWeakReference, Act.token, "", start, 10);
        thread.start();

        // Clearing isUpdate makes a later onCreateView keep these notes instead of refetching.
        Act.isUpdate = false;
    }

    /**
     * 添加笔记列表
     *
     * @param all
     */
    public void addNoteToList(List<GlobeData.Note> all) {
        // Appends and never replaces; refresh clears Act.notes before fetching so pages are not
        // doubled.
        for (int i = 0; i < all.size(); i++) {
            Act.notes.add(all.get(i));
        }

        bar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The two bar icons open the exit popup or a new note; the last two ids belong to views
        // inside the popup, which also use this listener.
        if (id == R.id.left_top_image_on_bar) {
            showExitPopupWindow(Act.topBar);
        } else if (id == R.id.right_top_image_on_bar) {
            createNewNote();
        } else if (id == R.id.left_top_exit_popupwindow) {
            popupWindow.dismiss();
        } else if (id == R.id.left_top_exit_tv) {
            exit();
        }
    }

    /**
     * 显示左上角退出标题栏 PopupWindow
     */
    private void showExitPopupWindow(View view) {
        View contentView = Act.getLayoutInflater().inflate(R.layout.popupwindow_left_top_exit, null);
        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.left_top_exit_popupwindow);
        TextView exitTv = (TextView) contentView.findViewById(R.id.left_top_exit_tv);

        ll.setOnClickListener(this);
        exitTv.setOnClickListener(this);

        // The popup covers the screen with a transparent background, so a tap on its backdrop
        // layout reaches onClick and dismisses it.
        popupWindow = new PopupWindow(contentView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(0)));
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Drops down one pixel below the anchor, here the activity's top bar.
        popupWindow.showAsDropDown(view, 0, 1);
    }

    /**
     * 新建笔记
     */
    private void createNewNote() {
        // Replaces the container's current fragment with the detail fragment, reusing a tagged
        // instance if the manager still has one, and passes -1 instead of a list index. The back
        // stack entry lets Back return to this list.
        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("NoteDetailsFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        if (fg == null) {
            Ft.add(R.id.container, new NoteDetailsFragment(-1), "NoteDetailsFragment");
        } else {
            Ft.add(R.id.container, fg, "NoteDetailsFragment");
        }

        Ft.commit();
    }

    /**
     * 退出
     */
    private void exit() {
        popupWindow.dismiss();
        // Blanks the saved token and notes in preferences before the login screen is shown.
        clearInformation();
        // The next sign-in's list loads that account's notes from the first page.
        Act.isUpdate = true;
        start = 0;
        skipToLogin();
    }

    /**
     * 登陆页面
     */
    private void skipToLogin() {
        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("LoginEmailFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        if (fg == null) {
            Ft.add(R.id.container, new LoginEmailFragment(), "LoginEmailFragment");
        } else {
            Ft.add(R.id.container, fg, "LoginEmailFragment");
        }

        Ft.commit();
    }

    /**
     * 清空账号信息
     */
    private void clearInformation() {
        SharedPreferences sp = Act.getSharedPreferences(getString(R.string.shared_preferences_save), Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putString(getString(R.string.save_token), "");
        se.putString(getString(R.string.save_notes), "");
        // commit writes synchronously, so the cleared values are stored before the login fragment
        // is added.
        se.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Shifts the list position down by one to index Act.notes: position 3 opens index 2, while
        // 0 stays 0.
        if (i > 0) {
            i--;
        }

        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("NoteDetailsFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        // A detail fragment still found by tag is re-added as it is, so the index i reaches only a
        // newly created one.
        if (fg == null) {
            Ft.add(R.id.container, new NoteDetailsFragment(i), "NoteDetailsFragment");
        } else {
            Ft.add(R.id.container, fg, "NoteDetailsFragment");
        }

        Ft.commit();
    }

    private class NoteXListViewListener implements XListView.IXListViewListener {
        Handler mHandler = new Handler();

        @Override
        public void onRefresh() {
            // Refresh empties the list and restarts at offset 0; the header indicator is stopped
            // after a fixed second, whenever the fetch finishes.
            if (GlobeMethod.isConnected(Act)) {
                Act.notes.clear();
                adapter.notifyDataSetChanged();
                start = 0;

                checkNetwork();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoad();
                    }
                }, 1000);
            } else {
                showToast(getString(R.string.no_network));
            }
        }

        @Override
        public void onLoadMore() {
            if (GlobeMethod.isConnected(Act)) {
                // Advances one page before fetching, e.g. from 10 to 20.
                start += 10;

                checkNetwork();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoad();
                    }
                }, 1000);
            } else {
                showToast(getString(R.string.no_network));
            }
        }

        private void onLoad() {
            // Both indicators are stopped because one method serves refresh and load-more.
            noteLv.stopRefresh();
            noteLv.stopLoadMore();

            // Date.toString has the form weekday month day time zone year; the first 19 characters
            // keep weekday through seconds and the part from the last space adds the year,
            // dropping the zone.
            String newDate = new Date().toString();
            String time = newDate.substring(0, 19);
            String date = newDate.substring(newDate.lastIndexOf(" "));

            noteLv.setRefreshTime(time + date);
        }

        private void checkNetwork() {
            if (GlobeMethod.isConnected(Act)) {
                // Fetches the page at the current start, or shows the no-network toast.
                getNotes();
            } else {
                showToast(getString(R.string.no_network));
            }
        }
    }

    /**
     * 弹出框
     */
    private void showDeleteDialog() {
        // A new builder and dialog are made on each call; the dialog is kept so deleteNote can
        // dismiss it.
        dialogBuilder = new DeleteDialog.Builder(Act, R.style.Dialog);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * 删除
     */
    public void deleteNote() {
        if (GlobeMethod.isConnected(Act)) {
            bar.setVisibility(View.VISIBLE);
            dialog.dismiss();

            // The position was stored by the row's delete click. The note is removed from the list
            // only later, in confirmDeleteNote.
            int id = Act.notes.get(itemUpdate.getPosition()).getId();
            List<Integer> deleteIds = new ArrayList<Integer>();
            deleteIds.add(id);

            // List.toString gives "[42]" for id 42; dropping the first and last characters sends
            // "42".
            String ids = deleteIds.toString();
            ids = ids.substring(1, ids.length() - 1);

            CustomThread.DeleteNoteThread thread = new CustomThread.DeleteNoteThread(Act.actWeakReference, Act.token, ids);
            thread.start();
        } else {
            showToast(getString(R.string.no_network));
        }
    }

    public void confirmDeleteNote() {
        // Removes the index stored by the delete click, so Act.notes must not change between
        // deleteNote and this call.
        Act.notes.remove(itemUpdate.getPosition());

        adapter.notifyDataSetChanged();

        // One note fewer on the server shifts later offsets down by one, so the next page starts
        // one earlier.
        start--;
        bar.setVisibility(View.GONE);
        showToast(Act.getString(R.string.delete_successfully));
    }

    public class NoteItemUpdate {
        /**
         * Last row whose delete area was tapped, shared by the adapter's listeners and the delete
         * steps; starts at 0.
         */
        private int position = 0;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Only opens the dialog; nothing is removed here.
         */
        public void delete() {
            showDeleteDialog();
        }
    }

}
