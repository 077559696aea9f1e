/*
 * Builds an about box: the constructor inflates the about layout and fills its three text fields
 * with the app version, a formatted firmware string and the SDK version. It also adds one OK
 * button whose handler does nothing.
 */
package com.meldelio.trendvisionsplit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends AlertDialog implements DialogInterface.OnClickListener{
	Context mContext;
	
    public AboutDialog(Context context, String sTitle, String sAppVersion, String sSDKVersion, String sFW) {
        super(context);
        mContext = context;
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the layout params on its root are not applied;
        // setView below hands the whole view to the dialog.
        View view = inflater.inflate(R.layout.about, null);
        
        this.setView(view);
        this.setTitle(sTitle);
        // The dialog is its own button listener, and its onClick is empty, so a press only closes
        // the dialog the way AlertDialog does after any button.
        this.setButton("OK", this);
        
        TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);
        TextView txtFWVersion = (TextView) view.findViewById(R.id.txtFWVersion);
        TextView txtSDKVersion = (TextView) view.findViewById(R.id.txtSDKVersion);
        txtVersion.setText(sAppVersion);
        String sFWVersion = "";
        // A 28-character firmware string is shown as two 14-character halves on two lines,
        // labelled CAM and MCU. Lengths 15..27 show the first 16 characters at most; others leave
        // the field empty.
        if(sFW.length()==28){
        	sFWVersion="CAM:"+sFW.substring(0, 14);
        	sFWVersion=sFWVersion+"\nMCU"+sFW.substring(14);
        }else if(sFW.length()>=15 && sFW.length()<28){
        	sFWVersion=sFW.substring(0, Math.min(16, sFW.length()));
        }
        txtFWVersion.setText(sFWVersion);
        txtSDKVersion.setText(sSDKVersion);
    }
 
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }

}
