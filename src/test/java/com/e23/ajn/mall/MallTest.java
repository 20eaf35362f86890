/*
 * Exercises the mall under Robolectric against the server from PortalTest.server. F_Mall's WebView
 * routes links either to GoodsShowActivity or to Mall_Content_Activity. A goods page hands its
 * details to the order screen, GenerateOrderActivity submits and pays, and MyOrderActivity lists
 * the results. Goods pages are driven by hand: showPage replays the WebViewClient callbacks,
 * fetches the page HTML itself and passes chosen elements to the "local_obj" bridge, since the
 * shadowed WebView only records what it was asked to load. The payment outcome comes from
 * Billing.setPaidForTest, which is reset after each test, and success is seen as a PAYSUCCED
 * broadcast. Order tests each sign in their own uid so their orders are found apart in the store.
 */
package com.e23.ajn.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.fragment.F_Mall;
import com.e23.ajn.out.Mall_Content_Activity;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.utils.ChangeTextsizeDialog;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import billing.Billing;
import server.Images;
import server.PortalServer;

/** The mall: the channel page (F_Mall) -> goods pages (GoodsShowActivity) and other pages -> order and payment -> my orders. */
@RunWith(RobolectricTestRunner.class)
public class MallTest {

	/**
	 * URL of the mall page for goods id 2, used by most goods tests.
	 */
	private static final String GOODS2 = MyConstants.Config.mallbaseurl + "index.php?app=goods&id=2";
	private PortalServer server;
	private Context app;

