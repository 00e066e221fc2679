/*
 * Shows a password dialog and passes the typed text through WifiMainController.filterTheWifiCodec
 * with the code from WifiInternationalCode.getWifiCode(). The result goes to whoever runs next
 * through a static slot. showSharePasswordDialog builds the dialog on the UI thread. The connect
 * button stores the result, dismisses the dialog and then runs afterShare, which can read the
 * value with getAndConsumeEncryptedPassword. Each read clears the slot, so a second read returns
 * null until the button is pressed again.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.security.InvalidKeyException;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.util.xaui.InvalidWifiCodeException;
import net.miridor.miridorCheckin.util.xaui.WifiInternationalCode;
import net.miridor.miridorCheckin.util.xaui.WifiMainController;

public final class ShareDialog {

	/**
	 * Null before any press and after each read. After a press it holds the converted text, or an
	 * empty string if conversion failed. It is shared by all callers and has no synchronization.
	 */
	private static String encryptedPassword = null;
	
	/**
	 * Replacing the transformation method switches between plain and masked text. The selection
	 * call then puts the cursor after the last character. It is guarded so that empty text is left
	 * alone.
	 */
	private static void changePasswordInputType(EditText input, boolean show){
		if (show) {
			input.setTransformationMethod(new SingleLineTransformationMethod());
		} else {
			input.setTransformationMethod(new PasswordTransformationMethod());
		}
		if(input.getText() != null && input.getText().length() > 0) {
			input.setSelection(input.getText().length());
		}
	}
	
	public static void showSharePasswordDialog(final Activity activity, final Runnable afterShare){
		// Everything is posted to the UI thread, so callers may invoke this from any thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.share, null);
				final EditText passwordInput = (EditText)layout.findViewById(R.id.password_dialog_input);

				CheckBox checkboxShowPassword = (CheckBox)layout.findViewById(R.id.showPassword);
				checkboxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						changePasswordInputType(passwordInput, isChecked);
					}
				});
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(layout);
				
				// The dialog is created before the button listener so that onClick can dismiss it.
				final AlertDialog dialog = builder.create();
				Button connectButton = (Button) layout.findViewById(R.id.connect);
				connectButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String encryptedPass = passwordInput.getText().toString();
						
						// Either exception sets the result to null, and the null check below turns
						// it into an empty string. After a press the stored value is therefore
						// never null.
						try {
							encryptedPass = WifiMainController.filterTheWifiCodec(WifiInternationalCode.getWifiCode(), encryptedPass);
						} catch (InvalidWifiCodeException e) {
							e.printStackTrace();
							encryptedPass = null;
						} catch (InvalidKeyException e) {
							e.printStackTrace();
							encryptedPass = null;
						}
						
						if(encryptedPass == null) {
							encryptedPass = "";
						}
						
						// The value is stored before afterShare runs, so the callback can already
						// consume it.
						encryptedPassword = encryptedPass;
						dialog.dismiss();
						
						afterShare.run();
					}
				});
				
				dialog.setTitle(activity.getString(R.string.titleShare));
				// show() can throw once the activity is gone. The error is only logged, and
				// afterShare never runs because the button cannot be pressed.
				try{
					dialog.show();
				}catch (Exception e) {
					LogZg.error(activity, "[Share Dialog] - It was not possible to show the alert...!!! No more running activity at the time!");
				}
			}
		});
	}

	/**
	 * This is a one-shot read: the value is returned once and the slot is reset to null.
	 */
	public static String getAndConsumeEncryptedPassword(){
		String readyPass = encryptedPassword;
		encryptedPassword = null; //...to avoid future access
		return readyPass;
	}
	
}
