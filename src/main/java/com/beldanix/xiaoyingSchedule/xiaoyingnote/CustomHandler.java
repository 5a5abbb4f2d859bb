/*
 * Turns results posted from background work into UI updates for the login and note screens. Each
 * handler keeps only a weak reference to the activity, so a message that arrives after the
 * activity is gone is ignored. On every message it looks up the fragment now in R.id.container and
 * dispatches on the Bundle's int "type". Senders put "code" (0 means success) and "result" (the
 * server text or an error message) in the Bundle, and some types add extra keys. The helpers then
 * show toasts, hide a fragment's progress bar or call back into the fragment, and the login path
 * stores the email and token.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static com.beldanix.xiaoyingSchedule.xiaoyingnote.GlobeData.TOAST_SHOW_TIME_SHORT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.beldanix.xiaoyingSchedule.xiaoyingnote.GlobeData.Note;
import com.beldanix.xiaoyingSchedule.xiaoyingnote.GlobeData.NoteDetail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomHandler {
	
	/**
	 * Handles type 0 (verification code sent) and type 1 (login result). The Act and
	 * presentFragment fields are refreshed at the start of every message and then read by the
	 * private helpers.
	 */
	public static class LoginThreadHandlerLocal extends Handler{
		WeakReference<Activity> actReference;
		Activity Act;
		/**
		 * Stays null until a message arrives while a MainActivity is alive, and while it is null
		 * every helper returns early. If the activity is of another type, it keeps the value from
		 * the previous message.
		 */
		Fragment presentFragment ;
		
		public LoginThreadHandlerLocal(WeakReference<Activity> actReference){
			this.actReference = actReference;
		}
		
		@Override
		public void handleMessage(Message message) {
			if(actReference.get()!=null){
				Act = actReference.get();
				if(Act instanceof MainActivity){
					MainActivity mainAct = (MainActivity) Act;
					presentFragment = mainAct.getSupportFragmentManager().findFragmentById(R.id.container);
				}
				// getInt yields 0 when "type" is missing, so such a message is treated as a
				// verification-code result. Values other than 0 and 1 fall through the switch and
				// do nothing.
				int mType = message.getData().getInt("type");
				switch (mType) {
					case 0 ://发送验证码
						sendVerificationCode(message);
						break;
					case 1 ://登录
						login(message);
						break;
				}
			}
		}
		
		//发送验证码初始化
		private void sendVerificationCode(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String result = message.getData().getString("result");
			// On success the reply is JSON whose "ID" field is stored on MainActivity. On failure,
			// result holds the message to show, and the email fragment's progress bar is hidden.
			if (code==0) {
				Toast.makeText(Act, Act.getString(R.string.send_successfully), TOAST_SHOW_TIME_SHORT).show();
				String id = parseData(result);
				if(Act instanceof MainActivity){
					MainActivity mainAct = (MainActivity) Act;
					mainAct.id = id;
				}
			}else {
				Toast.makeText(Act, result, TOAST_SHOW_TIME_SHORT).show();
				if(presentFragment instanceof LoginEmailFragment){
					LoginEmailFragment loginEmailFragment=(LoginEmailFragment) presentFragment;
					loginEmailFragment.bar.setVisibility(View.GONE);
				}
			}
		}
		
		//解析服务器返回来的数据
		private String parseData(String data) {
			String id = "";
			try {
				 JSONObject mJsonObjectData = new JSONObject(data);
				 id = mJsonObjectData.getString("ID");
				 return id;
			} catch (JSONException e) {
				Toast.makeText(Act, Act.getString(R.string.send_error), TOAST_SHOW_TIME_SHORT).show();
				e.printStackTrace();
			}
			return id;
		}
		
		//登录
		private void login(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String email = message.getData().getString("email");
			String result = message.getData().getString("result");
			if (code==0) {
				Toast.makeText(Act, Act.getString(R.string.login_successfully), TOAST_SHOW_TIME_SHORT).show();
				((MainActivity) Act).token = result;
				saveUserInformation(email,result);

				// The screen moves on only when the fragment shown is the verify fragment.
				// Otherwise the token is still stored and saved, but the screen stays.
				if(presentFragment instanceof LoginVerifyFragment){
					LoginVerifyFragment loginVerifyFragment =(LoginVerifyFragment) presentFragment;
					loginVerifyFragment.skip();
				}
			}else {
				if(presentFragment instanceof LoginVerifyFragment){
					LoginVerifyFragment loginVerifyFragment =(LoginVerifyFragment) presentFragment;
					loginVerifyFragment.bar.setVisibility(View.GONE);
				}
				Toast.makeText(Act, result, TOAST_SHOW_TIME_SHORT).show();
			}
		}

		//保存邮件和令牌
		private void saveUserInformation(String email, String token) {
			// Keys come from string resources, so any code that reads these values must use the
			// same resource names. commit writes synchronously before returning.
			SharedPreferences sp = Act.getSharedPreferences(Act.getString(R.string.shared_preferences_save), Context.MODE_PRIVATE);
			SharedPreferences.Editor se = sp.edit();
			se.putString(Act.getString(R.string.save_email), email);
			se.putString(Act.getString(R.string.save_token), token);
			se.commit();
		}

	}

	/**
	 * Handles note results: type 0 is fetched notes, 1 created, 2 revised, 3 deleted and 4 image
	 * uploaded. Which fragment reacts depends on what is in the container when the message
	 * arrives, so a result that matches no fragment shown is dropped.
	 */
	public static class NoteThreadHandlerLocal extends Handler{
		WeakReference<Activity> actReference;
		Activity Act;
		Fragment presentFragment ;
		/**
		 * Holds the last toast shown through showToast, so the next one can cancel it instead of
		 * queueing behind it. Toasts made directly with Toast.makeText are not tracked.
		 */
		Toast toast;

		public NoteThreadHandlerLocal(WeakReference<Activity> actReference){
			this.actReference = actReference;
		}
		@Override
		public void handleMessage(Message message) {
			if(actReference.get()!=null){
				Act = actReference.get();
				if(Act instanceof MainActivity){
					MainActivity mainAct = (MainActivity) Act;
					presentFragment = mainAct.getSupportFragmentManager().findFragmentById(R.id.container);
				}
				int mType = message.getData().getInt("type");
				switch (mType) {
					case 0 ://获取便笺
						getNotes(message);
						break;
					case 1 ://添加便笺
						createNote(message);
						break;
					case 2 ://修改便笺
						reviseNote(message);
						break;
					case 3 ://删除便笺
						deleteNote(message);
						break;
					case 4 ://上传图片
						uploadImage(message);
						break;
				}
			}
		}

		//显示toast，先取消上一个
		private void showToast(String text){
			if(toast!=null){
				toast.cancel();
			}
			toast = Toast.makeText(Act, text, TOAST_SHOW_TIME_SHORT);
			toast.show();
		}

		//获得便笺时
		private void getNotes(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String result = message.getData().getString("result");
			if (code==0) {
				// The details screen expects an array and uses only its first element, which it
				// adds before returning back. An empty array throws at getJSONObject(0) and lands
				// in the catch, which hides the bar and shows the timeout text.
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					try {
						JSONObject data = new JSONArray(result).getJSONObject(0);
						Note mNote = parseData(data);
						mNoteDetailsFragment.addNoteToList(mNote);
						mNoteDetailsFragment.returnBack();
					} catch (JSONException e) {
						mNoteDetailsFragment.bar.setVisibility(View.GONE);
						showToast(Act.getString(R.string.response_timeout));
						e.printStackTrace();
					}
				}else if(presentFragment instanceof NoteListFragment){
					NoteListFragment mNoteListFragment=(NoteListFragment) presentFragment ;
					try {
						// The list screen parses every element in order. One malformed element
						// aborts the whole batch, so nothing is added.
						List<Note> notes=new ArrayList<Note>();
						JSONArray array = new JSONArray(result);
						for(int i=0,l=array.length();i<l;i++){
							JSONObject data =array.getJSONObject(i) ;
							Note mNote = parseData(data);
							notes.add(mNote);
						}
						mNoteListFragment.addNoteToList(notes);
					} catch (JSONException e) {
						mNoteListFragment.bar.setVisibility(View.GONE);
						showToast(Act.getString(R.string.response_timeout));
						e.printStackTrace();
					}
				}

			}else {
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					mNoteDetailsFragment.bar.setVisibility(View.GONE);
				}
				if(presentFragment instanceof NoteListFragment){
					NoteListFragment mNoteListFragment=(NoteListFragment) presentFragment ;
					mNoteListFragment.bar.setVisibility(View.GONE);
				}
				Toast.makeText(Act, result, TOAST_SHOW_TIME_SHORT).show();
			}
		}

		//解析服务器返回的json
		private Note parseData(JSONObject data) throws JSONException {
			String content =data.getString("Content");
			Note mNote ;
			List<NoteDetail> noteDetails =new ArrayList<NoteDetail>();
			// The array is parsed only when a "{" occurs after the first character; for example,
			// "[{...}]" has it at index 1. Plain text or "[]" leaves noteDetails empty, and then
			// both the text and the image stay null.
			if(content.indexOf("{")>0){
				JSONArray contents = new JSONArray(content);
				for(int i=0,l=contents.length();i<l;i++){
					JSONObject noteDetailObj = contents.getJSONObject(i);
					NoteDetail mNoteDetail =new NoteDetail(noteDetailObj.getInt("type"), noteDetailObj.getString("content"));
					noteDetails.add(mNoteDetail);
				}
			}
			int id = data.getInt("Id");
			String time = data.getString("CreateTime");
			int index1 = time.indexOf("T");
			int index2 = time.indexOf(".");
			// Rewrites a timestamp like "aTb.c" to "a b" by joining the part before the "T" and
			// the part between it and the first ".". If either marker is missing, the string is
			// kept as received.
			if(index1!=-1&&index2!=-1)
				time =time.substring(0, index1)+" "+time.substring(index1+1, index2);
			String strContent=null;
			String imageUrl=null;
			// The summary fields take only the first text item and the first image item; any later
			// ones remain only in noteDetails.
			for(int i=0,l=noteDetails.size();i<l;i++){
				if(noteDetails.get(i).getType()==0){
					strContent=noteDetails.get(i).getContent();
					break;
				}
			}
			for(int i=0,l=noteDetails.size();i<l;i++){
				if(noteDetails.get(i).getType()==1){
					imageUrl=noteDetails.get(i).getContent();
					break;
				}
			}
			
			mNote=new Note(id,time,strContent,imageUrl,noteDetails) ;
			return mNote ;
		}

		//添加便笺时
		private void createNote(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String result = message.getData().getString("result");
			if (code==0) {
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					// Success carries no note data used here; instead, the fragment's getLastNote
					// is called.
					mNoteDetailsFragment.getLastNote();
				}

			}else {
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					mNoteDetailsFragment.bar.setVisibility(View.GONE);
				}
				Toast.makeText(Act, result, TOAST_SHOW_TIME_SHORT).show();
			}
		}

		//修改便笺时
		private void reviseNote(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String result = message.getData().getString("result");
			if (code==0) {
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					MainActivity mainActivity=(MainActivity) Act;
					// Removes the edited note's old entry, found by the fragment's index, from the
					// activity's list before getLastNote is called.
					mainActivity.notes.remove(mNoteDetailsFragment.index);
					mNoteDetailsFragment.getLastNote();
				}

			}else {
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					mNoteDetailsFragment.bar.setVisibility(View.GONE);
				}
				showToast(result);
			}
		}

		//删除便笺时
		private void deleteNote(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String result = message.getData().getString("result");
			if (code==0) {
				if(presentFragment instanceof NoteListFragment){
					NoteListFragment mNoteListFragment=(NoteListFragment) presentFragment ;
					mNoteListFragment.confirmDeleteNote();
				}

			}else {
				if(presentFragment instanceof NoteListFragment){
					NoteListFragment mNoteListFragment=(NoteListFragment) presentFragment ;
					mNoteListFragment.bar.setVisibility(View.GONE);
				}
				showToast(result);
			}
		}

		//上传图片时
		private void uploadImage(Message message) {
			if(presentFragment==null)
				return;
			int code = message.getData().getInt("code");
			String result = message.getData().getString("result");
			// position identifies the note item this upload belongs to; getInt gives 0 if it was
			// not sent.
			int position = message.getData().getInt("position");
			if (code==0) {
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					mNoteDetailsFragment.cacheUrl(result,position);
				}
			}else {
				showToast(result);
				if(presentFragment instanceof NoteDetailsFragment){
					NoteDetailsFragment mNoteDetailsFragment=(NoteDetailsFragment) presentFragment ;
					String imagePath=message.getData().getString("uri");
					String fileName=message.getData().getString("fileName");
					// Every failure message starts another upload of the same uri and fileName at
					// the same position, for as long as this screen is shown.
					mNoteDetailsFragment.uploadAgain(imagePath,fileName,position);
				}
			}
		}
	}
}
