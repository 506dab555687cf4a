/*
 * Shows a grid of toggle buttons, each mirrored to a boolean in the "UserDefaults" shared
 * preferences. onCreate looks up every button and sets its checked state from its stored key, with
 * false when the key is absent. onToggle writes the clicked button's new state back under the same
 * key and broadcasts the update-list action. onToggle reads the button fields and prefs, so
 * onCreate must have filled them first.
 */
package com.dalnovan.sgstockalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

public class SettingsActivity extends Activity {
    /**
     * Filled in onCreate. onToggle matches the view it is given against these by reference, so a
     * view that is none of them writes no key.
     */
    ToggleButton btnVol, btnBuy, btnBuyVol, btnSell, btnSellVol, btnOpen, btnHigh, btnLow, btnPrevClose, btnRemark, btnStatus, btnAudio, btnVibrate;
    SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_grid_layout);
		
	    //Initialize toggle buttons
        btnVol = (ToggleButton) findViewById(R.id.btnVol);
        btnBuy = (ToggleButton) findViewById(R.id.btnBuy);
        btnBuyVol = (ToggleButton) findViewById(R.id.btnBuyVol);
        btnSell = (ToggleButton) findViewById(R.id.btnSell);
        btnSellVol = (ToggleButton) findViewById(R.id.btnSellVol);
        btnOpen = (ToggleButton) findViewById(R.id.btnOpen);
        btnHigh = (ToggleButton) findViewById(R.id.btnHigh);
        btnLow = (ToggleButton) findViewById(R.id.btnLow);
        btnPrevClose = (ToggleButton) findViewById(R.id.btnPrevClose);
        btnRemark = (ToggleButton) findViewById(R.id.btnRemark);
        btnStatus = (ToggleButton) findViewById(R.id.btnStatus);
        btnAudio = (ToggleButton) findViewById(R.id.btnAudio);
        btnVibrate = (ToggleButton) findViewById(R.id.btnVibrate);
        		
		// The same preference file is read here and written in onToggle. MODE_PRIVATE limits it to
		// this app.
		prefs = getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
		
		btnVol.setChecked(prefs.getBoolean("btnVol", false));
	    btnBuy.setChecked(prefs.getBoolean("btnBuy", false));
	    btnBuyVol.setChecked(prefs.getBoolean("btnBuyVol", false));
	    btnSell.setChecked(prefs.getBoolean("btnSell", false));
	    btnSellVol.setChecked(prefs.getBoolean("btnSellVol", false));
	    btnOpen.setChecked(prefs.getBoolean("btnOpen", false));
	    btnHigh.setChecked(prefs.getBoolean("btnHigh", false));
	    btnLow.setChecked(prefs.getBoolean("btnLow", false));
	    btnPrevClose.setChecked(prefs.getBoolean("btnPrevClose", false));
	    btnRemark.setChecked(prefs.getBoolean("btnRemark", false));
	    btnStatus.setChecked(prefs.getBoolean("btnStatus", false));
	    // These two keys break the button-name pattern ("audioalert", "vibrateBtn"). onToggle must
	    // write exactly the same strings, or the state will not come back on the next start.
	    btnAudio.setChecked(prefs.getBoolean("audioalert", false));
	    btnVibrate.setChecked(prefs.getBoolean("vibrateBtn", false));
	    
	}
	
	/**
	 * Only the clicked button's key is written, since each branch compares the passed view with
	 * one field by identity.
	 */
	public void onToggle(View v) {

    	SharedPreferences.Editor prefEditor = prefs.edit();

        if (v == btnVol) {
				
		    prefEditor.putBoolean("btnVol", btnVol.isChecked());
		    
        } else if (v == btnBuy) {
		    prefEditor.putBoolean("btnBuy", btnBuy.isChecked());
		    
        } else if (v == btnBuyVol) {
		    prefEditor.putBoolean("btnBuyVol", btnBuyVol.isChecked());
		    
        } else if (v == btnSell) {
		    prefEditor.putBoolean("btnSell", btnSell.isChecked());		    
        } else if (v == btnSellVol) {
		    prefEditor.putBoolean("btnSellVol", btnSellVol.isChecked());
		    
        } else if (v == btnOpen) {
		    prefEditor.putBoolean("btnOpen", btnOpen.isChecked());
		    
        } else if (v == btnHigh) {
		    prefEditor.putBoolean("btnHigh", btnHigh.isChecked());
		    
        } else if (v == btnLow) {
		    prefEditor.putBoolean("btnLow", btnLow.isChecked());
		    
        } else if (v == btnPrevClose) {
		    prefEditor.putBoolean("btnPrevClose", btnPrevClose.isChecked());
		    
        } else if (v == btnRemark) {
		    prefEditor.putBoolean("btnRemark", btnRemark.isChecked());
		    
        } else if (v == btnStatus) {
		    prefEditor.putBoolean("btnStatus", btnStatus.isChecked());
		    
        } else if (v == btnAudio) {
		    prefEditor.putBoolean("audioalert", btnAudio.isChecked());
		    
        } else if (v == btnVibrate) {
		    prefEditor.putBoolean("vibrateBtn", btnVibrate.isChecked());        	
        }
        
		// commit updates the stored values before returning, so code reacting to the broadcast
		// reads the new setting. The broadcast goes out on every call, even when no branch
		// matched.
		prefEditor.commit();
		Intent intent = new Intent("com.dalnovan.sgstockalert.UPDATE_LIST");            
		this.sendBroadcast(intent);	
		
	    
	}
}
