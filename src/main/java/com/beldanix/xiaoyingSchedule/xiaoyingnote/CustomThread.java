/*
 * Runs each network call of the note screen on its own worker thread: logging in, sending a
 * verification code, and listing, creating, editing, deleting and uploading notes or images. Every
 * worker follows the same path: it resolves the activity from a weak reference, sends one HTTP
 * request, reads the whole reply and parses its JSON into a code and a result string. It then
 * packs these into a Bundle and posts a Message to one of two handlers held by MainActivity. A
 * "type" key in the Bundle tells the handler which call produced the result, and a status field
 * marks when the worker has finished.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Base64;
import android.util.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomThread{
	
	/**
	 * Posts the login result to MainActivity's loginHandler with type 1, so the handler can tell
	 * it apart from the verification-code reply, which uses type 0 on the same handler.
	 */
	public static class LoginThread extends Thread
	{
		/**
		 * Set from the weak reference only inside run, so it stays null when the activity has
		 * already been collected.
		 */
		Activity act;
		/**
		 * Stays -1 until run has finished, and becomes 25 once the finally block has posted the
		 * result.
		 */
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;
		
		private String id;
		private String email;
		private String verificationCode;
		private String result;
		private int code;

		/**
		 * Only stores the arguments; no network work happens until the thread is started.
		 */
		public LoginThread(WeakReference<Activity> actWeakReference,String id,String email,String verificationCode)
		{
			this.actWeakReference=actWeakReference;
			this.id=id;
			this.email=email;
			this.verificationCode=verificationCode;
		}
		
		@Override
		public void run()
		{
			try {
				// Resolves the reference once, so the activity cannot vanish between the check and
				// its later use within this run.
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					URL url=new URL("http://api.example/api/account/login");
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();

					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					// The body is form-style key=value pairs joined with "&"; the values are
					// inserted as given, without URL encoding.
					String data="ID="+id+"&AccountName="+email+"&VerificationCode="+verificationCode;
					urlConn.connect();
					OutputStream out=urlConn.getOutputStream();
					out.write(data.getBytes());
					out.flush();
					out.close();

					// Reading the response code waits for the server, so the body must be fully
					// written and closed before this point.
					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					// Only HTTP 200 reaches the JSON parser; any other status is reported locally
					// with code 1 and the status number appended to the message.
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						byte[] b=new byte[1024];
						int len=0;
			            // Reads in 1 KB chunks until read returns -1, so replies of any length are
			            // gathered whole before decoding.
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			            // Decodes the bytes with the platform default charset.
			            String responseResult=new String(os.toByteArray());
			            System.out.println("responseResult:"+responseResult);
						JsonParse(responseResult);
					}else {
						code=1;
						result="登录失败，错误："+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				// Any failure while connecting, writing or reading ends here with code 2, the same
				// code that a malformed JSON reply produces.
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            // The finally block runs on every path. When the activity was gone, act is null,
	            // produceMessage returns null, and backResult sends nothing because the instanceof
	            // check fails.
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		/**
		 * The server's own Code is kept as is. When it is 0 the Data field becomes the result;
		 * otherwise the Message field does. For example, {"Code":3,"Message":"x"} gives code 3 and
		 * result "x".
		 */
		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds the Bundle first but attaches it only when the activity is a MainActivity.
		 * Obtaining the Message from the target handler sets that handler as its target.
		 */
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("email", email);
	        b.putString("result", result);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            b.putInt("type", 1);
	            m=a.loginHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    /**
	     * Must receive the Message built from the same activity, since a null Message is only
	     * skipped when this instanceof check also fails.
	     */
	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.loginHandler.get().sendMessage(m);
	        }
	    }
	    
		public int getStatus(){
	        return workStatus;
	    }
	}
	
	/**
	 * Fetches one page of notes. start and limit are passed straight into the query string, and
	 * the reply goes to noteHandler with type 0.
	 */
	public static class GetNoteThread extends Thread
	{
		Activity act;
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;

		private String token;
		private String key;
		private int start;
		private int limit;
		private int code;
		private String result;
		
		public GetNoteThread(WeakReference<Activity> actWeakReference,String token, String key, int start, int limit)
		{
			this.actWeakReference=actWeakReference;
			this.token=token;
			this.key=key;
			this.start=start;
			this.limit=limit;
		}
		
		/**
		 * The run method is synchronized on the thread object itself, so it takes that monitor for
		 * the whole request.
		 */
		@Override
		public synchronized void run()
		{
			try {
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					// Only the search key is URL-encoded. The token and the paging numbers are
					// appended as they are; for example, start 20 and limit 10 give
					// "&start=20&limit=10".
					URL url=new URL("http://api.example/api/note/get?Token="+token+"&key="+URLEncoder.encode(key, "UTF-8")+"&start="+start+"&limit="+limit);
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
					
					urlConn.setRequestMethod("GET");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					
					// No explicit connect call is made: asking for the response code opens the
					// connection and sends the GET.
					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						byte[] b=new byte[1024];
						int len=0;
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			        	
			            String result=new String(os.toByteArray());
			            System.out.println("result:"+result);
			            
			            JsonParse(result);
					}else {
						// Writes to the field through this, because a local variable named result
						// shadows it inside the success branch.
						code=1;
						this.result="数据刷新失败，错误："+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		/**
		 * Same Code/Data/Message rule as the login parser; on success the Data string, which may
		 * hold a JSON list, is passed on unparsed for the handler to read.
		 */
		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		/**
		 * Note replies differ only by the "type" value: 0 for get, 1 for create, 2 for edit, 3 for
		 * delete and 4 for image upload.
		 */
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("result", result);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            b.putInt("type", 0);
	            m=a.noteHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.noteHandler.get().sendMessage(m);
	        }
	    }
	    
	    public int getStatus(){
	        return workStatus;
	    }
	}
	
	/**
	 * Saves a new note. The token travels in the query string and the content and image flag
	 * travel in the POST body; the reply goes to noteHandler with type 1.
	 */
	public static class CreateNoteThread extends Thread
	{
		Activity act;
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;
		
		private String token;
		private String content;
		private boolean hasImage;
		private int code;
		private String result;

		public CreateNoteThread(WeakReference<Activity> actWeakReference, String token, String content, boolean hasImage)
		{
			this.actWeakReference=actWeakReference;
		    this.token=token;
			this.content=content;
			this.hasImage=hasImage;
		}
		
		@Override
		public void run()
		{
			try {
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					URL url=new URL("http://api.example/api/note/create?Token="+token);
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();

					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					// The content is URL-encoded as UTF-8 so that non-ASCII text and "&" inside a
					// note cannot split the form fields. hasImage is written as "true" or "false".
					String parameters="&Content="+URLEncoder.encode(content, "UTF-8")+"&HasImage="+hasImage;
					System.out.println("parameters:"+parameters);
					urlConn.connect();
					OutputStream out=urlConn.getOutputStream();
					out.write(parameters.getBytes());
					out.flush();
					out.close();

					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						byte[] b=new byte[1024];
						int len=0;
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			        	
			            String result=new String(os.toByteArray());
			            System.out.println("result:"+result);
			            
			            JsonParse(result);
					}else {
						code=1;
						// Also writes through this, since the local result string declared above
						// shadows the field.
						this.result="保存失败，错误："+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("result", result);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            b.putInt("type", 1);
	            m=a.noteHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.noteHandler.get().sendMessage(m);
	        }
	    }
	    
		public int getStatus(){
	        return workStatus;
	    }
	}
	
	/**
	 * Edits the note with the given id. It works like CreateNoteThread but adds the id to the
	 * body, posts to the edit endpoint and reports with type 2.
	 */
	public static class ReviseNoteThread extends Thread
	{
		Activity act;
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;
		
		private String token;
		private int id;
		private String content;
		private boolean hasImage;
		private int code;
		private String result;

		public ReviseNoteThread(WeakReference<Activity> actWeakReference, String token, int id, String content, boolean hasImage)
		{
			this.actWeakReference=actWeakReference;
		    this.token=token;
		    this.id=id;
			this.content=content;
			this.hasImage=hasImage;
		}
		
		@Override
		public void run()
		{
			try {
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					URL url=new URL("http://api.example/api/note/edit?Token="+token);
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();

					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					// Carries id, content and image flag in one body; the content gets the same
					// UTF-8 URL encoding as in the create request.
					String parameters="&id="+id+"&Content="+URLEncoder.encode(content, "UTF-8")+"&HasImage="+hasImage;
					System.out.println("parameters:"+parameters);
					urlConn.connect();
					OutputStream out=urlConn.getOutputStream();
					out.write(parameters.getBytes());
					out.flush();
					out.close();

					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						byte[] b=new byte[1024];
						int len=0;
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			        	
			            String result=new String(os.toByteArray());
			            System.out.println("result:"+result);
			            
			            JsonParse(result);
					}else {
						code=1;
						this.result="保存失败，错误："+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("result", result);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            b.putInt("type", 2);
	            m=a.noteHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.noteHandler.get().sendMessage(m);
	        }
	    }
	    
		public int getStatus(){
	        return workStatus;
	    }
	}
	
	/**
	 * Deletes the notes named in ids. The whole id string is sent in the query, and the result
	 * reaches noteHandler with type 3.
	 */
	public static class DeleteNoteThread extends Thread
	{
		Activity act;
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;
		
		private String token;
		private String ids;
		private int code;
		private String result;

		public DeleteNoteThread(WeakReference<Activity> actWeakReference, String token, String strIds)
		{
			this.actWeakReference=actWeakReference;
		    this.token=token;
		    this.ids=strIds;
		}
		
		@Override
		public void run()
		{
			try {
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					System.out.println("ids:"+ids);
					// The ids string goes into the URL without encoding, so its separator format
					// must already suit a query string.
					URL url=new URL("http://api.example/api/note/delete?Token="+token+"&strDeleteIds="+ids);
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();

					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);

					// This POST sends no body. Asking for the response code is what sends the
					// request.
					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						byte[] b=new byte[1024];
						int len=0;
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			        	
			            String result=new String(os.toByteArray());
			            System.out.println("result:"+result);
			            
			            JsonParse(result);
					}else {
						code=1;
						this.result="删除失败，错误："+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("result", result);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            b.putInt("type", 3);
	            m=a.noteHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.noteHandler.get().sendMessage(m);
	        }
	    }
	    
		public int getStatus(){
	        return workStatus;
	    }
	}
	
	/**
	 * Shrinks a local image, Base64-encodes it and posts it as JSON with a file name and category.
	 * The reply returns to noteHandler with type 4, together with the uri, file name and list
	 * position so the handler can match it to its item.
	 */
	public static class UploadImageThread extends Thread
	{
		Activity act;
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;

		private String token;
		private String uri;
		private String fileName;
		private String category;
		private String data;
		private int code;
		private String result;
		/**
		 * Not used in the request; it is only echoed back in the result Bundle.
		 */
		private int position;
		
		public UploadImageThread(WeakReference<Activity> actWeakReference,String token, String uri, String fileName, String category, int position)
		{
			this.actWeakReference=actWeakReference;
			this.token=token;
			this.uri=uri;
			this.fileName=fileName;
			this.category=category;
			this.position=position;
		}
		
		@Override
		public void run()
		{
			try {
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					// Both compression steps happen on this worker thread before any connection is
					// opened, so a decode failure skips the upload entirely.
					Bitmap bitmap=compressPicture(act, uri, "");
					// After this call the bitmap is recycled and must not be used again; only the
					// Base64 string survives.
					data=compressImage(bitmap);
	            	//Base64编码后的数据要比图片大1/3左右
					
					URL url=new URL("http://api.example/api/file/upload?Token="+token);
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
					
					urlConn.setRequestMethod("POST");
					// Uses 10-second timeouts, shorter than the 15 seconds used by the other
					// requests.
					urlConn.setConnectTimeout(10000);
					urlConn.setReadTimeout(10000);
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					// The body is JSON rather than the form pairs the note requests use.
					urlConn.setRequestProperty("Content-Type", "application/json");
					OutputStream out=urlConn.getOutputStream();
					// Writing and closing the JSON body here completes the request before the
					// response code is read.
					writeObjectInJson(out);
					
					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						// Uses a 100 KB read buffer; the loop still gathers the whole reply
						// whatever its size.
						byte[] b=new byte[1024*100];
						int len=0;
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			        	
			            String result=new String(os.toByteArray());
			            System.out.println("result:"+result);
			            
			            JsonParse(result);
					}else {
						code=1;
						this.result="上传失败，错误："+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		/**
		 * Starts at JPEG quality 100 and lowers it by 10 until the output is at most 120 KB,
		 * measured with integer division. For example, 130000 bytes gives 126 and compresses
		 * again, while 122000 gives 119 and stops.
		 */
		private String compressImage(Bitmap bitmap){
	        int options=100;
	        ByteArrayOutputStream bos=new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);//质量压缩方法，把压缩后的数据存放到bos中
	        // The 120 limit applies to bytes/1024 rounded down, so up to 123903 bytes passes.
	        while(bos.size()/1024>120){ //循环判断如果压缩后图片是否大于120kb,大于继续压缩
	         	// The buffer is cleared before each attempt so the size reflects only the latest
	         	// encoding.
	         	bos.reset();
	            options-=10;//每次都减少10
	         	bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);//压缩options%，把压缩后的数据存放到bos中
	            System.out.println("bytes.length："+bos.size());
	        }
	        // Frees the bitmap's pixel memory; the compressed bytes are already held in bos.
	        bitmap.recycle();
	        // NO_WRAP keeps the Base64 text on one line so it fits as a single JSON string value.
	        return Base64.encodeToString(bos.toByteArray(),Base64.NO_WRAP);
	    }
		
		/**
		 * Decodes the file at a reduced size so that very wide photos do not load at full
		 * resolution.
		 */
		private Bitmap compressPicture(Context context,String srcPath,String desPath){
			Bitmap bitmap=null;
			BitmapFactory.Options op=new BitmapFactory.Options();
			// The first decode reads only the image dimensions into op and returns no pixels.
			op.inJustDecodeBounds = true;
			bitmap=BitmapFactory.decodeFile(srcPath, op);
			float imgWidth=op.outWidth;
			float scale=1;
			float ww=720;//这里设置宽度为720f
			// Images 720 pixels wide or narrower keep scale 1. Wider ones use width/720; for
			// example, 2000 pixels gives 2.78.
			if(imgWidth>ww){
				scale=imgWidth/ww;
			}
			// Casting truncates, so 2.78 becomes a sample size of 2. BitmapFactory also rounds the
			// sample size down to a power of two, so 4.2 becomes 4.
			op.inSampleSize=(int) scale;
			System.out.println("scale:"+scale);
			// The second decode applies inSampleSize and returns real pixels.
			op.inJustDecodeBounds = false;
			bitmap=BitmapFactory.decodeFile(srcPath,op);
			return bitmap;

        }	
		
		/**
		 * Writes {"Data":…,"FileName":…,"Category":…} as UTF-8 to the connection's body.
		 */
		private void writeObjectInJson(OutputStream outputStream) throws IOException {
	        JsonWriter jsonWriter=new JsonWriter(new OutputStreamWriter(outputStream,"UTF-8"));
	        // A one-space indent adds line breaks and spacing to the JSON without changing its
	        // content.
	        jsonWriter.setIndent(" ");
	        jsonWriter.beginObject();
	        jsonWriter.name("Data").value(data);
	        jsonWriter.name("FileName").value(fileName);
			jsonWriter.name("Category").value(category);
	        jsonWriter.endObject();
	        jsonWriter.flush();
	        // Closing the writer also closes the underlying request stream, which ends the body.
	        jsonWriter.close();
	    }

		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("result", result);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            // Besides the common code and result, echoes the upload's uri, file name and list
	            // position so the handler knows which image the reply belongs to.
	            b.putInt("type", 4);
	            b.putString("uri", uri);
	            b.putString("fileName", fileName);
	            b.putInt("position", position);
	            m=a.noteHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.noteHandler.get().sendMessage(m);
	        }
	    }
	    
		public int getStatus(){
	        return workStatus;
	    }
	}
	
    /**
     * Counts down on the thread that created it and mirrors the time remaining into
     * GlobeData.countdown.
     */
    public static class TimeCount extends CountDownTimer
    {
    	public TimeCount(long millisInFuture,long countDownInterval){
            super(millisInFuture,countDownInterval);
        }
     
        @Override
        public void onTick(long millisUntilFinished){
        	// Stores the milliseconds still remaining at each interval, so other code can read the
        	// countdown without holding this timer.
        	GlobeData.countdown=millisUntilFinished;
        }
     
        @Override
        public void onFinish(){
        	// Sets the value to 0 at the end, since the last tick does not necessarily report
        	// exactly zero.
        	GlobeData.countdown=0;
       }
    }
	
	/**
	 * Asks the server to send a verification code to the email address and reports to loginHandler
	 * with type 0. The email is echoed in the Bundle.
	 */
	public static class SendVerificationCodeThread extends Thread
	{
		Activity act;
		private int workStatus=-1;
		private WeakReference<Activity> actWeakReference;

		private String email;
		private String result;
		private int code;

		public SendVerificationCodeThread(WeakReference<Activity> actWeakReference, String email)
		{
			this.actWeakReference=actWeakReference;
			this.email=email;
		}
		
		@Override
		public void run()
		{
			try {
				if (actWeakReference.get()!=null) {
					act=actWeakReference.get();
					
					// The account name is placed in the query as given, without URL encoding.
					URL url=new URL("http://api.example/api/account/sendcode?accountName="+email+"&sleep=1");
					HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();
					
					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					urlConn.connect();

					int responseCode=urlConn.getResponseCode();
					System.out.println(responseCode);
					if (responseCode==200) {
						InputStream is=urlConn.getInputStream();//返回一个输入流来读取数据
						ByteArrayOutputStream os=new ByteArrayOutputStream();
						byte[] b=new byte[1024];
						int len=0;
			            while((len=is.read(b))!=-1){
			                os.write(b,0,len);
			            }
			            is.close();
			            os.close();
			        	
			            String result=new String(os.toByteArray());
			            System.out.println("result:"+result);
						JsonParse(result);
					}else {
						code=1;
						// Unlike the other workers, builds its failure text from a string resource
						// and appends the HTTP status to it.
						result=act.getString(R.string.send_fail)+responseCode;
					}
				}else {
					workStatus=24;
				}
			} catch (Exception e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}finally{
	            Message resultMessage=produceMessage(act);
	            backResult(resultMessage,act);
	            workStatus=25;
	        }
		}
		
		private void JsonParse(String strResult) {
			try {
				JSONObject json=new JSONObject(strResult);
				// A Code of 0 means the code was sent, and Data becomes the result. Any other
				// value keeps the server's Message text.
				code=json.getInt("Code");
				if(code==0)
				{
					result=json.getString("Data");
				}else {
					result=json.getString("Message");
					if (result==null) {
						result=act.getString(R.string.send_error);
					}
				}
			} catch (JSONException e) {
				code=2;
				result=act.getString(R.string.response_timeout);
				e.printStackTrace();
			}
		}
		
		private Message produceMessage(Activity act) {
	        Message m=null;
	        Bundle b=new Bundle();
	        b.putInt("code", code);
	        b.putString("result", result);
	        b.putString("email", email);
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            // Type 0 on loginHandler marks a verification-code reply; type 1 on the same
	            // handler marks a login reply.
	            b.putInt("type", 0);
	            m=a.loginHandler.get().obtainMessage();
	        }
	        if(m!=null){
	            m.setData(b);
	        }
	        return m;
	    }

	    /**
	     * The Message was obtained from loginHandler, so it must be sent back through that same
	     * handler.
	     */
	    private void backResult(Message m, Activity act){
	        if(act instanceof MainActivity){
	            MainActivity a=(MainActivity) act;
	            a.loginHandler.get().sendMessage(m);
	        }
	    }
	    
		public int getStatus(){
	        return workStatus;
	    }
	}
}