	@Before
	public void setUp() {
		server = PortalTest.server();
		app = RuntimeEnvironment.getApplication();
		// ImageLoader is a process-wide singleton; the guard initialises it only when no earlier
		// setUp already has.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	@After
	public void tearDown() {
		// The paid flag is static, so resetting it keeps one test's successful payment from
		// reaching the next.
		Billing.setPaidForTest(false);
	}

	/**
	 * The app reads the signed-in user from uid in the userinfo preferences. commit writes before
	 * returning, so the next activity opened sees the value.
	 */
	private void signIn(String uid) {
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", uid).commit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mallChannelOpensGoodsPagesAndOtherPages() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		F_Mall mall = F_Mall.newInstance(MyConstants.Config.mallurl);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mall).commit();
		// Runs the add at once so the fragment's view exists before getView is called.
		host.getSupportFragmentManager().executePendingTransactions();
		WebView web = (WebView) mall.getView().findViewById(R.id.mall_webview);
		assertEquals(MyConstants.Config.mallurl, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning true means the WebView does not navigate itself; a goods link instead starts
		// GoodsShowActivity with the link as the url extra.
		assertTrue(client.shouldOverrideUrlLoading(web, GOODS2));
		Intent goods = shadowOf(host).getNextStartedActivity();
		assertEquals(GoodsShowActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals(GOODS2, goods.getStringExtra("url"));

		String notice = MyConstants.Config.mallbaseurl + "index.php?app=page&id=1";
		// A non-goods mall link such as a notice page also returns true and opens
		// Mall_Content_Activity, which loads the same URL in its own WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, notice));
		Intent other = shadowOf(host).getNextStartedActivity();
		assertEquals(Mall_Content_Activity.class.getName(), other.getComponent().getClassName());
		Mall_Content_Activity page = Robolectric.buildActivity(Mall_Content_Activity.class, other).setup().get();
		assertEquals(notice, shadowOf((WebView) page.findViewById(R.id.web_content)).getLastLoadedUrl());
	}

	/** Opens the goods page (as F_Mall does) and shows it. */
	private GoodsShowActivity openGoods(String url) throws Exception {
		GoodsShowActivity a = Robolectric.buildActivity(GoodsShowActivity.class,
				new Intent(app, GoodsShowActivity.class).putExtra("url", url)).setup().get();
		// The activity loads its url extra straight into the WebView when created.
		assertEquals(url, shadowOf((WebView) a.findViewById(R.id.goods_show_webview)).getLastLoadedUrl());
		showPage(a, url);
		return a;
	}

	/** The page at url loads, then its JavaScript hands #aijinan and #goodsinfo to the "local_obj" bridge. */
	private static void showPage(GoodsShowActivity a, String url) throws Exception {
		WebView web = (WebView) a.findViewById(R.id.goods_show_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Replays the load callbacks in the order a real WebView fires them, started before
		// finished.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		Document page;
		// The HTML comes from the test server directly, so the bridge receives exactly what the
		// page holds.
		try (InputStream in = new URL(url).openStream()) {
			page = Jsoup.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The bridge object the activity registered under the JavaScript name local_obj.
		Object bridge = shadowOf(web).getJavascriptInterface("local_obj");
		// Each pair is a bridge method and the element id whose inner HTML it receives.
		// setAccessible allows the call even when the bridge class is not public. A page without
		// the element makes html() throw NullPointerException here.
		for (String[] call : new String[][] { { "showSource", "aijinan" }, { "getgoodsinfo", "goodsinfo" } }) {
			Method m = bridge.getClass().getMethod(call[0], String.class);
			m.setAccessible(true);
			m.invoke(bridge, page.getElementById(call[1]).html());
		}
	}

	@Test
	public void goodsPageBuysWithTheInfoFromItsPage() throws Exception {
		signIn("21");
		GoodsShowActivity goods = openGoods(GOODS2);
		View buy = goods.findViewById(R.id.confirm_buy);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		Intent order = shadowOf(goods).getNextStartedActivity();
		assertEquals(GenerateOrderActivity.class.getName(), order.getComponent().getClassName());
		// Title, price and goodsid reach the order screen from goods 2's #goodsinfo content as
		// passed through the bridge.
		assertEquals("平阴玫瑰花茶", order.getStringExtra("title"));
		assertEquals("58.00", order.getStringExtra("price"));
		assertEquals("2", order.getStringExtra("goodsid"));
	}

	@Test
	public void buyingSignedOutAsksToSignIn() throws Exception {
		// uid "0" is treated as signed out, so buying opens UserLogin with layoutshow 1 instead of
		// an order.
		signIn("0");
		GoodsShowActivity goods = openGoods(GOODS2);
		goods.findViewById(R.id.confirm_buy).performClick();
		Intent login = shadowOf(goods).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("layoutshow"));
	}

	@Test
	public void sharedPictureIsThatOfTheGoodsShown() throws Exception {
		byte[] picture = Images.jpg(31, 17, 0x2E7D32);
		// A small JPEG is stored as goods 3's picture so the shared file can be compared byte for
		// byte.
		server.store.putFile("goods_3.jpg", picture);
		GoodsShowActivity goods = openGoods(GOODS2);
		// a link on the page leads to another goods page of the mall
		showPage(goods, MyConstants.Config.mallbaseurl + "index.php?app=goods&id=3");
		// The share now has to use goods 3's picture, not the one of goods 2 shown first.
		goods.findViewById(R.id.webshares).performClick();
		final Dialog sheet = ShadowDialog.getLatestDialog();
		((Fx_Dialog) sheet).getCustomView().findViewById(R.id.weixinlayout).performClick();
		PortalTest.await(() -> !sheet.isShowing());
		File[] files = new File(PictureUtil.getAlbumPath()).listFiles();
		assertEquals(1, files.length);
		// One file with exactly goods 3's bytes shows that the goods page shown last decided the
		// picture.
		assertArrayEquals(picture, Files.readAllBytes(files[0].toPath()));
	}

	@Test
	public void shareTappedAgainWhileThePictureDownloadsWaitsForIt() throws Exception {
		GoodsShowActivity goods = openGoods(GOODS2);
		goods.findViewById(R.id.webshares).performClick();
		final Dialog sheet = ShadowDialog.getLatestDialog();
		View weixin = ((Fx_Dialog) sheet).getCustomView().findViewById(R.id.weixinlayout);
		weixin.performClick();
		// Two taps while the first download is still running; the second must not send before the
		// picture is there.
		weixin.performClick();
		// nothing is sent before the picture is there
		assertTrue(sheet.isShowing());
		PortalTest.await(() -> !sheet.isShowing());
	}

	@Test
	public void goodsPageLetsGoOfItsPaymentReceiverWhenDestroyed() {
		Intent pay = new Intent("PAYSUCCED");
		ActivityController<GoodsShowActivity> c = Robolectric.buildActivity(GoodsShowActivity.class,
				new Intent(app, GoodsShowActivity.class).putExtra("url", GOODS2)).setup();
		// kept while the page is in the background, where it is when the payment succeeds
		c.pause().stop();
		// The receiver stays registered after pause and stop, because a payment can succeed while
		// the page is in the background.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(pay));
		c.destroy();
		// After destroy, the application must hold no receiver for PAYSUCCED.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(pay));
	}

	@Test
	public void mallPageTextSizeIsChosenAndKept() {
		String notice = MyConstants.Config.mallbaseurl + "index.php?app=page&id=2";
		Intent i = new Intent(app, Mall_Content_Activity.class).putExtra("url", notice);
		Mall_Content_Activity page = Robolectric.buildActivity(Mall_Content_Activity.class, i).setup().get();
		page.findViewById(R.id.textsizeset).performClick();
		View sizes = ((ChangeTextsizeDialog) ShadowDialog.getLatestDialog()).getCustomView();
		sizes.findViewById(R.id.Large).performClick();
		sizes.findViewById(R.id.tsconfirm).performClick();
		WebView web = (WebView) page.findViewById(R.id.web_content);
		// Choosing Large and confirming sets the WebView to TextSize.LARGEST and stores "Large"
		// under textsize in the appset preferences.
		assertEquals(WebSettings.TextSize.LARGEST, web.getSettings().getTextSize());
		assertEquals("Large", app.getSharedPreferences("appset", Context.MODE_PRIVATE).getString("textsize", ""));
		// A new page reads the stored choice when created, so the size carries over.
		Mall_Content_Activity next = Robolectric.buildActivity(Mall_Content_Activity.class, i).setup().get();
		assertEquals(WebSettings.TextSize.LARGEST,
				((WebView) next.findViewById(R.id.web_content)).getSettings().getTextSize());
	}

	@Test
	public void mallPageSecondShareWhileTheFirstPictureIsStillComingGetsItsOwn() {
		String notice = MyConstants.Config.mallbaseurl + "index.php?app=page&id=1";
		Mall_Content_Activity page = Robolectric.buildActivity(Mall_Content_Activity.class,
				new Intent(app, Mall_Content_Activity.class).putExtra("url", notice)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web_content);
		// Replays the finished page load so the share has a loaded page to work from.
		shadowOf(web).getWebViewClient().onPageFinished(web, notice);
		page.findViewById(R.id.share).performClick();
		final Dialog sheet = ShadowDialog.getLatestDialog();
		View v = ((Fx_Dialog) sheet).getCustomView();
		// Sina is tapped and then WeChat while the first picture is still downloading. Each share
		// gets its own download, so the album ends with two files.
		v.findViewById(R.id.sinaweibolayout).performClick();
		v.findViewById(R.id.weixinlayout).performClick();
		PortalTest.await(() -> !sheet.isShowing() && new File(PictureUtil.getAlbumPath()).list().length == 2);
	}

	@Test
	public void mallPageWechatThumbnailOfAPictureAlready100By100OutlivesThePicture() {
		byte[] jpg = Images.jpg(100, 100, 0x2E7D32);
		Bitmap picture = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		// zoomImage is called on an activity that was never set up. For a picture already at the
		// 100 by 100 target, the thumbnail must stay usable after the caller recycles the source
		// bitmap.
		Bitmap thumb = Robolectric.buildActivity(Mall_Content_Activity.class).get().zoomImage(picture, 100, 100);
		picture.recycle();
		assertFalse(thumb.isRecycled());
	}

	/**
	 * The extras give price 1.00, but after submitting the screen shows the server's price, 39.90
	 * for goods 1.
	 */
	private GenerateOrderActivity order(String goodsid) {
		Intent i = new Intent(app, GenerateOrderActivity.class).putExtra("title", "章丘大葱礼盒")
				.putExtra("goodsid", goodsid).putExtra("price", "1.00");
		return Robolectric.buildActivity(GenerateOrderActivity.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Scans every broadcast sent during the test for the PAYSUCCED action.
	 */
	private boolean paySent() {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("PAYSUCCED".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** The rows MyOrderActivity shows for uid: status, order number. */
	private List<String[]> myOrders(String uid) {
		final MyOrderActivity a = Robolectric.buildActivity(MyOrderActivity.class,
				new Intent(app, MyOrderActivity.class).putExtra("uid", uid)).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.hd_xlv);
		// The refreshing view being gone marks the list load as finished.
		PortalTest.await(() -> a.findViewById(R.id.refreshing).getVisibility() == View.GONE);
		List<String[]> rows = new ArrayList<String[]>();
		ListAdapter ad = lv.getAdapter();
		// Starts after the header views and stops before the footer views, so only order rows are
		// read. A null adapter gives an empty list. Each row yields status, order number and
		// title.
		for (int i = lv.getHeaderViewsCount(); ad != null && i < ad.getCount() - lv.getFooterViewsCount(); i++) {
			View row = ad.getView(i, null, lv);
			rows.add(new String[] { ((TextView) row.findViewById(R.id.item_order_isgoods_state)).getText().toString(),
					((TextView) row.findViewById(R.id.item_order_dingdanhao)).getText().toString(),
					((TextView) row.findViewById(R.id.item_hd_title)).getText().toString() });
		}
		return rows;
	}

	@Test
	public void unpaidOrderStaysAwaitingPayment() {
		signIn("31");
		final GenerateOrderActivity a = order("1");
		a.findViewById(R.id.order_submit).performClick();
		// Submitted without payment, the status starts with 未完成支付. The screen stays open with
		// submit enabled, and no PAYSUCCED is sent.
		PortalTest.await(() -> text(a, R.id.order_status).startsWith("未完成支付"));
		assertEquals("￥39.90", text(a, R.id.order_goods_price));
		assertTrue(a.findViewById(R.id.order_submit).isEnabled());
		assertFalse(a.isFinishing());
		assertFalse(paySent());

		List<Map<String, Object>> orders = server.store.where("mall_order", "buyer_id", "31");
		assertEquals(1, orders.size());
		// The stored order has status 11, and the list row for it reads 商品状态：待付款.
		assertEquals("11", orders.get(0).get("status"));
		List<String[]> rows = myOrders("31");
		assertEquals(1, rows.size());
		assertEquals("商品状态：待付款", rows.get(0)[0]);
		// The order number line is the store's order_sn behind a fixed label.
		assertEquals("订 单 号：" + orders.get(0).get("order_sn"), rows.get(0)[1]);
		assertEquals("章丘大葱礼盒", rows.get(0)[2]);
	}

	@Test
	public void paidOrderClosesTheGoodsPageAndListsPaid() throws Exception {
		signIn("32");
		// The goods page is opened first so its PAYSUCCED receiver is registered when the payment
		// succeeds.
		GoodsShowActivity goods = openGoods(GOODS2);
		Billing.setPaidForTest(true);
		final GenerateOrderActivity a = order("2");
		a.findViewById(R.id.order_submit).performClick();
		PortalTest.await(() -> a.isFinishing());
		// Lets the main looper deliver the broadcast, after which the goods page is finishing as
		// well.
		idle();
		assertTrue(paySent());
		assertTrue(goods.isFinishing());
		List<String[]> rows = myOrders("32");
		assertEquals(1, rows.size());
		assertEquals("商品状态：已付款等待发货", rows.get(0)[0]);
	}

	@Test
	public void paymentLeftUnpaidCanBeRetriedOnTheSameOrder() {
		signIn("33");
		final GenerateOrderActivity a = order("3");
		a.findViewById(R.id.order_submit).performClick();
		PortalTest.await(() -> text(a, R.id.order_status).startsWith("未完成支付"));
		// After an unpaid submit, the button turns into 去支付 for a retry.
		assertEquals("去支付", text(a, R.id.order_submit));
		Billing.setPaidForTest(true);
		a.findViewById(R.id.order_submit).performClick();
		PortalTest.await(() -> a.isFinishing());
		assertTrue(paySent());
		List<Map<String, Object>> orders = server.store.where("mall_order", "buyer_id", "33");
		// The retry pays the existing order instead of creating one: buyer 33 still has one order,
		// now with status 20.
		assertEquals(1, orders.size());
		assertEquals("20", orders.get(0).get("status"));
	}

	@Test
	public void unknownGoodsIsRefusedAndCanBeSentAgain() {
		signIn("34");
		final GenerateOrderActivity a = order("999");
		a.findViewById(R.id.order_submit).performClick();
		// Goods 999 is unknown to the server. The refusal text appears, submit stays enabled, and
		// no order is stored.
		PortalTest.await(() -> text(a, R.id.order_status).equals("商品不存在"));
		assertTrue(a.findViewById(R.id.order_submit).isEnabled());
		assertTrue(server.store.where("mall_order", "buyer_id", "34").isEmpty());
	}

	@Test
	public void orderStatusTexts() {
		List<String[]> rows = myOrders("8");
		// The server data gives uid 8 three orders. The first row's status has no known label and
		// shows 未知.
		assertEquals(3, rows.size());
		// newest first
		assertEquals("商品状态：未知", rows.get(0)[0]);
		assertEquals("商品状态：已付款等待发货", rows.get(1)[0]);
		assertEquals("商品状态：已发货", rows.get(2)[0]);
	}
}
