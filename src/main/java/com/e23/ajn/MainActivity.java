package com.e23.ajn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.baidu.mobstat.StatService;
import com.e23.ajn.bbs.Mobile_Login_Activity;
import com.e23.ajn.fragment.F_LeftUrl;
import com.e23.ajn.fragment.F_Mall;
import com.e23.ajn.fragment.F_Szb;
import com.e23.ajn.fragment.Fragment_Home;
import com.e23.ajn.news.Search;
import com.e23.ajn.pc.AppSet;
import com.e23.ajn.pc.CircularImage;
import com.e23.ajn.pc.My_Cell;
import com.e23.ajn.pc.Update;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.pc.UserShow;
import com.e23.ajn.utils.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockFragmentActivity {

	private Context context;

	private ImageView weixin, qqzhanghao, sinaweibo, shoujihao;

	private LinearLayout mRightLayout, logintop, loginbottom;

	private DrawerLayout mDrawerLayout;

	private LinearLayout mLeftDrawerList;

	public List<Fragment> fragments = new ArrayList<Fragment>();

	private RadioGroup rgs;

	private ArrayList<RadioButton> ra = new ArrayList<RadioButton>();

	private FragmentTabAdapter tabAdapter;

	private CharSequence mTitle;

	private CircularImage cover_user_photo;

	private RelativeLayout rbtnlay;

	private TextView username, pccenter, tishistr, mycoll, newsserch, showtitle, appset;

	public static int EquipmentWidth;
	public static int EquipmentHeight;

	private SharedPreferences preferences, tspreferences;

	private String loginuid, loginuname, userhead;

	private ImageView ajnlogo, leftbtn;

	private CircularImage Rightbtn;

	private Drawable arrow, arrow_un;

	private FinalBitmap fb;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private BadgeView sbadge, bbadge;
	
	private WindowManager wManager;
	private ImageView iv;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		context = this;
		tspreferences = getSharedPreferences("appset", Context.MODE_PRIVATE);
		if (tspreferences.getString("push", "1").equals("1")) {											
				XGPushManager.registerPush(getApplicationContext());
			}

		String channel = "";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
		} catch (NameNotFoundException e) {

			e.printStackTrace();
		}
		StatService.setAppChannel(this, channel, true);

		fb = FinalBitmap.create(context);
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		
		
		//支付状态广播---------------
		broadcastPay = new BroadcastPay();
		IntentFilter filter = new IntentFilter();
		filter.addAction("PAYSUCCED");
		registerReceiver(broadcastPay, filter);
		
		
		// 准备fragment放入列表中
		fragments.add(new Fragment_Home());
		fragments.add(F_Mall.newInstance(MyConstants.Config.mallurl));
		fragments.add(F_LeftUrl.newInstance(MyConstants.Config.leftnames[2], MyConstants.Config.leftcids[2]));
		fragments.add(F_LeftUrl.newInstance(MyConstants.Config.leftnames[3], MyConstants.Config.leftcids[3]));
		fragments.add(F_Szb.newInstance("jinrb"));
		fragments.add(F_Szb.newInstance("jnsb"));
		fragments.add(F_Szb.newInstance("dsnb"));

		// 屏幕分辩率
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		EquipmentWidth = MyConstants.Config.s_width = displayMetrics.widthPixels;
		EquipmentHeight = displayMetrics.heightPixels;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mLeftDrawerList = (LinearLayout) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mLeftDrawerList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;// 消费触摸事件，不向下层传递
			}
		});

		arrow = getResources().getDrawable(R.drawable.ic_action_expand);
		arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
		arrow_un = getResources().getDrawable(R.drawable.ic_action_expand_un);
		arrow_un.setBounds(0, 0, arrow_un.getMinimumWidth(), arrow_un.getMinimumHeight());

		rgs = (RadioGroup) findViewById(R.id.left_rg);

		ra.add((RadioButton) findViewById(R.id.left_newslist));
		ra.add((RadioButton) findViewById(R.id.left_shangcheng));
		ra.add((RadioButton) findViewById(R.id.left_pic));
		ra.add((RadioButton) findViewById(R.id.left_video));
		ra.add((RadioButton) findViewById(R.id.left_jinrb));
		ra.add((RadioButton) findViewById(R.id.left_jnsb));
		ra.add((RadioButton) findViewById(R.id.left_dsnb));

		tabAdapter = new FragmentTabAdapter(this, fragments, R.id.fragment_container, rgs);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {

			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
				for (int i = 0; i < ra.size(); i++) {
					if (index == i) {
						ra.get(i).setCompoundDrawables(null, null, arrow, null);
						setTitle(MyConstants.Config.leftnames[index]);
					} else {
						ra.get(i).setCompoundDrawables(null, null, arrow_un, null);
					}
				}

				if (index == 0) {
					ajnlogo.setVisibility(View.VISIBLE);
					showtitle.setVisibility(View.GONE);
				} else {
					ajnlogo.setVisibility(View.GONE);
					showtitle.setVisibility(View.VISIBLE);
				}

				mDrawerLayout.closeDrawer(mLeftDrawerList);

			}
		});

		mRightLayout = (LinearLayout) findViewById(R.id.right_drawer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		initActionBar();

		mRightLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;// 消费触摸事件，不向下层传递
			}
		});

		tishistr = (TextView) findViewById(R.id.tishistr);
		logintop = (LinearLayout) findViewById(R.id.logintop);
		loginbottom = (LinearLayout) findViewById(R.id.loginbottom);

		
		mycoll = (TextView) findViewById(R.id.mycoll);
		newsserch = (TextView) findViewById(R.id.newsserch);

		newsserch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, Search.class);
				startActivity(i);
			}
		});

		weixin = (ImageView) findViewById(R.id.weixin);
		weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dologin("weixin", "0");
			}
		});

		qqzhanghao = (ImageView) findViewById(R.id.qqzhanghao);
		qqzhanghao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dologin("qq", "0");
			}
		});

		sinaweibo = (ImageView) findViewById(R.id.sinaweibo);
		sinaweibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dologin("sina", "0");
			}
		});

		shoujihao = (ImageView) findViewById(R.id.shoujihao);
		shoujihao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MainActivity.this, Mobile_Login_Activity.class);
				startActivity(i);
			}
		});

		cover_user_photo = (CircularImage) findViewById(R.id.cover_user_photo);

		bbadge = new BadgeView(this, cover_user_photo);		
		bbadge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		bbadge.setBadgeMargin(0,0);

		username = (TextView) findViewById(R.id.username);
		pccenter = (TextView) findViewById(R.id.pccenter);
		appset = (TextView) findViewById(R.id.appset);

		appset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, AppSet.class);
				startActivityForResult(intent, 9);
			}
		});

		int firstopenmain = tspreferences.getInt("firstopenmain", 1);		
		if (firstopenmain == 1) {	
			showguidlayout(R.drawable.yindaoshuoming1);
			SharedPreferences.Editor e=tspreferences.edit();
			e.putInt("firstopenmain", 0);
			e.commit();
		}

		//判断是否有更新版本---------------------
		checkver();
	}

	private void dologin(String act, String layoutshow) {
		Intent i = new Intent();
		i.setClass(context, UserLogin.class);
		i.putExtra("layoutshow", layoutshow);
		i.putExtra("act", act);
		startActivity(i);
	}

	private void ParseData(String s) {
		if (s == null) {
			return;
		}
		try {			
			JSONObject datajson = new JSONObject(s);						
			MyConstants.Config.myat=Integer.parseInt(datajson.getString("atsum"));
			MyConstants.Config.mymessage=Integer.parseInt(datajson.getString("messagesum"));
			MyConstants.Config.mypltome=Integer.parseInt(datajson.getString("pltomesum"));
			setrp();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

  
	private void setrp(){
		if (MyConstants.Config.myat == 0 && MyConstants.Config.mymessage == 0 && MyConstants.Config.mypltome == 0) {
			bbadge.hide();
			sbadge.hide();			
		}
		else {
			int v=MyConstants.Config.myat+MyConstants.Config.mymessage+MyConstants.Config.mypltome;
			bbadge.setText(v+"");			
			bbadge.show();
			sbadge.setText(v+"");			
		    sbadge.show();
		}
	}
	
	private boolean servicestart = false;

	@Override
	public void onResume() {

		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		loginuid = preferences.getString("uid", "0");
		loginuname = preferences.getString("username", "");
		userhead = preferences.getString("userhead", "");

		if (!loginuid.equals("0")) {

			if (!servicestart) {
				System.out.println("startservice");
				
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, GetDataService.class);
				startService(intent);
				
				broadcastMain = new BroadcastMain();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.e23.ajn");
				registerReceiver(broadcastMain,filter);
				servicestart = true;	
			}		

			fb.display(cover_user_photo, userhead);

			cover_user_photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openusershow();

				}
			});

			username.setVisibility(View.VISIBLE);
			username.setText(loginuname);

			username.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openusershow();
				}
			});

			tishistr.setVisibility(View.GONE);
			logintop.setVisibility(View.GONE);
			loginbottom.setVisibility(View.GONE);

			pccenter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openusershow();
				}
			});

			mycoll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(context, My_Cell.class);
					i.putExtra("uname", loginuname);
					i.putExtra("uid", loginuid);
					startActivity(i);

				}
			});
			
			setrp();


		} else {
			cover_user_photo.setImageDrawable(getResources().getDrawable(R.drawable.defaultuser));

			username.setVisibility(View.GONE);
			username.setText("未登录");

			tishistr.setVisibility(View.VISIBLE);
			logintop.setVisibility(View.VISIBLE);
			loginbottom.setVisibility(View.VISIBLE);

			qqzhanghao.setClickable(true);

			pccenter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "请先登录", Toast.LENGTH_LONG).show();
				}
			});

			mycoll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "请先登录", Toast.LENGTH_LONG).show();
				}
			});

		}
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {		
		super.onPause();
		StatService.onPause(this);	
	}

	
	private void openusershow() {
		Intent i = new Intent();
		i.setClass(context, UserShow.class);
		i.putExtra("uid", loginuid);
		startActivity(i);
	}

	@SuppressLint("CutPasteId")
	private void initActionBar() {

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));

		View actionbarLayout = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
		getSupportActionBar().setCustomView(actionbarLayout);

		leftbtn = (ImageView) actionbarLayout.findViewById(R.id.leftbtn);
		showtitle = (TextView) actionbarLayout.findViewById(R.id.showtitle);
		Rightbtn = (CircularImage) actionbarLayout.findViewById(R.id.Rightbtn);
		rbtnlay = (RelativeLayout) actionbarLayout.findViewById(R.id.rbtnlay);
		ajnlogo = (ImageView) actionbarLayout.findViewById(R.id.ajnlogo);		

		sbadge = new BadgeView(this, rbtnlay);
		sbadge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		sbadge.setBadgeMargin(0,0);

		leftbtn.setOnClickListener(new OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(mRightLayout)) {
					mDrawerLayout.closeDrawer(GravityCompat.END);
				}

				if (mDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}

			}
		});

		Rightbtn.setOnClickListener(new OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {

				if (mDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}

				if (mDrawerLayout.isDrawerOpen(mRightLayout)) {
					mDrawerLayout.closeDrawer(GravityCompat.END);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.END);
				}
				
				int firstopenright= tspreferences.getInt("firstopenright",1);		
				if (firstopenright == 1) {
					showguidlayout(R.drawable.yindaoshuoming);
					SharedPreferences.Editor e=tspreferences.edit();
					e.putInt("firstopenright", 0);
					e.commit();
				}
			}
		});

	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;		
		showtitle.setText(mTitle);		
	}

	@Override
	@SuppressLint("InlinedApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: {
			if (mDrawerLayout.isDrawerOpen(mRightLayout)) {
				mDrawerLayout.closeDrawer(GravityCompat.END);
			}

			if (mDrawerLayout.isDrawerOpen(mLeftDrawerList)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
			break;
		}			
		case KeyEvent.KEYCODE_BACK: {
			exit();
			return false;
		}			
		}
		return super.onKeyDown(keyCode, event);
	}

	private static Boolean isExit = false;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), context.getString(R.string.tishuicakeshui), Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);// 这里默认是回到桌面主页
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			
			SharedPreferences tspreferences =  getSharedPreferences("appset", Context.MODE_PRIVATE);						
			 SharedPreferences.Editor edit = tspreferences.edit();
			 edit.putInt("homeposition", 0);	
			 edit.putInt("bbsposition", 0);	
			 edit.commit();			
			 
			Intent i=new Intent();
			i.setClass(this, GetDataService.class);
			stopService(i);
			
			System.exit(0);
		}
	}

	private void checkver() {
		final FinalHttp fh = new FinalHttp();		
		String updateurl = MyConstants.Config.appc + "ajnapi/apk/versionCode.html";
		fh.get(updateurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				
				try {
					JSONObject datajson = new JSONObject(t.toString());
					if (MyConstants.Config.versionCode < Integer.parseInt(datajson.getString("vercode"))) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(MainActivity.this.context.getString(R.string.prompt))
								.setMessage(MainActivity.this.context.getString(R.string.update))
								.setPositiveButton(MainActivity.this.context.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Update up = new Update();
												up.downLoadApk(MainActivity.this);
											}
										})
								.setNegativeButton(MainActivity.this.context.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
						alert.create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 8) {
			MyConstants.Config.hdlistrefresh = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static class PlanetFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_planet, container, false);
			int i = getArguments().getInt("planet_number");
			String planet = getResources().getStringArray(R.array.planets_array)[i];
			((TextView) rootView.findViewById(R.id.image)).setText("选择第" + (i + 1) + "菜单");			
			getActivity().setTitle(planet);
			return rootView;
		}

	}

	@Override
	protected void onDestroy() {
		
	     Intent intent=new Intent();
	     intent.setClass(this, GetDataService.class);
	     stopService(intent);
	
		if(wManager!=null&&iv!=null)
		    wManager.removeView(iv);	
		
		if(broadcastMain!=null)
			unregisterReceiver(broadcastMain);
		if(broadcastPay!=null)
			unregisterReceiver(broadcastPay);
		super.onDestroy();
	}	
	
	public static Bitmap readBitMap(Context context, int resId){  
	    BitmapFactory.Options opt = new BitmapFactory.Options();          
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;   
	    opt.inPurgeable = true;  
	    opt.inInputShareable = true;  
	    //获取资源图片  
	    InputStream is = context.getResources().openRawResource(resId);  
	    Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
	    try {
	    	is.close();
	    } catch (java.io.IOException e) {
	    }
	    return bitmap;
	 }
	
	private void showguidlayout(int resid){
		wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		iv = new ImageView(this);
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

		wmParams.width = LayoutParams.FILL_PARENT;
		wmParams.height = LayoutParams.FILL_PARENT;
		wmParams.format = PixelFormat.RGBA_8888;

		iv.setLayoutParams(wmParams);
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageBitmap(readBitMap(this, resid));		
		iv.setAlpha(200);
		wManager.addView(iv,wmParams);
	
		iv.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				iv.setVisibility(View.GONE);				
				return false;
			}
		});		
	}
	
	FinalHttp fh = new FinalHttp();
	BroadcastMain broadcastMain;
	BroadcastPay broadcastPay;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
	}
		
	public class BroadcastMain extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {				
			Message msg = handler.obtainMessage();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("jsonstr", intent.getStringExtra("jsonstr"));
			msg.setData(b);		
			handler.sendMessage(msg);				
		}
	}
	
	
    Handler payhandler = new Handler() {

  	  @Override
  	  public void handleMessage(Message msg) {  	  
  		switch (msg.what) {  		
  		case 1:  			
  			openusershow();  			
  			break;  		
  		}
  	 }
     };	
	
    public class BroadcastPay extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {								
			Message msg = payhandler.obtainMessage();
			msg.what =1;	
			payhandler.sendMessage(msg);			
		}
	 }
	
   
    Handler handler = new Handler() {

    	  @Override
    	  public void handleMessage(Message msg) {  	  
    		switch (msg.what) {  		
    		case 1:  			
    			ParseData(msg.getData().getString("jsonstr"));  			
    			break;  		
    		}
    	 }
       };
}
