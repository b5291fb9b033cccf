package com.ixritor.s2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritor.s2p.model.DataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系客服: call the hotline, whose numbers come from the server, or leave a message for the
 * service.
 */
public class ContactActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact);

		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText("联系客服");

		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.contact_item, R.id.textView1,
				new String[] { "拨打客服电话", "给客服留言" }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					// The numbers are read on a worker thread and handed on as TelActivity's
					// COUNT and NUMBER extras; without them it keeps its built-in numbers.
					new Thread(new Runnable() {
						public void run() {
							Intent intent = new Intent(ContactActivity.this, TelActivity.class);
							try {
								JSONObject json = new JSONObject(DataProvider.getInstance().getTelUrl());
								JSONArray array = json.getJSONArray("msgs");
								intent.putExtra("COUNT", array.length());
								for (int i = 0; i < array.length(); i++) {
									intent.putExtra(String.format("NUMBER%d", i), array.getJSONObject(i).getString("telnumber"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							startActivity(intent);
						}
					}).start();
				} else {
					startActivity(new Intent(ContactActivity.this, LeaveMessageActivity.class));
				}
			}
		});
	}
}
