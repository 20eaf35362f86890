/*
 * Drives one order through two server calls around a payment. The button first calls createorder,
 * which posts buyer and goods, stores the returned order_sn and price and calls pay. Billing.pay
 * reports back through its callback: paid goes to paid, which posts the trade number and then
 * calls done on any answer; unpaid re-enables the button. ordersn is the state that switches the
 * button from creating to paying, so a second tap never creates a second order.
 */
package com.e23.ajn.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

import billing.Billing;

/**
 * Confirms the order of one goods (extras "title", "goodsid", "price") for the signed-in user (prefs
 * "userinfo" "uid"): creates it on the mall server, then hands it to payment. Paid: the server is told
 * and "PAYSUCCED" is broadcast (GoodsShowActivity closes, MainActivity opens the profile). Unpaid: the
 * order stays awaiting payment (待付款 in MyOrderActivity) and the button pays it again.
 */
public class GenerateOrderActivity extends Activity {
	private FinalHttp fh = new FinalHttp();
	private String uid, title, goodsid, price;
	/**
	 * Null until the create call succeeds; after that every tap goes to pay with this same order
	 * number.
	 */
	private String ordersn;
	private TextView pricetxt, statustxt;
	private Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generate_order);
		// "0" when no uid is stored; it is sent as buyer_id as it stands.
		uid = getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "0");
		title = getIntent().getStringExtra("title");
		goodsid = getIntent().getStringExtra("goodsid");
		price = getIntent().getStringExtra("price");
		((ImageView) findViewById(R.id.order_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.order_goods_title)).setText(title);
		pricetxt = (TextView) findViewById(R.id.order_goods_price);
		pricetxt.setText("￥" + price);
		statustxt = (TextView) findViewById(R.id.order_status);
		submit = (Button) findViewById(R.id.order_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ordersn == null) {
					createorder();
				} else {
					pay();
				}
			}
		});
	}

	private void createorder() {
		if (TextUtils.isEmpty(goodsid)) {
			Toast.makeText(this, getString(R.string.szbmall_order_nogoods), Toast.LENGTH_LONG).show();
			return;
		}
		// Disabled while the create request is in flight, so repeated taps cannot post the order
		// twice.
		submit.setEnabled(false);
		statustxt.setText(getString(R.string.szbmall_order_submitting));
		AjaxParams params = new AjaxParams();
		params.put("buyer_id", uid);
		params.put("goods_id", goodsid);
		fh.post(MyConstants.Config.mallbaseurl + "index.php?app=ijinan_order&act=create", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONObject o = new JSONObject(t.toString());
					// Only result "1" counts as created; any other answer shows the server's msg
					// and leaves ordersn null, so the next tap tries to create again.
					if (o.optString("result").equals("1")) {
						ordersn = o.getString("order_sn");
						// the server's price is the one paid
						price = o.optString("order_amount", price);
						pricetxt.setText("￥" + price);
						statustxt.setText(getString(R.string.szbmall_order_created, ordersn));
						pay();
						return;
					}
					statustxt.setText(o.optString("msg"));
				} catch (Exception e) {
					statustxt.setText(getString(R.string.szbmall_order_fail));
				}
				// Reached only when creation failed; on success the button stays disabled for pay.
				submit.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				statustxt.setText(getString(R.string.szbmall_order_fail));
				submit.setEnabled(true);
			}
		});
	}

	private void pay() {
		// The button stays disabled until the payment callback answers.
		submit.setEnabled(false);
		Billing.pay(this, ordersn, price, title, new Billing.PayCallback() {
			@Override
			public void onResult(boolean paid, String tradeNo) {
				if (paid) {
					paid(tradeNo);
				} else {
					statustxt.setText(getString(R.string.szbmall_order_unpaid));
					// From now on the button is relabelled as a pay button; ordersn is set, so it
					// calls pay again.
					submit.setText(getString(R.string.szbmall_order_pay));
					submit.setEnabled(true);
				}
			}
		});
	}

	/** Tells the mall server the order is paid, then the app (whatever the server answers: the money is paid). */
	private void paid(String tradeNo) {
		AjaxParams params = new AjaxParams();
		params.put("buyer_id", uid);
		params.put("order_sn", ordersn);
		params.put("trade_no", tradeNo);
		// The request carries buyer_id, order_sn and the payment's trade_no, and done runs on
		// success and failure alike.
		fh.post(MyConstants.Config.mallbaseurl + "index.php?app=ijinan_order&act=paid", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				done();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				done();
			}
		});
	}

	private void done() {
		Toast.makeText(this, getString(R.string.szbmall_order_paid), Toast.LENGTH_LONG).show();
		// Other screens listen for the "PAYSUCCED" action; finish then closes this screen.
		sendBroadcast(new Intent("PAYSUCCED"));
		finish();
	}
}
