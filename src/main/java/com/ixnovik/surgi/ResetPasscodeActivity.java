/*
 * Lets the user set a new passcode, which must be typed the same in two fields and be at least
 * four characters long. Pressing Enter in the confirm field starts the check. The current user's
 * username, password and role are then wrapped in XML and encrypted with the passcode on a
 * background thread. The result is written to a private data file, and MainActivity is started.
 * CryptoTask splits this work: doCrypto runs in the background and any exception it throws is
 * kept, and onPostExecute either shows that error or hands the ciphertext to updateUi.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnovik.surgiapp.Encryptor;
import com.ixnovik.surgiapp.Globals;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class ResetPasscodeActivity extends Activity {
	EditText _editTextPasscode;
	EditText _editTextConfirmPasscode;

	private static final String TAG = ResetPasscodeActivity.class.getSimpleName();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_passcode);
        
        // request focus of first edit text
        _editTextPasscode = (EditText) findViewById(R.id.editTextPasscode);
        _editTextPasscode.requestFocus();
        
		_editTextPasscode = (EditText) findViewById(R.id.editTextPasscode);
		_editTextConfirmPasscode = (EditText) findViewById(R.id.editTextConfirmPasscode);
        
        _editTextConfirmPasscode.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down of Enter acts. Other keys and Enter's key-up return false, so
				// the field still handles them normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
						if (PasscodesMatch())
							DoResetPasscode();
						else
							ShowPasscodesDoNotMatchDlg();
						handled = true;	
				}
				return handled;
			}
		});      
    }
	
	private boolean PasscodesMatch() {
		String passcode1 = _editTextPasscode.getText().toString();
		String passcode2 = _editTextConfirmPasscode.getText().toString();
		// The comparison is exact and case-sensitive. Two empty fields count as a match and are
		// then rejected by the length check in DoResetPasscode.
		return passcode1.equals(passcode2);
	}
	
	private void ShowPasscodesDoNotMatchDlg() {
		Toast toast = Toast.makeText(getApplicationContext(), R.string.pins_do_not_match, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0); 
		toast.show();
	}
	
	private void DoResetPasscode() {
		String passcode = _editTextPasscode.getText().toString();
		// check the passcode length
		if (passcode.length() < 4) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.passcodeMinLength, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0); 
			toast.show();
		} else {
	    	// get the passcode and encrypt the username/password, then save to file
			SaveDataFile(passcode);
		}
	}
	
	/**
	 * The passcode is final so the anonymous task can read it from its background thread.
	 */
	private void SaveDataFile(final String passcode)
	{
		new CryptoTask() {
			@Override
			protected String doCrypto() {
				CurrentUserDetails cd = CurrentUserDetails.getInstance();
				// A "]]>" in a value is split over two CDATA sections, which the parser reads back
				// as one text.
				String plaintext = String.format("<root><username><![CDATA[%s]]></username><pw><![CDATA[%s]]></pw><role><![CDATA[%s]]></role></root>", cd.Username.replace("]]>", "]]]]><![CDATA[>"), cd.Password.replace("]]>", "]]]]><![CDATA[>"), cd.Role);
				// now encrypt the user details with the passcode
				Encryptor encryptor = new Encryptor();
				// The returned ciphertext becomes the result passed to updateUi. An exception
				// thrown here is caught in doInBackground instead.
				return encryptor.encrypt(plaintext, passcode);
			}

			@Override
			protected void updateUi(String ciphertext) {
				// Only reached when doCrypto did not throw; otherwise onPostExecute shows the
				// error toast and neither the file is written nor MainActivity started. A failed
				// write shows the same toast and stops here too.
				if (!WriteLoginInfoToFile(ciphertext))
					return;
		    	// launch our main activity
				Intent intent = new Intent(ResetPasscodeActivity.this, MainActivity.class);
				startActivity(intent);
			}
		}.execute();
	}
	
	private boolean WriteLoginInfoToFile(String data)
	{
		Globals g = Globals.getInstance();
		// MODE_PRIVATE replaces any earlier file content rather than appending to it.
		// Try-with-resources closes the writer, which flushes the data, before true is returned.
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(this.openFileOutput(g.DataFileName, Context.MODE_PRIVATE))) {
		    outputStreamWriter.write(data);
		}
		catch (IOException e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
			// Returning false makes updateUi stop before MainActivity is started.
			return false;
		}
		return true;
	}
	
	abstract class CryptoTask extends AsyncTask<Void, Void, String>  {
		/**
		 * Set only by doInBackground. It is read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work finishes.
		 */
		Exception error;

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return doCrypto();
			} catch (Exception e) {
				error = e;
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			setProgressBarIndeterminateVisibility(false);

			if (error != null) {
				Toast.makeText(ResetPasscodeActivity.this, "Error: " + error.getMessage(),
						Toast.LENGTH_LONG).show();
			} else
				updateUi(result);
		}

		protected abstract String doCrypto();
		protected abstract void updateUi(String cipherText);
	}	
}
