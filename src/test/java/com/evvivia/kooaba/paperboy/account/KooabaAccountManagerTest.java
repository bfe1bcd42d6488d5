package com.evvivia.kooaba.paperboy.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KooabaAccountManagerTest {

	@Test
	public void parseReadsOnlyTheExactTextTrue() throws Exception {
		KooabaAccountManager manager = new KooabaAccountManager();
		assertTrue(manager.parse("<account><store-to-library>true</store-to-library></account>").isStoreToLibrary());
		assertFalse(manager.parse("<account><store-to-library>TRUE</store-to-library></account>").isStoreToLibrary());
		assertFalse(manager.parse("<account><other>true</other></account>").isStoreToLibrary());
	}
}
