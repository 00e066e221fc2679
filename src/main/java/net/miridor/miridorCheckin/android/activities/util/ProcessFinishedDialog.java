/*
 * Builds and displays a dialog with no title bar that shows a message beside an icon. The shorter
 * show overloads supply not cancelable and no cancel listener, then hand off to the full one,
 * which inflates the layout, fills its views and shows it.
 */
package net.miridor.miridorCheckin.android.activities.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.util.LogZg;

public class ProcessFinishedDialog extends Dialog{

	
	public static ProcessFinishedDialog show(Context context, CharSequence message,int icon) {
        return show(context, message, icon, false);
    }
	
	public static ProcessFinishedDialog show(Context context, CharSequence message,int icon, boolean indeterminate) {
		return show(context, message, icon, indeterminate, false, null);
    }
    
    public static ProcessFinishedDialog show(Context context, CharSequence message,int icon, boolean indeterminate,
            boolean cancelable) {
    	return show(context, message, icon, indeterminate, cancelable, null);
    }
 
    /**
     * The dialog is returned even when showing fails, so the caller may get one that is not on
     * screen.
     */
    public static ProcessFinishedDialog show(Context context, CharSequence message, int icon, boolean indeterminate,
    		boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    	ProcessFinishedDialog dialog = new ProcessFinishedDialog(context);
        
    	dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setContentView(R.layout.process_finished_dialog);
        TextView result = (TextView)dialog.findViewById(R.id.process_finished_dialog_text);
        result.setText(message);
		ImageView imageIcon = (ImageView)dialog.findViewById(R.id.process_finished_dialog_icon);
		// icon is a drawable resource id.
		imageIcon.setImageResource(icon);
        
	    // Showing can throw once the context's activity has stopped running; the failure is logged
	    // rather than propagated.
	    try{
	    	dialog.show();
	    }catch(Exception e){
	    	LogZg.error(context,"[ProgressDialogLoadingAlpha] - It was not possible to show the alert...!!! No more running activity at the time!");
	    }
        return dialog;
    }
    
	public ProcessFinishedDialog(Context context) {
		super(context);
		// Has to run before setContentView, because Android rejects feature requests once content
		// is added; show builds the dialog first, which keeps that order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	}
	
	
	
	
}
