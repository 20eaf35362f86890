/*
 * Shows the whole conversation between the signed-in user and one other user, and sends new
 * messages. getchat fetches every message at once with no paging and rebuilds chatmap from
 * scratch. send posts the text and, on success, empties the box and calls getchat again so the
 * sent message shows up. Both requests share one FinalHttp instance.
 */
package com.e23.ajn.pc.sixin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.JsonUtils_Pc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与一位用户（extras uid、uname）的私信对话：列出双方往来的私信，写一条发给对方。
 */
public class Sixin extends Activity {
	private Context context;
	private String myuid, touid;
	private ListView listview;
	private EditText content;
	private FinalHttp fh = new FinalHttp();
	private ArrayList<HashMap<String, String>> chatmap = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sixin);
		context = this;
		SharedPreferences preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		// The signed-in uid from the stored user info, or "0" when none is stored; it is used
		// unchanged in every request.
		myuid = preferences.getString("uid", "0");
		touid = getIntent().getStringExtra("uid");
		CharSequence uname = getIntent().getCharSequenceExtra("uname");
		((TextView) findViewById(R.id.topbar_textview)).setText(uname);
		findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.sixin_list);
		// Reuses the inbox list's sixin_item row layout.
		adapter = new SimpleAdapter(this, chatmap, R.layout.sixin_item,
				new String[] { "name", "content", "time" },
				new int[] { R.id.sixin_name, R.id.sixin_text, R.id.sixin_time });
		listview.setAdapter(adapter);
		content = (EditText) findViewById(R.id.sixin_content);
		Button send = (Button) findViewById(R.id.sixin_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		getchat();
	}

	private void getchat() {
		// Asks for the messages between myuid and touid in one request.
		String url = MyConstants.Config.appc + "index.php?m=message&c=index&a=chat&app=1&uid=" + myuid + "&touid=" + touid;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				List<Sixin_Model> rows = JsonUtils_Pc.parseJsonSixinlist(t.toString());
				// Clearing first makes each fetch replace the conversation instead of appending to
				// it.
				chatmap.clear();
				for (Sixin_Model sm : rows) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Messages whose fromuid equals myuid are labelled with the "me" string; the
					// other side's messages carry their sender name.
					map.put("name", myuid.equals(sm.getFromuid()) ? context.getString(R.string.pc_me) : sm.getFromuname());
					map.put("content", sm.getContent());
					map.put("time", sm.getCreat_at());
					chatmap.add(map);
				}
				adapter.notifyDataSetChanged();
				// Scrolls to the last row after each load.
				listview.setSelection(chatmap.size() - 1);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, context.getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void send() {
		String text = content.getText().toString().trim();
		// Text that is empty after trimming is refused before any request is made.
		if (text.equals("")) {
			Toast.makeText(context, context.getString(R.string.pc_sixin_empty), Toast.LENGTH_LONG).show();
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("fromuid", myuid);
		params.put("touid", touid);
		params.put("content", text);
		fh.post(MyConstants.Config.appc + "index.php?m=message&c=index&a=send&app=1", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					// Only a JSON object with "succeed" equal to "1" counts, and the return skips
					// the failure toast. Any other value or an unparseable body falls through to
					// the toast.
					if (new JSONObject(t.toString()).getString("succeed").equals("1")) {
						content.setText("");
						getchat();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(context, context.getString(R.string.pc_sixin_fail), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// A network failure shows the same toast as a refused send.
				Toast.makeText(context, context.getString(R.string.pc_sixin_fail), Toast.LENGTH_LONG).show();
			}
		});
	}
}
