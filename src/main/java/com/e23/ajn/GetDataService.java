package com.e23.ajn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 登录期间定时取未读数（@我、私信、评论我），以广播 "com.e23.ajn" 发出，附 "jsonstr"：
 * {"atsum":"..","messagesum":"..","pltomesum":".."}，由 MainActivity 显示在头像角标上。
 */
public class GetDataService extends Service {

	private static final long PERIOD = 60 * 1000;

	private FinalHttp fh = new FinalHttp();
	private Handler handler = new Handler();

	private Runnable task = new Runnable() {
		@Override
		public void run() {
			getdata();
			handler.postDelayed(this, PERIOD);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(task);
		handler.post(task);
		return START_STICKY;
	}

	private void getdata() {
		SharedPreferences preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String uid = preferences.getString("uid", "0");
		if (uid.equals("0") || uid.equals("")) {
			return;
		}
		fh.get(MyConstants.Config.appc + "index.php?m=member&c=index&a=newsum&uid=" + uid, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				Intent intent = new Intent("com.e23.ajn");
				intent.putExtra("jsonstr", t.toString());
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(task);
		super.onDestroy();
	}
}
