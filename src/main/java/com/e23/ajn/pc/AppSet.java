/*
 * Shows the user settings screen. onCreate reads login state from the "userinfo" preferences and
 * the push flag from "appset", then findviewbyid wires every row and sets the Weibo and QQ bind
 * labels from the stored token expiry. Each bind label swaps between an unbind handler and a bind
 * handler. The bind handlers start OAuth: Weibo through mSsoHandler, whose result must be
 * forwarded in onActivityResult, and QQ through the shared MyConstants.Config.mTencent. Their
 * callbacks save the tokens and flip the label. The other rows toggle push registration, clear
 * cached files, open the feedback and about screens, check a remote version code, or log out after
 * a confirmation dialog.
 */
package com.e23.ajn.pc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.e23.ajn.AccessTokenKeeper;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.sina.LogoutAPI;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.Util;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSet extends BaseActivity {
	private Context context;
    /**
     * preferences ("userinfo") holds the login fields and the QQ openid, token and expiry;
     * tspreferences ("appset") holds only the push flag.
     */
    private SharedPreferences preferences,tspreferences;
    private String push;
    private String uid,username,usertype;
    private ImageView backbutton;
    private ToggleButton pushswitch;
    private RelativeLayout clearcache,yijianfankui,ganyuwomen,logout,banbenlayout;
    private TextView sinabdstr,qqbdstr,vercheck;
    //新浪微博
    private Oauth2AccessToken mAccessToken;
	private WeiboAuth mWeiboAuth;
	private LogOutRequestListener mLogoutRequestListener = new LogOutRequestListener();
	private Bundle savedInstanceState;
	private SsoHandler mSsoHandler;
	private IWeiboShareAPI  mWeiboShareAPI = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appset);
		context=this;
	    preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
    	username=preferences.getString("username", "");
    	// A uid of "0" means not logged in; the logout dialog writes this same value back.
    	uid=preferences.getString("uid", "0");
	    usertype=preferences.getString("usertype", "0");
    	tspreferences = getSharedPreferences("appset", MODE_PRIVATE);
    	// Push defaults to "1", so the switch shows on until the user turns it off.
    	push=tspreferences.getString("push", "1");
		findviewbyid();

	}
	private void findviewbyid(){
		backbutton=(ImageView) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(backlistener);
		pushswitch=(ToggleButton) findViewById(R.id.appset_push);
		// Only the exact string "1" checks the switch; "0" or any other stored value shows it off.
		if(push.equals("1")){
			pushswitch.setChecked(true);
		}else{
			pushswitch.setChecked(false);
		}
		pushswitch.setOnClickListener(pushswitchlistener);
		sinabdstr=(TextView) findViewById(R.id.appset_sinabdstr);
		setsinabd();
		qqbdstr=(TextView) findViewById(R.id.appset_qqbdstr);
		setqqbd();
		clearcache=(RelativeLayout) findViewById(R.id.appset_clearcache);
		clearcache.setOnClickListener(clearlistener);
		yijianfankui=(RelativeLayout) findViewById(R.id.appset_yijianfankui);
		yijianfankui.setOnClickListener(yjfklistener);
		ganyuwomen=(RelativeLayout) findViewById(R.id.appset_ganyuwomen);
		ganyuwomen.setOnClickListener(gywmlistener);
		banbenlayout=(RelativeLayout) findViewById(R.id.appset_banbenlayout);
		banbenlayout.setOnClickListener(checklistener);
		vercheck=(TextView) findViewById(R.id.appset_ver);
		vercheck.setText(context.getString(R.string.app_name)+MyConstants.Config.ver);
		logout=(RelativeLayout) findViewById(R.id.appset_logout);
		logout.setOnClickListener(logoutlitener);
		// The logout row is hidden for the default uid "0", so only a logged-in user can reach the
		// logout dialog.
		if(uid.equals("0")){
			logout.setVisibility(View.GONE);
		}else{
			logout.setVisibility(View.VISIBLE);
		}
	}
	private void setsinabd(){
		final Oauth2AccessToken token=AccessTokenKeeper.readAccessToken(AppSet.this);
		// getExpiresTime is in epoch milliseconds, so subtracting now and dividing by 1000 gives
		// the seconds left: an expiry 5,000,000 ms ahead gives 5000 and shows the unbind label,
		// while a zero or past expiry gives 0 or less and shows the bind label.
		Long expires_time_seconds=(Long.parseLong(token.getExpiresTime()+"")-System.currentTimeMillis())/1000;	
	    if(expires_time_seconds>0){
	    	sinabdstr.setText("取消绑定");
			sinabdstr.setOnClickListener(sinalogoutlistener);
	    }else{
	    	sinabdstr.setText("+绑定");
			sinabdstr.setOnClickListener(sinabdlistener);
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
    class AuthListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// Only a valid token is saved and reported; the label change goes through sinaHandler
			// with what 1 rather than being made here directly.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(AppSet.this, mAccessToken);
				Message message=new Message();
				message.what=1;
				sinaHandler.sendMessage(message);
				Toast.makeText(AppSet.this, "授权成功", Toast.LENGTH_SHORT).show();
			} else {
				// On an invalid session, the returned "code" value, if any, is appended to the
				// failure toast.
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(AppSet.this, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(AppSet.this, "取消授权", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(AppSet.this, "Auth exception : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
    //监控新浪微博
    Handler sinaHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the activity, so
		// the label change runs there; message codes other than 1 are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://取消绑定按钮操作
				sinabdstr.setText("取消绑定");
				sinabdstr.setOnClickListener(sinalogoutlistener);
				break;
			}
			super.handleMessage(msg);
		}
	};
	private OnClickListener sinalogoutlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The token is read again from storage because mAccessToken may be null; the label
			// flips at once, but the stored token is cleared only when LogOutRequestListener sees
			// a "true" result.
			mAccessToken = AccessTokenKeeper.readAccessToken(AppSet.this);
			new LogoutAPI(mAccessToken).logout(mLogoutRequestListener);
			sinabdstr.setText("+绑定");
			sinabdstr.setOnClickListener(sinabdlistener);
		}
	};
	private OnClickListener sinabdlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// A new WeiboAuth is built on each click with the app key, the redirect URL and the
			// comma-separated permission scope.
			mWeiboAuth = new WeiboAuth(AppSet.this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		    mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(AppSet.this, "YOUR_WEIBO_APP_KEY");
		    mWeiboShareAPI.registerApp();  // 将应用注册到微博客户端
		    // When the Weibo client is not installed, a download listener is registered that only
		    // toasts when the download is cancelled.
		    if(!mWeiboShareAPI.isWeiboAppInstalled()){
		    	 mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() { 
				     @Override 
				     public void onCancel() { 
				     Toast.makeText(AppSet.this, "取消下载", Toast.LENGTH_SHORT).show(); 
				     } 
				 });
		    }
		    if (savedInstanceState != null) {
				mWeiboShareAPI.handleWeiboResponse(getIntent(), (IWeiboHandler.Response)AppSet.this);
		    }
            // The handler is kept in a field so that onActivityResult can pass the SSO result to
            // it.
            mSsoHandler = new SsoHandler(AppSet.this, mWeiboAuth);
			mSsoHandler.authorize(new AuthListener());
		}
	};
	/**
	 * 退出按钮监听器。用于退出并清除 Token 信息。
	 */
	private class LogOutRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			// An empty response is ignored; the stored token is cleared only if "result" equals
			// "true" in any case, and a missing key throws JSONException, which is printed while
			// the token is kept.
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject obj = new JSONObject(response);
					String value = obj.getString("result");
					if ("true".equalsIgnoreCase(value)) {
						AccessTokenKeeper.clear(AppSet.this);
						mAccessToken = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(context, "注销失败", Toast.LENGTH_LONG).show();
		}
	}
	//qq绑定
	private void setqqbd(){
		// A fresh Tencent instance replaces the shared static each time, and is then loaded with
		// the openid and token kept in preferences.
		MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, context.getApplicationContext());
		String str_openid=preferences.getString("openid", "");
		MyConstants.Config.mTencent.setOpenId(str_openid);
		String access_token=preferences.getString("access_token", "");
		String expires_in=preferences.getString("expires_in", "0");
		// After an unbind, expires_in is stored as "", which becomes "0" here so that parseLong
		// gets a number; 0 then yields a negative remaining time and the bind label.
		if (expires_in.equals(""))expires_in="0";
		// The stored expiry is an absolute epoch-millisecond value, so the SDK is given the
		// seconds left as a string, e.g. now plus 7,776,000,000 ms gives "7776000".
		MyConstants.Config.mTencent.setAccessToken(access_token, (Long.parseLong(expires_in)-System.currentTimeMillis())/1000+"");
		Long expires_time_seconds=(Long.parseLong(expires_in)-System.currentTimeMillis())/1000;
		
	    if(expires_time_seconds>0){
	    	qqbdstr.setText("取消绑定");
	    	qqbdstr.setOnClickListener(qqlogoutlistener);
	    }else{
	    	qqbdstr.setText("+绑定");
	    	qqbdstr.setOnClickListener(qqbdlistener);
	    }
	}
	private OnClickListener qqlogoutlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// After the SDK logout, the three token keys are blanked so that setqqbd shows the
			// bind label on the next visit.
			MyConstants.Config.mTencent.logout(context.getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("openid", "");
			editor.putString("access_token", "");
			editor.putString("expires_in", "");
			editor.commit();
			qqbdstr.setText("+绑定");
	    	qqbdstr.setOnClickListener(qqbdlistener);
		}
	};
	private OnClickListener qqbdlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Login starts only while the session is invalid; otherwise the click has no effect.
			if (!MyConstants.Config.mTencent.isSessionValid()){
				MyConstants.Config.mTencent.login(AppSet.this,"all", qqListener);
			}
		}
	};
	/**
	 * After BaseUiListener has saved the response, doComplete loads the same token into the shared
	 * Tencent instance.
	 */
	IUiListener qqListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            initOpenidAndToken(values);
        }
    }; 
    
    private class BaseUiListener implements IUiListener {      
        @Override
        public void onComplete(Object response) {
            // A null or empty JSON response shows a failure dialog and returns before anything is
            // stored or the label changes.
            if (null == response) {
                Util.showResultDialog(AppSet.this, "返回为空", "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Util.showResultDialog(AppSet.this, "返回为空", "登录失败");
                return; 
            }
            //先存储数据
            SharedPreferences.Editor editor = preferences.edit();
            try{
	            editor.putString("openid", jsonResponse.getString("openid"));
				editor.putString("access_token", jsonResponse.getString("access_token"));
				// The relative expires_in in seconds becomes an absolute time in milliseconds,
				// e.g. "7776000" is stored as now plus 7,776,000,000; if any key is missing, the
				// JSONException is caught and the puts made so far are still committed.
				editor.putString("expires_in",System.currentTimeMillis()+ Long.parseLong(jsonResponse.getString("expires_in")) * 1000+"");
            } catch (JSONException e) {
				e.printStackTrace();
			}
            editor.commit();
            // The label flips to unbind even when parsing failed above.
            qqbdstr.setText("取消绑定");
	    	qqbdstr.setOnClickListener(qqlogoutlistener);
            doComplete((JSONObject)response);
        }
        
        /**
         * An empty hook; subclasses such as qqListener override it to act after the tokens are
         * stored.
         */
        protected void doComplete(JSONObject values) {

        }
        
        @Override
        public void onError(UiError e) {
            Util.toastMessage(AppSet.this, "onError: " + e.errorDetail);
            Util.dismissDialog();
        }

        @Override
        public void onCancel() {
            Util.toastMessage(AppSet.this, "onCancel: ");
            Util.dismissDialog();
        }
    }

    /**
     * Uses the raw relative expires_in from the response, not the stored absolute value, and
     * applies the three values only when all of them are non-empty; any exception is silently
     * dropped.
     */
    public static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
            	MyConstants.Config.mTencent.setAccessToken(token, expires);
            	MyConstants.Config.mTencent.setOpenId(openId);
            }
        } catch(Exception e) {
        }
    }
	//退出登录
    private OnClickListener logoutlitener = new OnClickListener() {
		@Override
		public void onClick(View view) {
	      AlertDialog.Builder alert=new AlertDialog.Builder(AppSet.this); 
	      alert.setTitle("确定要退出登录吗？")
	           .setMessage("退出登录会无法更好的与网友互动啦，何必这么狠心呢~")
	           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialogInterface, int i) {
			    // Only the login fields are reset; the QQ token keys written by BaseUiListener
			    // stay in preferences.
			    SharedPreferences.Editor editor = preferences.edit();
				editor.putString("uid", "0");
				editor.putString("username", "");
				editor.putString("usertype", "");
				editor.putString("userhead", "");
				editor.commit();
				Toast.makeText(context, "您已退出登录", Toast.LENGTH_LONG).show();
				// usertype was read in onCreate, so the QQ SDK logout follows the account type in
				// force when the screen opened.
				if(usertype.equals("qq")){
					MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, context.getApplicationContext());
					MyConstants.Config.mTencent.logout(context.getApplicationContext());
				}
				finish();
			   }
			 	}).setNegativeButton(context.getString(R.string.str_dialog_cancel), new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			   } });
	      AlertDialog ad=alert.create();
	      ad.show();
		}
	};
	//检查版本
    private OnClickListener checklistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			checkver();
		}
	};
	private void checkver(){
		FinalHttp fh=new FinalHttp();
		// The version endpoint is built from the base address in MyConstants.Config.appc.
		String updateurl=MyConstants.Config.appc+"ajnapi/apk/versionCode.html";
		fh.get(updateurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				Log.v("AppSet", "onLoading");				
				try {
					JSONObject datajson = new JSONObject(t.toString());
					//判断更新
					if(MyConstants.Config.versionCode<Integer.parseInt(datajson.getString("vercode"))){
						AlertDialog.Builder alert=new AlertDialog.Builder(AppSet.this); 
						   alert.setTitle(context.getString(R.string.str_update_title))
						        .setMessage(context.getString(R.string.str_update_cont))
						        .setPositiveButton(context.getString(R.string.str_dialog_down), new DialogInterface.OnClickListener() {
					             @Override
							     public void onClick(DialogInterface dialogInterface, int i) {
					            	 //执行下载
					            	 Update update=new Update();
							    	 // The download itself is handed to Update.downLoadApk with
							    	 // this activity.
							    	 update.downLoadApk(AppSet.this);
					             }
						         }).setNegativeButton(context.getString(R.string.str_dialog_cancel), new DialogInterface.OnClickListener() {
							     @Override
							     public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
							     } });
						   AlertDialog ad=alert.create();
						   ad.show();
					}else{
						vercheck.setText(context.getString(R.string.str_update_new));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Log.v("AppSet", "onFailure");
			}
		});
	}
	//push的调用
    private OnClickListener pushswitchlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// By the time onClick runs, isChecked already holds the new state, so the switch
			// registers or unregisters push and stores the "1" or "0" that onCreate reads back.
			if(pushswitch.isChecked()){
				XGPushManager.registerPush(AppSet.this);
		    	SharedPreferences.Editor editor = tspreferences.edit();
				editor.putString("push", "1");
				editor.commit();
			}else{
				XGPushManager.unregisterPush(AppSet.this);
		    	SharedPreferences.Editor editor = tspreferences.edit();
				editor.putString("push", "0");
				editor.commit();
			}
		}
	};
    private OnClickListener yjfklistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final Intent intent=new Intent();
			intent.setClass(AppSet.this, Yjfk_Activity.class);
    	    AppSet.this.startActivity(intent);
		}
	};
    private OnClickListener gywmlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
	        final Intent intent=new Intent();
			intent.setClass(AppSet.this, Gywm_Activity.class);
	    	AppSet.this.startActivity(intent);
		}
	};
    private OnClickListener clearlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Empties the internal cache dir and files dir, the external cache only when storage
			// is mounted, and the public album folder.
			deleteFilesByDirectory(view.getContext().getCacheDir());
			deleteFilesByDirectory(view.getContext().getFilesDir());
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				deleteFilesByDirectory(view.getContext().getExternalCacheDir());
			}
			deleteFilesByDirectory(new File(getAlbumPath()));
			Toast.makeText(AppSet.this, context.getString(R.string.str_appset_clearcach_ok), Toast.LENGTH_LONG).show();
		}
	};
	private OnClickListener backlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};
	public static String getAlbumPath() {
		// The album folder is the "aijinan" subfolder of the shared public Pictures directory.
		String path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getPath()
				+ "/aijinan/";
		return path;
	}
	private static void deleteFilesByDirectory(File directory) {
		// Only direct children are deleted; File.delete does not remove a non-empty subdirectory,
		// so nested content stays.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// StatService is paired with onPause below so that each visit to this screen is tracked.
		StatService.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
