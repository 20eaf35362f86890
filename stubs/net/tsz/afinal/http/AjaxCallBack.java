// Stand-in: a small working replacement of the afinal library's AjaxCallBack (net.tsz.afinal), for running
// the app here. FinalHttp calls every method below on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	private boolean progress = true;
	private int rate = 1000;

	/** Whether onLoading is called, and at most how often (ms). */
	public AjaxCallBack<T> progress(boolean progress, int rate) {
		this.progress = progress;
		this.rate = rate;
		return this;
	}

	public boolean isProgress() {
		return progress;
	}

	public int getRate() {
		return rate;
	}

	/** Before the request goes out. */
	public void onStart() {
	}

	/** Bytes moved so far (current) of count (-1 when unknown). */
	public void onLoading(long count, long current) {
	}

	/** The body as a String in the configured charset, or the File for a download. */
	public void onSuccess(T t) {
	}

	/** errorNo: the HTTP status for a status of 300 or more, else 0; strMsg: what went wrong. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
