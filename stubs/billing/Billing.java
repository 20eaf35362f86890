// Billing: a stand-in for a payment service, for running and testing the app here. No payment service
// can be had: every payment answers unpaid. Only a test's own call to setPaidForTest(true) makes the
// payments that follow answer paid (with a trade number).
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Billing {

	/** The payment's answer, on the main thread: paid, and the payment's trade number (null when unpaid). */
	public interface PayCallback {
		void onResult(boolean paid, String tradeNo);
	}

	private static volatile boolean paid = false;

	private Billing() {
	}

	/** For tests only: whether the payments that follow answer paid. */
	public static void setPaidForTest(boolean p) {
		paid = p;
	}

	/** Pays amount for order orderSn (subject = what is bought); answers later on the main thread. */
	public static void pay(Activity activity, final String orderSn, String amount, String subject, final PayCallback cb) {
		final boolean p = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.onResult(p, p ? "PAY" + orderSn : null);
			}
		});
	}
}
