/*
 * Shows one post and its comments, or a plain web page when no post can be identified. onCreate
 * resolves id and catid from the extras or from the url, copies the list-row extras into post, and
 * stops after loading the url when there is still no id. Otherwise showpost paints what the extras
 * hold. getpost and getpl then fetch the full post and the first page of comments at the same
 * time, and getpost repaints with the server's copy. Votes and comments are sent to the server,
 * counts are raised locally on success, and a new comment reloads the comment list.
 */
package com.e23.ajn.hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.utils.Util;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One 互动 post: title, poster, time, content, picture, video, ding/cai votes and its comments,
 * with a box to add a comment. Started with id and catid (Hd_List adds the list row's fields, shown
 * until the post arrives), or with url, title and thumb: a url holding catid and id opens that post,
 * any other url is shown as a web page.
 */
public class Hd_Content_Activity extends Activity {
	private Context context;
	/**
	 * One client, set to gbk once in onCreate, serves every request in the activity.
	 */
	private FinalHttp fh = new FinalHttp();
	private SharedPreferences preferences;
	private String id, catid, cname, url;
	/**
	 * Starts from the intent extras so the page has content before the server answers. getpost
	 * later replaces the whole object.
	 */
	private Hd_List_Model post = new Hd_List_Model();
	/**
	 * Guards dingcai. It is never reset, so only one successful vote is allowed until the activity
	 * is created again.
	 */
	private boolean voted = false;

