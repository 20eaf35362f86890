/*
 * Shows the current buyer's orders in a pull-to-refresh XListView. onCreate builds the image
 * options and an adapter over zhutiealllist, reads the buyer id from the intent, binds the views
 * and then fetches the orders. JsonUtil_Mall parses each GET response. A non-empty result replaces
 * zhutiealllist in place, and the adapter is then reattached. onLoad closes the spinner and the
 * list header after either outcome, and a pull-to-refresh repeats the same request.
 */
package com.e23.ajn.mall;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class MyOrderActivity extends BaseActivity implements XListView.IXListViewListener{

	/* 标题栏*/
	private ImageView backbutton;

	private XListView PostListView;

	/* 声明ImageLoader对象 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/* DisplayImageOptions是用于设置图片显示的类 */
	private DisplayImageOptions options;
	/**
	 * One FinalHttp client, reused by every refresh.
	 */
	private FinalHttp fh = new FinalHttp();

	private RelativeLayout refreshing;
	/**
	 * Only the first initdata call shows the full-screen refreshing panel; later refreshes rely on
	 * the list's own pull header.
	 */
	private boolean firstload = true;

	private ItemAdapterWt zhutieadapter;
	private List<OrderBean> zhutielist = new ArrayList<OrderBean>();
	/**
	 * This list is shared with the adapter by reference. It is cleared and refilled but never
	 * reassigned, so the adapter keeps seeing the current rows.
	 */
	private List<OrderBean> zhutiealllist = new ArrayList<OrderBean>();
	private Context context;
	/**
	 * Scratch row that getView overwrites for each position it binds.
	 */
	private OrderBean hlm = new OrderBean();

	/**
	 * Buyer id from the "uid" extra. It is concatenated into the query as-is, so a missing extra
	 * yields the text null.
	 */
	private String showuid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_myorder);
		context = MyOrderActivity.this;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.pic_app_default)
		.showImageForEmptyUri(R.drawable.pic_app_default)
		.showImageOnFail(R.drawable.pic_app_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
		zhutieadapter = new ItemAdapterWt(MyOrderActivity.this,
				zhutiealllist);
		showuid = this.getIntent().getStringExtra("uid");
		findviewbyid();
		// findviewbyid must run first, because initdata shows refreshing and its callbacks use
		// PostListView.
		initdata();
	}

	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.new_detail_backe_btn);
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});

		refreshing = (RelativeLayout) findViewById(R.id.refreshing);
		PostListView = (XListView) findViewById(R.id.hd_xlv);
		PostListView.setXListViewListener(MyOrderActivity.this);
		PostListView.setDividerHeight(0);
		PostListView.setPullRefreshEnable(true);
		// The request has no paging parameter, so load-more stays off and onLoadMore does nothing.
		PostListView.setPullLoadEnable(false);
	}
	private void initdata() {
		if (firstload) {
			refreshing.setVisibility(View.VISIBLE);
			firstload = false;
		}
		// For showuid 42, the mall base URL is followed by index.php?app=ijinan_order&buyer_id=42.
		String zhutieurl = MyConstants.Config.mallbaseurl + "index.php?app=ijinan_order&buyer_id=" + showuid;
		fh.get(zhutieurl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				zhutiepulltolv(t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Stops the panel and the pull header here too, so they do not stay up after a
				// failed request.
				onLoad();
				Toast.makeText(context,context.getString(R.string.load_dialog_fail),
						Toast.LENGTH_LONG).show();
			}

		});
	}
	private void zhutiepulltolv(final String str) {
		zhutielist = JsonUtil_Mall.parseJsonOrderList(str);

		// An empty or unparseable response leaves the previous rows in zhutiealllist untouched and
		// changes only the footer text.
		if (zhutielist.size() > 0) {
			zhutiealllist.clear();
			zhutiealllist.addAll(zhutielist);
			PostListView.setAdapter(zhutieadapter);
			zhutieadapter.notifyDataSetChanged();
			PostListView.setFooterText(context.getString(R.string.listview_footer_hint_load_01));
			onLoad();
		} else {
			onLoad();
			PostListView.setFooterText("暂无订单");
		}
	}
	/**
	 * Ends every loading indicator at once: the panel, the pull header and the load-more footer.
	 */
	private void onLoad() {
		refreshing.setVisibility(View.GONE);
		PostListView.stopRefresh();
		PostListView.stopLoadMore();
		PostListView.setRefreshTime("");
	}
	private class ItemAdapterWt extends BaseAdapter {

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context context = null;
		private List<OrderBean> alllist = new ArrayList<OrderBean>();
		public ItemAdapterWt(Context context,
				List<OrderBean> hdlist) {
			this.context = context;
			this.alllist = hdlist;
		}
		public int getCount() {

			return alllist.size();
		}

		/**
		 * Returns the position, not the OrderBean; getView reads rows straight from zhutiealllist
		 * instead.
		 */
		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderWt viewHolder = null;
			// Reads the activity's list, which is the same object as alllist.
			hlm = zhutiealllist.get(position);

			// Inflates and caches the child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.mall_list_item, parent, false);
				viewHolder = new ViewHolderWt();

				viewHolder.newsimg = (ImageView) convertView
						.findViewById(R.id.item_hd_img);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.item_hd_title);
				viewHolder.goodsstatus = (TextView) convertView
						.findViewById(R.id.item_order_isgoods_state);
				viewHolder.dingdanhao = (TextView) convertView
						.findViewById(R.id.item_order_dingdanhao);
				viewHolder.buytime = (TextView) convertView
						.findViewById(R.id.item_order_buytime);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderWt) convertView.getTag();
			}
			imageLoader.displayImage(hlm.getGoods_image(),
					viewHolder.newsimg, options,
					animateFirstListener);
			viewHolder.title.setText(hlm.getGoods_name());
			String goods_status ="";
			
			// Maps the server's status code to a label: "11" is awaiting payment, "20" is paid and
			// awaiting shipment, "30" is shipped, and anything else is unknown.
			if(hlm.getStatus().equals("11")){
				goods_status="待付款";
			}else if(hlm.getStatus().equals("20")){
				goods_status = "已付款等待发货";
			}else if(hlm.getStatus().equals("30")){
				goods_status ="已发货";
			}else{
				goods_status ="未知";
				}
			viewHolder.goodsstatus.setText("商品状态："+goods_status);
			viewHolder.dingdanhao.setText("订 单 号："+hlm.getOrder_sn());
			viewHolder.buytime.setText("购买时间："+hlm.getAdd_time());
			return convertView;
		}

		private class ViewHolderWt {
			public ImageView newsimg;
			public TextView title;
			public TextView goodsstatus;
			public TextView dingdanhao;
			public TextView buytime;
		}
	}
	@Override
	public void onRefresh() {
		initdata();
	}
	@Override
	public void onLoadMore() {
	
}
	/**
	 * Fades an image in over 500 ms the first time its URI loads. The static synchronized list
	 * remembers shown URIs for the whole process, so a row scrolled back into view appears without
	 * animation.
	 */
	private static class AnimateFirstDisplayListener extends
		SimpleImageLoadingListener {

	static final List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		// A failed load delivers no bitmap, so there is nothing to animate and the URI is not
		// recorded.
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
	}
}
