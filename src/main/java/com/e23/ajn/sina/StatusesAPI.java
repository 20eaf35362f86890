/*
 * Wraps the Weibo statuses endpoint: upload puts the form fields into WeiboParameters and hands
 * them to the inherited requestAsync, whose listener receives the reply.
 */
package com.e23.ajn.sina;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/** 微博接口 statuses：发一条带图微博。 */
public class StatusesAPI extends AbsOpenAPI {

	private static final String API_SERVER = "https://api.weibo.com/2/statuses";

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 发文字 status 和图片 pic（multipart POST statuses/upload）；lat、lon 为空时不带位置。
	 * 成功时回调的文字以 {"created_at" 开头。
	 */
	public void upload(String status, Bitmap pic, String lat, String lon, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.put("status", status);
		// A null picture is simply left out of the form.
		if (pic != null) {
			params.put("pic", pic);
		}
		if (!TextUtils.isEmpty(lat)) {
			params.put("lat", lat);
		}
		if (!TextUtils.isEmpty(lon)) {
			// The server's longitude field is named long, so the lon argument is sent under that
			// key.
			params.put("long", lon);
		}
		requestAsync(API_SERVER + "/upload.json", params, "POST", listener);
	}
}
