package com.e23.ajn.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;

/** The text filters the comment and post lists (hd/Hd_List, pc/Pltome) run before Html.fromHtml. */
@RunWith(RobolectricTestRunner.class)
public class UtilTextTest {

	/** The lists' ImageGetter: the img source is a decimal drawable id. */
	private static final Html.ImageGetter GETTER = new Html.ImageGetter() {
		// Parses the img source as a resource id. Html.fromHtml sizes the image span by the
		// drawable's bounds, so they are set to its intrinsic size.
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = RuntimeEnvironment.getApplication().getResources()
					.getDrawable(Integer.parseInt(source));
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	@Test
	public void smileyCodesBecomeTheSmileysOfThePickerCell() {
		// picker cell i of bbs/GridAdapter shows its mThumbIds[i]; code i must show the same drawable
		int[] picker = { 2130837712, 2130837713, 2130837724, 2130837733, 2130837734, 2130837735,
				2130837736, 2130837737, 2130837738, 2130837739, 2130837714, 2130837715, 2130837716,
				2130837717, 2130837718, 2130837719, 2130837720, 2130837721, 2130837722, 2130837723,
				2130837725, 2130837726, 2130837727, 2130837728, 2130837729, 2130837730, 2130837731,
				2130837732 };
		// For every picker cell i, the code from smileyCode(i) must filter to an img of exactly
		// picker[i].
		for (int i = 0; i < picker.length; i++) {
			assertEquals("<img src=\"" + picker[i] + "\">", Util.filterEm(Util.smileyCode(i)));
		}
		// An unknown code such as [em_99] stays as plain text, while [em_2] becomes the img of
		// picker[2].
		assertEquals("好[em_99]看<img src=\"2130837724\">", Util.filterEm("好[em_99]看[em_2]"));

		// Html.fromHtml replaces the img with one object character carrying an ImageSpan. Its span
		// starts right after "顶", so the image stays where the code was.
		Spanned shown = Html.fromHtml(Util.filterEm("顶[em_3]一下"), GETTER, null);
		ImageSpan[] imgs = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, imgs.length);
		assertEquals("2130837733", imgs[0].getSource());
		assertEquals("顶", shown.subSequence(0, shown.getSpanStart(imgs[0])).toString());
	}

	@Test
	public void entitiesAndEscapedUnicodeTurnIntoTheTextShown() {
		// &mdash; becomes "-" and &nbsp; is dropped entirely, so "&mdash;&nbsp;" ends the result
		// as a single "-".
		assertEquals("<b>A&B</b> \"说\"-", Util.filterquto("&lt;b&gt;A&amp;B&lt;/b&gt; &quot;说&quot;&mdash;&nbsp;"));
		assertEquals("张三回复：", Util.unicodeToUtf8("张三\\u56de\\u590d\uff1a"));
		assertEquals("no escapes \\x", Util.unicodeToUtf8("no escapes \\x"));

		// pc/Pltome's chain for a comment line
		String line = "<font color=\"#69A0C7\">李四</font>\\u56de\\u590d\uff1a&quot;好&quot;[em_0]";
		Spanned shown = Html.fromHtml(Util.filterEm(Util.filterquto(Util.unicodeToUtf8(line))), GETTER, null);
		assertEquals("李四回复：\"好\"\uFFFC", shown.toString());
	}
}
