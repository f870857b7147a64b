/*
 * Finds the user's phone number and delivers it to the listener through callBack. It tries the
 * TelephonyManager line number first, then the value stored in shared preferences. After that, in
 * connected mode it asks the user through a dialog; otherwise it returns the placeholder
 * "000000000". A number typed into the dialog must be 1 to 15 digits, and a rejected entry shows a
 * hint whose OK button restarts the whole lookup. The listener must be set before getPhoneNumber
 * runs, because callBack drops the result when it is null.
 */
package com.zenvevel.viva.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zenvevel.viva.HybridActivity;
import com.zenvevel.viva.R;
import com.zenvevel.viva.offline.OfflineContentSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelephoneNumberHarvester {
	
	private static final String PREFS_NAME = "MyPrefsFile";
	
	private Context context;
	private TelNumberHarvesterListener tnl;
	private AlertDialog myAD;
	
	/**
	 * The dialog path casts this context to HybridActivity, so the context must be that activity
	 * whenever the dialog can appear.
	 */
	public TelephoneNumberHarvester(Context c){
		context = c;
	}
	
	public void setListener(TelNumberHarvesterListener tnl){
		this.tnl = tnl;
	}
	
	public void getPhoneNumber(){
		
		//lets do this nicely
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String pn = tm.getLine1Number();
		
		Log.d("TelephoneNumberHarvester", "Tel#: "+pn);
		
		//if number exists, then return that
		if(pn!=null && !pn.equals("")){
			//save the number
			savePhoneNumber(pn);
			// Stored first so that later lookups still find the number if the telephony value
			// disappears.
			callBack(pn);
			return;
		}
		
		//if number doesnt exist check shared prefs
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		pn = settings.getString("UserNumber", "");
		if(pn!=null && !pn.equals("")){
			callBack(pn);
			return;
		}
		
		//get number from user
		if(OfflineContentSettings.getConnectedMode()){
			getPhoneNumberFromUser();
		}else{
			// The placeholder is passed to the listener but is not saved, so the next lookup asks
			// again.
			callBack("000000000");
		}
		
	}
	
	private void callBack(String pn){
		if(tnl!=null){
			tnl.handlePhoneNumberUpdate(pn); //call back (phone number)
		}
	}
	
	private void getPhoneNumberFromUser(){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		final View customDialog = li.inflate	(R.layout.phone_number_dialog, (ViewGroup)((HybridActivity)context).findViewById(R.id.phone_number_dialog));

		//Binding click actions
		//quit app
		Button QUIT = (Button) customDialog.findViewById(R.id.QUIT);
		QUIT.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	((HybridActivity)context).finish();
		    	return;
		    }
		});

		//insert phone number and return
		Button SUBMIT = (Button) customDialog.findViewById(R.id.SUBMIT);
		SUBMIT.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	EditText ed = (EditText) customDialog.findViewById(R.id.EditText01);
		    	String pn = ed.getText().toString();
		    	
		    	// matches() checks the whole string: "5551234" passes, while "+1 555" or a run of
		    	// 16 digits fails.
		    	Pattern ptn = Pattern.compile("\\d{1,15}");
		    	Matcher mtr = ptn.matcher(pn);
		    	
		    	if(mtr.matches()){
		    		savePhoneNumber(pn);
			    	callBack(pn);
			    	myAD.dismiss();
		    	}else{
		    		// The input dialog closes before the hint appears; a fresh input dialog is
		    		// built later only if getPhoneNumber reaches that step again.
		    		myAD.dismiss();
		    		displayPhoneHint();
		    	}
		    }
		});

		myAD = new AlertDialog.Builder(context)
			.setView(customDialog)
			.setCancelable(false)
			.show();
	}
	
	private void savePhoneNumber(String pn){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("UserNumber", pn);
	    // commit() writes synchronously, so the value is in preferences before callBack runs.
	    editor.commit();
	}
	
	private void displayPhoneHint(){
		new AlertDialog.Builder(context)
		.setCancelable(false)
		.setMessage(R.string.PhoneHint)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Restarts the full lookup, so the telephony and stored values are checked again
				// before the dialog is shown once more.
				getPhoneNumber();
			}
		})
		.show();
		return;
	}

}
