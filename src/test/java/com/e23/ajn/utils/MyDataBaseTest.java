/*
 * Checks MyDataBase as a keyed cache of a result text and a lastupdate text. query returns a
 * cursor for one key, addMethod inserts a row and modMethod rewrites the row of a key. The row
 * helper reads the first match, or gives null when the key has no row.
 */
package com.e23.ajn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

/** The list screens' cache: a row per key, read back by key, rewritten by key. */
@RunWith(RobolectricTestRunner.class)
public class MyDataBaseTest {

	/**
	 * Gives {result, lastupdate} of the key's first row, or null when the cursor has no row.
	 */
	private static String[] row(MyDataBase db, String key) {
		Cursor cr = db.query(key);
		if (!cr.moveToFirst()) {
			return null;
		}
		return new String[] { cr.getString(cr.getColumnIndex("result")),
				cr.getString(cr.getColumnIndex("lastupdate")) };
	}

	@Test
	public void keepsAndUpdatesEachKeysResult() {
		MyDataBase db = new MyDataBase(RuntimeEnvironment.getApplication());
		// what the screens do on first open: no row yet, so an empty one is added
		assertFalse(db.query("11543").moveToFirst());
		db.addMethod("11543", "", "");
		db.addMethod("11527b", "[{\"a\":1}]", "100");
		assertEquals("", row(db, "11543")[0]);

		// The new result holds an apostrophe and escaped double quotes, to check that the text is
		// stored and read back unchanged.
		db.modMethod("11543", "[{\"id\":\"7\",\"title\":\"它's \\\"新\\\"\"}]", "1700000000");
		String[] r = row(db, "11543");
		assertEquals("[{\"id\":\"7\",\"title\":\"它's \\\"新\\\"\"}]", r[0]);
		assertEquals("1700000000", r[1]);
		// other keys untouched, and a fresh helper sees the same store
		assertEquals("[{\"a\":1}]", row(new MyDataBase(RuntimeEnvironment.getApplication()), "11527b")[0]);
		// a URL key (Bbs_Juhe_Index) with quotes and & is matched exactly, not as SQL
		String url = "http://cms.example/index.php?m=content&a=lists&x='1' OR '1'='1";
		db.addMethod(url, "u", "5");
		assertEquals("u", row(db, url)[0]);
		// A key that is only a prefix of the stored URL finds no row, so keys are matched whole.
		assertTrue(row(db, "http://cms.example/index.php?m=content&a=lists") == null);
	}
}