	private RelativeLayout refreshing;
	private TextView backbtn, titletxt, author, inputtime, video, ding, cai, plsum, plsend, plempty;
	private TextView content;
	private ImageView userface, contentimg;
	private WebView webview;
	private LinearLayout pllayout;
	private EditText plinput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_content);
		context = this;
		fh.configCharset("gbk");
		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		catid = intent.getStringExtra("catid");
		cname = intent.getStringExtra("cname");
		url = intent.getStringExtra("url");
		// The url is parsed only when no id extra was given, so an id extra always wins.
		if (id == null && url != null) {
			// a post's own address: ...a=show&catid=<catid>&id=<id>
			Matcher mc = Pattern.compile("[?&]catid=(\\d+)").matcher(url);
			Matcher mi = Pattern.compile("[?&]id=(\\d+)").matcher(url);
			// Both numbers must be found. If either is missing, id stays null and the url is shown
			// as a web page.
			if (mc.find() && mi.find()) {
				catid = mc.group(1);
				id = mi.group(1);
			}
		}
		post.id = id;
		post.catid = catid;
		post.title = intent.getStringExtra("title");
		post.posterid = intent.getStringExtra("posterid");
		post.postername = intent.getStringExtra("postername");
		post.plsum = intent.getStringExtra("plsum");
		post.ding = intent.getStringExtra("ding");
		post.cai = intent.getStringExtra("cai");
		post.videourl = intent.getStringExtra("videourl");
		post.inputtime = intent.getStringExtra("inputtime");
		post.thumb = intent.getStringExtra("thumb");
		findviewbyid();
		// Without an id there is nothing to fetch, so the post view is hidden and no request is
		// made.
		if (id == null) {
			// not a post of this server's lists: show the page itself
			refreshing.setVisibility(View.GONE);
			findViewById(R.id.hdc_post).setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			webview.getSettings().setJavaScriptEnabled(true);
			// With a plain WebViewClient set, links tapped in the page load inside this WebView.
			webview.setWebViewClient(new WebViewClient());
			webview.loadUrl(url);
			return;
		}
		// showpost runs first so the extras appear at once. The two requests that follow run in
		// parallel and may finish in either order.
		showpost();
		getpost();
		getpl();
	}

	private void findviewbyid() {
		backbtn = (TextView) findViewById(R.id.hdc_back);
		// A missing or empty category name falls back to the default back text.
		backbtn.setText(cname == null || cname.equals("") ? getString(R.string.hd_back) : cname);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		refreshing = (RelativeLayout) findViewById(R.id.hdc_refreshing);
		titletxt = (TextView) findViewById(R.id.hdc_title);
		userface = (ImageView) findViewById(R.id.hdc_userface);
		author = (TextView) findViewById(R.id.hdc_author);
		inputtime = (TextView) findViewById(R.id.hdc_time);
		content = (TextView) findViewById(R.id.hdc_content);
		contentimg = (ImageView) findViewById(R.id.hdc_img);
		video = (TextView) findViewById(R.id.hdc_video);
		webview = (WebView) findViewById(R.id.hdc_web);
		ding = (TextView) findViewById(R.id.hdc_ding);
		cai = (TextView) findViewById(R.id.hdc_cai);
		plsum = (TextView) findViewById(R.id.hdc_plsum);
		pllayout = (LinearLayout) findViewById(R.id.hdc_pllayout);
		plempty = (TextView) findViewById(R.id.hdc_plempty);
		plinput = (EditText) findViewById(R.id.hdc_plinput);
		plsend = (TextView) findViewById(R.id.hdc_plsend);
		ding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dingcai("ding");
			}
		});
		cai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dingcai("cai");
			}
		});
		plsend.setOnClickListener(sendlistener);
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// This button is visible only when showpost found a non-empty video address.
				i.setDataAndType(Uri.parse(post.getVideourl()), "video/*");
				startActivity(i);
			}
		});
	}

	/** Shows what is known of the post; fields not known yet stay as they are. */
	private void showpost() {
		// Each field is drawn only when known. A field missing from both the extras and the
		// server's reply leaves the view as it was, for example the layout's own text.
		if (post.getTitle() != null) {
			titletxt.setText(post.getTitle());
		}
		if (post.getPosterid() != null) {
			// The random rod value makes each request a different address, so no earlier cached
			// copy of the face matches.
			ImageLoader.getInstance().displayImage(MyConstants.Config.appc + "userheadshow.php?rod=" + Util.getRandomString(6) + "&userid=" + post.getPosterid(), userface);
		}
		if (post.getPostername() != null) {
			author.setText(post.getPostername());
		}
		if (post.getInputtime() != null) {
			inputtime.setText(post.getInputtime());
		}
		if (post.getContent() != null) {
			// Content is passed through filterquto, then filterEm, and the resulting HTML is
			// rendered with imageGetter.
			content.setText(Html.fromHtml(Util.filterEm(Util.filterquto(post.getContent())), imageGetter, null));
		}
		if (post.getThumb() != null && !post.getThumb().equals("")) {
			contentimg.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(post.getThumb(), contentimg);
		} else {
			contentimg.setVisibility(View.GONE);
		}
		video.setVisibility(post.getVideourl() != null && !post.getVideourl().equals("") ? View.VISIBLE : View.GONE);
		// Missing counts show "0". dingcai later parses this text and adds one to it.
		ding.setText(post.getDing() == null ? "0" : post.getDing());
		cai.setText(post.getCai() == null ? "0" : post.getCai());
		plsum.setText(getString(R.string.hd_plsum, post.getPlsum() == null ? "0" : post.getPlsum()));
	}

	private void getpost() {
		String posturl = MyConstants.Config.appc + "index.php?m=content&c=hd&a=show&catid=" + catid + "&id=" + id;
		fh.get(posturl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The loading layer hides on success and on failure alike.
				refreshing.setVisibility(View.GONE);
				Hd_List_Model m = null;
				try {
					// A reply that Gson cannot parse leaves m null and falls to the toast below.
					m = new Gson().fromJson(t.toString(), Hd_List_Model.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A reply without an id counts as no post. The view built from the extras stays,
				// and a toast reports it.
				if (m != null && m.getId() != null) {
					// The whole object is replaced, so fields the server leaves out become null,
					// and showpost then leaves their views unchanged.
					post = m;
					showpost();
				} else {
					Toast.makeText(context, getString(R.string.hd_nopost), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				refreshing.setVisibility(View.GONE);
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void getpl() {
		// Only page 1 of the comments is ever requested.
		String plurl = MyConstants.Config.appc + "index.php?m=content&c=hd&a=pllist&catid=" + catid + "&id=" + id + "&page=1";
		fh.get(plurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				showpl(JsonUtils_Hd.parseJsonHdPl(t.toString()));
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void showpl(List<Hd_Pl_Model> pllist) {
		// Old rows are cleared first, so the reload after a new comment replaces the list instead
		// of adding to it.
		pllayout.removeAllViews();
		plempty.setVisibility(pllist.size() == 0 ? View.VISIBLE : View.GONE);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < pllist.size(); i++) {
			Hd_Pl_Model pl = pllist.get(i);
			// The row is inflated against pllayout for its layout parameters but not attached,
			// because addView attaches it below.
			View row = inflater.inflate(R.layout.hd_pl_item, pllayout, false);
			((TextView) row.findViewById(R.id.hdpl_username)).setText(pl.getUsername());
			((TextView) row.findViewById(R.id.hdpl_time)).setText(pl.getCreat_at());
			((TextView) row.findViewById(R.id.hdpl_content)).setText(Html.fromHtml(Util.filterEm(Util.filterquto(pl.getContent())), imageGetter, null));
			pllayout.addView(row);
		}
	}

	/** One vote (ding or cai) per visit; the count goes up when the server takes it. */
	private void dingcai(final String action) {
		if (voted) {
			Toast.makeText(context, getString(R.string.hd_voted), Toast.LENGTH_SHORT).show();
			return;
		}
		// The vote request carries only id and the action, not catid.
		String dcurl = MyConstants.Config.appc + "index.php?m=content&c=appcontent&a=dingcai&id=" + id + "&action=" + action;
		fh.get(dcurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					if (new JSONObject(t.toString()).getString("succeed").equals("1")) {
						// voted is set only on success, so a failed or rejected vote can be tried
						// again.
						voted = true;
						TextView tv = action.equals("ding") ? ding : cai;
						// The count is raised from the text on screen, not fetched again: "12"
						// becomes "13".
						tv.setText((Integer.parseInt(tv.getText().toString()) + 1) + "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	private View.OnClickListener sendlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The login is checked on every send, so after logging in through UserLogin the user
			// can come back and send without reopening this screen.
			String uid = preferences.getString("uid", "0");
			if (uid.equals("0") || uid.equals("")) {
				Intent i = new Intent();
				i.setClass(context, UserLogin.class);
				i.putExtra("layoutshow", "1");
				startActivity(i);
				return;
			}
			String text = plinput.getText().toString().trim();
			if (text.equals("")) {
				Toast.makeText(context, getString(R.string.hd_pl_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			AjaxParams params = new AjaxParams();
			params.put("catid", catid);
			params.put("id", id);
			params.put("userid", uid);
			params.put("username", preferences.getString("username", ""));
			params.put("content", text);
			// The button stays disabled while the request runs, so one tap sends one comment. Both
			// callbacks enable it again.
			plsend.setEnabled(false);
			fh.post(MyConstants.Config.appc + "index.php?m=content&c=hd&a=addpl", params, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					plsend.setEnabled(true);
					try {
						JSONObject json = new JSONObject(t.toString());
						if (json.getString("succeed").equals("1")) {
							plinput.setText("");
							// The comment count is taken from the server's reply rather than
							// counted locally.
							post.plsum = json.getString("plsum");
							plsum.setText(getString(R.string.hd_plsum, post.getPlsum()));
							Toast.makeText(context, getString(R.string.hd_pl_ok), Toast.LENGTH_SHORT).show();
							// The comment list is fetched again so the new comment appears among
							// the others.
							getpl();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(context, getString(R.string.hd_pl_fail), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					plsend.setEnabled(true);
					Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	/** Smileys come out of Util.filterEm as <img src="drawable id">, as in Hd_List. */
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// The source is a drawable resource id written as decimal text. Its bounds are set to
			// the drawable's own size so it shows inline at that size.
			Drawable d = getResources().getDrawable(Integer.parseInt(source));
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};
}
