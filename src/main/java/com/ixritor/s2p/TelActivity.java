/*
 * Shows a call screen whose button dials one number from a list, picking one at random when the
 * list holds more than one. The list starts with two built-in numbers and is replaced only when
 * the launching intent carries a positive COUNT extra together with the extras NUMBER0 to
 * NUMBER(COUNT-1).
 */
package com.ixritor.s2p;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class TelActivity extends Activity {
	
	private ArrayList<String> phoneNumbers;
	
	@Override 
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tel);
        
        phoneNumbers = new ArrayList<String>();
        phoneNumbers.add("02800000001");
        phoneNumbers.add("4000000002");
        
        if (getIntent() != null) {
        	// For example, COUNT 3 replaces the defaults with the extras NUMBER0, NUMBER1 and
        	// NUMBER2. A missing key adds null to the list, and COUNT 0 or an absent COUNT keeps
        	// the defaults.
        	int nCount = getIntent().getIntExtra("COUNT", 0);
        	
        	if (nCount > 0) {
        		phoneNumbers.clear();
        		
        		for (int i=0; i<nCount; i++) {
        			String name = String.format("NUMBER%d", i);
        			String number = getIntent().getStringExtra(name);
        			phoneNumbers.add(number);
        		}
        	}
        }
		
		TextView t=(TextView)findViewById(R.id.titleTextView);
		t.setText("拨打客服电话");
       	
		final Button eBtn=(Button)findViewById(R.id.editBtn);
       	eBtn.setVisibility(View.INVISIBLE);
       	
       	final Button backBtn=(Button)findViewById(R.id.backBtn);
       	backBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				TelActivity.this.finish();
			}
		});
       	
       	Button b=(Button)findViewById(R.id.telBtn);
       	
       	b.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				String phoneNum;
				
				if (phoneNumbers.size() == 1) {
					phoneNum = phoneNumbers.get(0);
				}
				else {
					// Math.random() lies in [0,1), so the index runs from 0 to size-1. With two
					// numbers, a draw of 0.7 gives 1.4, which truncates to index 1.
					int i = (int)(Math.random() * phoneNumbers.size());
					phoneNum = phoneNumbers.get(i);
				}
				
				// ACTION_CALL places the call directly instead of opening the dialer, and the
				// platform requires the CALL_PHONE permission for it.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, 
						Uri.parse("tel:"+phoneNum));
				
				startActivity(phoneIntent);
			}
       	});
	}
}
