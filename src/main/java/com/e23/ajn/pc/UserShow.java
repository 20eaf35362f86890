/*
 * Shows a member's profile screen: it fetches the profile for the uid passed in the Intent, fills
 * in name, sex and area, and wires the rows to list screens. When the shown uid equals the
 * logged-in uid from the "userinfo" preferences, sex, area and head image become editable through
 * bottom popups and a photo dialog, each change posted through the shared FinalHttp client. A head
 * change chains three activity results: camera (1) or gallery (2) feeds a crop request (3), whose
 * bitmap is written to a file and uploaded. onResume refreshes the login uid and the unread
 * badges. A one-time guide overlay is added to the window manager and removed in onDestroy.
 */
package com.e23.ajn.pc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Photo_Dialog;
import com.e23.ajn.mall.MyOrderActivity;
import com.e23.ajn.pc.sixin.MySixin;
import com.e23.ajn.pc.sixin.Sixin;
import com.e23.ajn.utils.PictureUtil;
import com.e23.ajn.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.e23.ajn.utils.BadgeView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserShow extends Activity {

	/**
	 * Window manager and image for the guide overlay; both are set only by showguidlayout, so
	 * onDestroy checks them for null before removing the view.
	 */
	private WindowManager wManager;
	private ImageView iv;

	private Bbs_Photo_Dialog bbsphotodialog;
	private Button bbsphotocancel;
	private Button bbscamera;
	/**
	 * Holds "0" when nobody is logged in; it is reread in onResume so a login made in another
	 * screen is picked up on return.
	 */
	private String loginuid;
	private Button bbsalbum;
	/**
	 * Uid whose profile is shown, taken from the Intent extra "uid"; comparing it with loginuid
	 * decides between the own-profile and other-profile layouts.
	 */
	private String showuserid;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private RelativeLayout arealayout;
	private RelativeLayout sexlayout;
	private Context context;
	private TextView sex;
	private TextView area;
	private TextView uname;
	private SharedPreferences preferences;
	/**
	 * Sex icon; it is assigned only for the values "男" and "女" and otherwise keeps whatever it
	 * held before.
	 */
	private Drawable drawable;
	private RelativeLayout zhuite;
	private RelativeLayout huitie;
	private Button sexcancel;
	private Button female;
	private Button male;
	private View sexmodview;
	private PopupWindow sexpopWindow;
	private ImageView backbtn;
	private CircularImage headimg;
	private FinalBitmap fb;
	/**
	 * "appset" preferences; they hold the firstopenus flag that limits the guide overlay to one
	 * showing.
	 */
	private SharedPreferences tspreferences;
	/**
	 * Cached head URL of the logged-in user; it is shown instead of the server URL when the
	 * profile is the user's own, and uploadtoserver rewrites it.
	 */
	private String userhead;
	private FinalHttp fh;
	private ListView arealv;
	/**
	 * District names offered in the area popup; a list position in that popup indexes straight
	 * into this array.
	 */
	private String areastr[];
	private View areamodview;
	private PopupWindow areapopWindow;
	private TextView usercenter;
	private LinearLayout sixin;
	private Button areacancel;
	private RelativeLayout pltome;
	private RelativeLayout dingdan;
	private BadgeView sixinbadge;
	private TextView sixinrp;
	private BadgeView pltomebadge;
	private TextView pltomerp;
	private TextView huitietxt;
	private TextView zhutietxt;
	private TextView pltometxt;
	private TextView sixintxt;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usershow);
		// The HTTP client must exist before findviewbyid runs, because findviewbyid starts the
		// profile request through it.
		fh = new FinalHttp();
		areastr = new String[] { "历下区", "市中区", "槐荫区", "天桥区", "历城区", "高新区", "济阳县",
				"商河县", "平阴县", "章丘市" };
		showuserid = this.getIntent().getStringExtra("uid");
		context = this;
		tspreferences = this.getSharedPreferences("appset", MODE_PRIVATE);
		fb = FinalBitmap.create(UserShow.this);
		preferences = this.getSharedPreferences("userinfo",
				android.content.Context.MODE_PRIVATE);
		loginuid = preferences.getString("uid", "0");
		userhead = preferences.getString("userhead", "");
		// Called last because it triggers getuserinfo, which needs fb, both preference objects and
		// loginuid to be set already.
		findviewbyid();
	}

	private void findviewbyid() {
		backbtn = (ImageView) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UserShow.this.finish();
			}
		});
		usercenter = (TextView) findViewById(R.id.usercenter);
		headimg = (CircularImage) findViewById(R.id.headimg);
		sexlayout = (RelativeLayout) findViewById(R.id.sexlay);
		arealayout = (RelativeLayout) findViewById(R.id.arealay);

		uname = (TextView) findViewById(R.id.uname);
		sex = (TextView) findViewById(R.id.sex);
		area = (TextView) findViewById(R.id.area);
		zhuite = (RelativeLayout) findViewById(R.id.zhuite);
		huitie = (RelativeLayout) findViewById(R.id.huitie);
		pltome = (RelativeLayout) findViewById(R.id.pltome);
		dingdan = (RelativeLayout) findViewById(R.id.dingdan);
		sixin = (LinearLayout) findViewById(R.id.sixin);
		sixintxt = (TextView) findViewById(R.id.sixintxt);
		pltometxt = (TextView) findViewById(R.id.pltometxt);
		zhutietxt = (TextView) findViewById(R.id.zhutietxt);
		huitietxt = (TextView) findViewById(R.id.huitietxt);
		pltomerp = (TextView) findViewById(R.id.pltomerp);
		// Each badge is attached to its target TextView here, but its count and visibility are set
		// only in onResume.
		pltomebadge = new BadgeView(UserShow.this, pltomerp);
		pltomebadge.setBadgePosition(BadgeView.POSITION_CENTER);
		pltomebadge.setTextSize(16);
		sixinrp = (TextView) findViewById(R.id.sixinrp);
		sixinbadge = new BadgeView(UserShow.this, sixinrp);
		sixinbadge.setBadgePosition(BadgeView.POSITION_CENTER);
		sixinbadge.setTextSize(16);

		// Row listeners are set only after this request succeeds, so until then tapping the rows
		// does nothing.
		getuserinfo(showuserid);
	}

	private void getuserinfo(final String uid) {
		pd = ProgressDialog.show(UserShow.this, "", context.getString(R.string.loginon));
		// The back key dismisses the progress dialog but does not cancel the request; returning
		// false leaves the key to default handling.
		pd.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});

		String getuserinfourl = MyConstants.Config.appc
				+ "index.php?m=member&c=index&a=getuserinfobyid&app=1&uid="
				+ uid;
		fh.get(getuserinfourl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.dismiss();
				try {
					JSONObject datajson = new JSONObject(t.toString());
					// The own head comes from the cached userhead URL; another user's head URL
					// carries a random six-character rod value, so each load uses a fresh address.
					if (loginuid.equals(uid)) {
						fb.display(headimg, userhead);
					} else {
						fb.display(
								headimg,
								MyConstants.Config.appc
										+ "userheadshow.php?rod="
										+ Util.getRandomString(6)
										+ "&userid=" + uid);
					}
					uname.setText(datajson.getString("username"));
					sex.setText(datajson.getString("sex"));
					// Only "男" and "女" select an icon; for any other value with no earlier icon
					// the text is replaced by "保密" and the icon slot is cleared.
					if (datajson.getString("sex").equals("男")) {
						drawable = getResources().getDrawable(
								R.drawable.user_healthmale);
					}
					if (datajson.getString("sex").equals("女")) {
						drawable = getResources().getDrawable(
								R.drawable.user_healthfemale);
					}

					if (drawable == null) {
						sex.setCompoundDrawables(null, null, null, null);
						sex.setText("保密");
					} else {
						// setCompoundDrawables does not size the drawable, so its bounds are set
						// to its minimum size first, or it would not be drawn.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						sex.setCompoundDrawables(drawable, null, null, null);
					}
					area.setText(datajson.getString("area"));
					setlistener();
					// firstopenus defaults to 1, so the first successful load shows the guide;
					// committing 0 keeps it from showing again.
					int firstopenus = tspreferences.getInt("firstopenus", 1);
					if (firstopenus == 1) {
						showguidlayout(R.drawable.tipuserset);
						Editor e = tspreferences.edit();
						e.putInt("firstopenus", 0);
						e.commit();
					}
				} catch (JSONException e) {
					// On malformed JSON the dialog is already dismissed, but setlistener is never
					// reached and the rows stay inert.
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, context.getString(R.string.datameiyou2), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setlistener() {
		// The main-thread and reply rows open for any profile, passing the shown uid and the
		// displayed name.
		zhuite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, My_Threads.class);
				i.putExtra("uid", showuserid);
				i.putExtra("uname", uname.getText());
				UserShow.this.startActivity(i);
			}
		});
		huitie.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, My_Posts.class);
				i.putExtra("uid", showuserid);
				i.putExtra("uname", uname.getText());
				UserShow.this.startActivity(i);
			}
		});
		// Own profile: head, sex and area become editable, and the comments, messages and orders
		// rows open the user's own lists.
		if (loginuid.equals(showuserid)) {
			usercenter.setText(context.getString(R.string.mygrzl));
			headimg.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					domodhead();
				}
			});
			sexlayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					showmodsex();
				}
			});
			arealayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					showmodarea();
				}
			});

			pltome.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(context, Pltome.class);
					i.putExtra("uid", showuserid);
					i.putExtra("uname", uname.getText());
					UserShow.this.startActivity(i);
				}
			});
			sixin.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(context, MySixin.class);
					i.putExtra("uid", showuserid);
					i.putExtra("uname", uname.getText());
					UserShow.this.startActivity(i);
				}
			});
			dingdan.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(context, MyOrderActivity.class);
					i.putExtra("uid", showuserid);
					i.putExtra("uname", uname.getText());
					UserShow.this.startActivity(i);
				}
			});
		} else {
			// Another user's profile: editing is switched off, the comments and orders rows are
			// hidden, and the message row opens a conversation with that user.
			usercenter.setText(context.getString(R.string.ta_mygrzl));
			// 关闭事件
			headimg.setClickable(false);
			sexlayout.setClickable(false);
			arealayout.setClickable(false);
			pltome.setVisibility(View.GONE);
			pltome.setClickable(false);
			dingdan.setVisibility(View.GONE);
			sixintxt.setText(context.getString(R.string.hewoshuo));
			// 显示效果
			pltometxt.setTextColor(getResources().getColor(
					R.color.usercenter_txtunselected));
			sixintxt.setTextColor(Color.RED);
			zhutietxt.setText("Ta的主贴");
			huitietxt.setText("Ta的回帖");
			// 事件
			sixin.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 先判断有没有登录
					if (loginuid.equals("0")) {
						Intent i = new Intent();
						i.setClass(context, UserLogin.class);
						i.putExtra("layoutshow", "1");
						UserShow.this.startActivity(i);
					} else {
						Intent i = new Intent();
						i.setClass(context, Sixin.class);
						i.putExtra("uid", showuserid);
						i.putExtra("uname", uname.getText());
						UserShow.this.startActivity(i);
					}
				}
			});
		}
	}

	private void showmodsex() {
		sexmodview = this.getLayoutInflater().inflate(
				R.layout.usershow_modsex_window, null);
		// Full width at content height; focusable plus a background drawable and outside touch let
		// a tap outside close the popup.
		sexpopWindow = new PopupWindow(sexmodview, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		sexpopWindow.setFocusable(true);
		sexpopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		sexpopWindow.setBackgroundDrawable(new PaintDrawable());
		sexpopWindow.setOutsideTouchable(true);
		sexpopWindow.showAtLocation(sexmodview, Gravity.BOTTOM, 0, 0);

		male = (Button) sexmodview.findViewById(R.id.male);
		female = (Button) sexmodview.findViewById(R.id.female);
		sexcancel = (Button) sexmodview.findViewById(R.id.sexcancel);

		male.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// An empty area tells update that only the sex changed; male closes the popup at
				// once, female leaves it open until update succeeds and closes it.
				update(loginuid, "男", "");
				sexpopWindow.dismiss();
			}
		});
		female.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				update(loginuid, "女", "");
			}
		});
		sexcancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				sexpopWindow.dismiss();
			}
		});
	}

	private void showmodarea() {
		areamodview = this.getLayoutInflater().inflate(
				R.layout.usershow_modarea_windows, null);
		areapopWindow = new PopupWindow(areamodview, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		areapopWindow.setFocusable(true);
		areapopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		areapopWindow.setBackgroundDrawable(new PaintDrawable());
		areapopWindow.setOutsideTouchable(true);
		areapopWindow.showAtLocation(areamodview, Gravity.BOTTOM, 0, 0);
		arealv = (ListView) areamodview.findViewById(R.id.arealv);
		// SimpleAdapter copies each map's "areaname" value into the R.id.areaname view of every
		// row.
		SimpleAdapter areaadapter = new SimpleAdapter(this, getarea(),
				R.layout.usershow_area_item, new String[] { "areaname" },
				new int[] { R.id.areaname });
		arealv.setAdapter(areaadapter);
		arealv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getarea builds its list in areastr order, so position maps straight to a name;
				// the empty sex marks an area-only change.
				update(loginuid, "", areastr[position]);
			}
		});
		areacancel = (Button) areamodview.findViewById(R.id.areacancel);
		areacancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				areapopWindow.dismiss();
			}
		});
	}

	/**
	 * Exactly one of sexstr and areastr is non-empty, and the success handler uses the empty one
	 * to pick what to refresh. Inside, areastr is the parameter, which shadows the field array.
	 */
	private void update(final String uid, final String sexstr,
			final String areastr) {
		AjaxParams params = new AjaxParams();
		params.put("userid", uid);
		params.put("sex", sexstr);
		params.put("area", areastr);
		// The charset is set to UTF-8 so the Chinese sex and area values post correctly.
		fh.configCharset("UTF-8");
		fh.post(MyConstants.Config.appc
				+ "index.php?m=member&c=index&a=ajnupdateuser&app=1", params,
				new AjaxCallBack<Object>() {
					public void onSuccess(Object t) {
						System.out.println(t.toString());
						try {
							JSONObject datajson = new JSONObject(t.toString());
							// Only "succeed" equal to "1" counts as success. For example,
							// update(uid, "女", "") sets the sex text, switches to the female icon
							// and closes the sex popup, while update(uid, "", name) sets the area
							// text and closes the area popup.
							if (datajson.getString("succeed").equals("1")) {
								Toast.makeText(context, "修改成功",
										Toast.LENGTH_LONG).show();
								if (areastr.equals("")) {
									sex.setText(sexstr);
									if (sexstr.equals("男")) {
										drawable = getResources().getDrawable(
												R.drawable.user_healthmale);
									}
									if (sexstr.equals("女")) {
										drawable = getResources().getDrawable(
												R.drawable.user_healthfemale);
									}
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());
									sex.setCompoundDrawables(drawable, null,
											null, null);
									sexpopWindow.dismiss();
								}
								if (sexstr.equals("")) {
									area.setText(areastr);
									areapopWindow.dismiss();
								}

							} else {
								Toast.makeText(context, "修改失败",
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							// A reply that is not JSON, or lacks "succeed", is shown as a failed
							// change.
							Toast.makeText(context, "修改失败", Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						Toast.makeText(context, context.getString(R.string.loginerr),
								Toast.LENGTH_LONG).show();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	/**
	 * Builds one map per district keyed "areaname", in the same order as areastr, so adapter
	 * positions match array indexes.
	 */
	private List<Map<String, Object>> getarea() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < areastr.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("areaname", areastr[i]);
			list.add(map);
		}
		return list;

	}

	private void domodhead() {
		// Photo dialog with album, camera and cancel buttons; it stays open through the pick and
		// crop steps and is dismissed in onActivityResult after the crop.
		bbsphotodialog = new Bbs_Photo_Dialog(context);
		bbsphotodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bbsphotodialog.setCanceledOnTouchOutside(true);
		bbsphotodialog.show();
		final View dialogView = bbsphotodialog.getCustomView();

		bbsalbum = (Button) dialogView.findViewById(R.id.bbsalbum);
		bbsalbum.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Request code 2 marks a gallery pick, whose result Intent carries the chosen
				// image's Uri.
				startActivityForResult(intent, 2);
			}
		});

		bbscamera = (Button) dialogView.findViewById(R.id.bbscamera);
		bbscamera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 调用系统的拍照功能
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full picture to head_temp.jpg in the album path; request
				// code 1 tells onActivityResult to read that same file.
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(PictureUtil.getAlbumPath()
								+ "head_temp.jpg")));
				startActivityForResult(intent, 1);
			}
		});

		bbsphotocancel = (Button) dialogView.findViewById(R.id.bbscancel);
		bbsphotocancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				bbsphotodialog.dismiss();
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel at any step, camera, gallery or crop, ends the chain without changes.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		// The camera result is handled before the null check because the picture is in the file
		// passed as EXTRA_OUTPUT, not in the returned Intent.
		if (requestCode == 1) {
			File picture = new File(PictureUtil.getAlbumPath() + "head_temp.jpg");
			startPhotoZoom(Uri.fromFile(picture));
		}
		if (data != null) {
			if (requestCode == 2) {
				startPhotoZoom(data.getData());
			}
			if (requestCode == 3) {
				// The crop result carries the 64×64 bitmap in the "data" extra because
				// startPhotoZoom asked for return-data.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					headimg.setImageBitmap(photo);
					// The new head is shown locally at once, then written to a file and uploaded
					// before the photo dialog is dismissed.
					save(photo);
					bbsphotodialog.dismiss();
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void save(Bitmap photo) {
		// Every upload overwrites the same fixed file; an exception while writing is printed and
		// the upload is skipped.
		String headpath = PictureUtil.getAlbumPath() + "small_head_temp.jpg";
		try {
			FileOutputStream fos = new FileOutputStream(new File(headpath));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			uploadtoserver(headpath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadtoserver(String headpath) {
		AjaxParams params = new AjaxParams();
		params.put("userid", loginuid);
		params.put("type", "head");
		try {
			// If the file cannot be opened, the exception is printed and the post is still sent
			// without an uploadfile part.
			params.put("uploadfile", new File(headpath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		fh.post(MyConstants.Config.appc + "uploadimg.php", params,new AjaxCallBack<Object>() {
					public void onSuccess(Object t) {
						try {
							JSONObject datajson = new JSONObject(t.toString());
							// A non-empty imgurl means the upload succeeded. The avatar URL is
							// built from loginuid with a random query string, so loaders treat it
							// as a new address, and a separately generated one is saved as
							// userhead.
							if (!datajson.getString("imgurl").equals("")) {
								fb.display(headimg, MyConstants.Config.appc
										+ "uploadfile/avatar/" + loginuid
										+ ".jpg?" + Util.getRandomString(6));
								Editor edit = preferences.edit();
								edit.putString("userhead",
										MyConstants.Config.appc
												+ "uploadfile/avatar/"
												+ loginuid + ".jpg?"
												+ Util.getRandomString(6));
								edit.commit();
								// Both image caches are cleared so other screens reload the head
								// instead of showing the old one.
								imageLoader.clearDiscCache();
								imageLoader.clearMemoryCache();
								Toast.makeText(UserShow.this, context.getString(R.string.headupdate_succeed),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(UserShow.this, context.getString(R.string.headupdate_failed),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Toast.makeText(UserShow.this, context.getString(R.string.headupdate_failed),
								Toast.LENGTH_LONG).show();
						t.printStackTrace();
						super.onFailure(t, errorNo, strMsg);
					}
				});

	}

	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent();
		// Crop request with a 1:1 aspect and 64×64 output; return-data puts the bitmap in the
		// result extras, and request code 3 routes it back to onActivityResult.
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login state is reread on every resume so that a login made from the message button takes
		// effect on return.
		preferences = this.getSharedPreferences("userinfo",
				android.content.Context.MODE_PRIVATE);
		loginuid = preferences.getString("uid", "0");
		// Badge counts come from the shared counters in MyConstants.Config; a count of zero hides
		// the badge, any other count is shown as text.
		if (MyConstants.Config.mymessage == 0) {
			sixinbadge.hide();
		} else {
			sixinbadge.setText(MyConstants.Config.mymessage + "");
			sixinbadge.show();
		}
		if (MyConstants.Config.mypltome == 0) {
			pltomebadge.hide();
		} else {
			pltomebadge.setText(MyConstants.Config.mypltome + "");
			pltomebadge.show();
		}
		// StatService.onResume is paired with StatService.onPause in onPause so the session timing
		// covers only the visible period.
		StatService.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving the memory of
		// the full-screen guide image.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	private void showguidlayout(int resid) {
		wManager = (WindowManager) this
				.getSystemService(android.content.Context.WINDOW_SERVICE);
		iv = new ImageView(this);

		// Window parameters fill the screen with an RGBA_8888 format, so the overlay can be
		// translucent.
		LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.width = LayoutParams.FILL_PARENT;
		wmParams.height = LayoutParams.FILL_PARENT;
		wmParams.format = PixelFormat.RGBA_8888;
		iv.setLayoutParams(wmParams);
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageBitmap(readBitMap(this, resid));
		// An alpha of 200 out of 255 lets the profile show faintly through the guide.
		iv.setAlpha(200);
		wManager.addView(iv, wmParams);

		iv.setOnTouchListener(new OnTouchListener() {

			// A touch only hides the overlay, it does not remove it; returning false leaves the
			// event unconsumed.
			public boolean onTouch(View v, MotionEvent event) {
				iv.setVisibility(View.GONE);
				return false;
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Views added through WindowManager are not removed with the activity, so the overlay is
		// removed here, but only if showguidlayout ever ran.
		if (wManager != null && iv != null) {
			wManager.removeView(iv);
		}
		super.onDestroy();
	}
}
