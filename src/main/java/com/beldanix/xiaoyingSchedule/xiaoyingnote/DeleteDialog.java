/*
 * Confirmation dialog for deleting a note from the note list. The Builder inflates the dialog
 * layout, sets the hint text and handles both buttons itself. Confirm calls the list fragment's
 * deleteNote, and cancel dismisses the fragment's dialog field.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeleteDialog extends Dialog{

    public DeleteDialog(Context context, int theme) {
        super(context, theme);
    }


    public static class Builder implements View.OnClickListener{
        private Context context;
        private int theme;
        MainActivity Act;
		NoteListFragment fragment;

        /**
         * The context must be a MainActivity whose container holds a NoteListFragment, or the
         * casts throw. The fragment is captured once, here.
         */
        public Builder(Context context, int theme){
            this.context = context;
            this.theme = theme;
            Act= (MainActivity) context;
            fragment=(NoteListFragment) Act.getSupportFragmentManager().findFragmentById(R.id.container);
        }

        public DeleteDialog create(){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DeleteDialog dialog = new DeleteDialog(context, theme);
            View layout = inflater.inflate(R.layout.dialog_delete, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView hint = (TextView) layout.findViewById(R.id.dialog_delete_hint);
            TextView deleteConfirm = (TextView) layout.findViewById(R.id.dialog_delete_confirm);
            TextView deleteCancel = (TextView) layout.findViewById(R.id.dialog_delete_cancel);
            hint.setText(Act.getResources().getString(R.string.dialog_hint));
            deleteConfirm.setOnClickListener(this);
            deleteCancel.setOnClickListener(this);
            return dialog;
        }
        
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id==R.id.dialog_delete_confirm){
				fragment.deleteNote();
			}else if(id==R.id.dialog_delete_cancel){
				// Dismisses fragment.dialog rather than the dialog built in create, so the caller
				// has to store create's result in that field. Confirm leaves dismissal to the
				// fragment.
				fragment.dialog.dismiss();
			}
			
		}
    }
}
