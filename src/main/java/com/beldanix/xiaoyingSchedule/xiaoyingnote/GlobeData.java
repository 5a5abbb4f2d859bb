/*
 * Holds app-wide constants and the two note model classes. Note is what the handlers build from
 * server replies: an id, a formatted time, a text summary, an image URL and the full list of
 * NoteDetail items. NoteDetail is one item of a note; in the handler's parsing, its type tells
 * text (0) from an image (1), and it also carries a focus flag.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import java.io.Serializable;
import java.util.List;

public class GlobeData {
	/**
	 * Mutable static value shared across the process; nothing shown here sets or reads it.
	 */
	public static long countdown ;
	/**
	 * Passed as the duration argument to every Toast.makeText call in the handlers and fragments.
	 */
	public static final int TOAST_SHOW_TIME_SHORT=2000;
	public static final String onlineServerAddress="https://notes-server.example/";
	public static final String onlineServerImageAddress="https://notes-server.example/Upload/";
	/**
	 * Serializable with a fixed serialVersionUID.
	 */
	public static class Note implements Serializable{
		private static final long serialVersionUID = 2224738921069658043L;
		private int id;
		private String time;
		private String content;
		/**
		 * The first type-1 detail's content, or null when the note has none.
		 */
		private String imageUrl;
		
		/**
		 * Built by the handler's parseData, this list may be empty but is never null; the
		 * no-argument and three-argument constructors leave it null.
		 */
		List<NoteDetail> NoteDetails;
		
		
		
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public List<NoteDetail> getNoteDetails() {
			return NoteDetails;
		}
		public void setNoteDetails(List<NoteDetail> noteDetails) {
			NoteDetails = noteDetails;
		}
		public Note() {
			super();
		}
		public Note(String time, String content, String imageUrl) {
			super();
			this.time = time;
			this.content = content;
			this.imageUrl = imageUrl;
		}
		public Note(int id, String time, String content, String imageUrl,
				List<NoteDetail> noteDetails) {
			super();
			this.id = id;
			this.time = time;
			this.content = content;
			this.imageUrl = imageUrl;
			NoteDetails = noteDetails;
		}
	}
	
	public static class NoteDetail{
		private int type;
		private String content;
		/**
		 * False with the two-argument constructor, which is the one the handler's parsing uses.
		 */
		private boolean isRequestFocus;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public boolean isRequestFocus() {
			return isRequestFocus;
		}

		public void setRequestFocus(boolean isRequestFocus) {
			this.isRequestFocus = isRequestFocus;
		}

		public NoteDetail() {
			super();
		}
		public NoteDetail(int type, String content) {
			super();
			this.type = type;
			this.content = content;
		}
		public NoteDetail(int type, String content, boolean isRequestFocus) {
			super();
			this.type = type;
			this.content = content;
			this.isRequestFocus = isRequestFocus;
		}
	}
}
