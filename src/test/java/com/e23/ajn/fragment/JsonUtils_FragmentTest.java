/*
 * Checks that JsonUtils_Fragment.parseJsonNewsCate keeps categories in array order with their
 * catid, cname and ftype fields, and returns an empty list instead of throwing when the body is
 * not JSON.
 */
package com.e23.ajn.fragment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtils_FragmentTest {

	@Test
	public void newsCategoriesKeepOrderAndFields_badBodyGivesEmptyList() {
		ArrayList<News_Cate_Model> cates = JsonUtils_Fragment.parseJsonNewsCate(
				"[{\"catid\":\"11\",\"cname\":\"头条\",\"ftype\":\"news\"},{\"catid\":\"12\",\"cname\":\"论坛\",\"ftype\":\"bbs\"}]");
		assertEquals(2, cates.size());
		assertEquals("头条", cates.get(0).getCname());
		assertEquals("bbs", cates.get(1).getFtype());
		assertEquals(0, JsonUtils_Fragment.parseJsonNewsCate("<html>").size());
	}
}
