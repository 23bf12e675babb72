package com.obmevio.unity;

import static org.junit.Assert.*;

import com.obmevio.android.TestSupport;
import com.obmevio.android.WGSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void initReadsSettings() throws Exception {
		TestSupport.startGame();
		assertTrue(WGSDK.get().isEnable(3));
	}
}
