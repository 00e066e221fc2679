/*
 * Builds and displays a dialog with no title bar that shows a waiting message, which can be
 * replaced while it is open. The shorter show overloads supply not cancelable and no listener,
 * then the full one inflates the layout, sets the text and shows it. The dialog is returned even
 * when showing threw, which is only logged.
 */
package net.miridor.miridorCheckin.android.activities.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.util.LogZg;

public class ProcessWaitingDialog extends Dialog{

	
	public static ProcessWaitingDialog show(Context context, CharSequence message) {
        return show(context, message, false);
    }
	
	public static ProcessWaitingDialog show(Context context, CharSequence message, boolean indeterminate) {
		return show(context, message, indeterminate, false, null);
    }
    
    public static ProcessWaitingDialog show(Context context, CharSequence message, boolean indeterminate,
            boolean cancelable) {
    	return show(context, message, indeterminate, cancelable, null);
    }
 
    public static ProcessWaitingDialog show(Context context, CharSequence message, boolean indeterminate,
    		boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    	ProcessWaitingDialog dialog = new ProcessWaitingDialog(context);
        
    	dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setContentView(R.layout.process_wating_dialog);
	  
        TextView result = (TextView)dialog.findViewById(R.id.process_waiting_dialog_text);
        result.setText(message);
		
	    try{
	    	dialog.show();
	    }catch(Exception e){
	    	LogZg.error(context,"[ProgressDialogLoadingAlpha] - It was not possible to show the alert...!!! No more running activity at the time!");
	    }
        return dialog;
    }
    
	public ProcessWaitingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	}
	 
	/**
	 * Looks the text view up again in the layout that show set; a dialog made only through the
	 * constructor has no such view, so findViewById returns null here.
	 */
	public void changeMessage(String message){
		TextView result = (TextView)findViewById(R.id.process_waiting_dialog_text);
        result.setText(message);
	}
	
}
