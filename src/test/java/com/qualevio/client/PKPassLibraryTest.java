/*
 * Checks PKPassLibrary against the in-memory PassStoreService that
 * PassLibraryExample.hostPassStoreService registers under Robolectric. One test adds, finds,
 * fetches and removes a pass, and expects calls to throw RemoteException until the main looper has
 * delivered the service connection. The other expects IsPassLibraryAvailable itself to throw when
 * no service is hosted.
 */
package com.qualevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteException;

import com.qualevio.service.aidl.PKPass;
import com.qualevio.service.aidl.PKPassTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PKPassLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addFetchAndRemoveThroughService() throws Exception {
		PassLibraryExample.hostPassStoreService();
		PKPass pass = new PKPass();
		// writePass gives pass.json the type "pass.com.example", the serial "0001" and the
		// signature "sig", which are the values fetched below.
		pass.initWithData(PKPassTest.writePass(tmp.newFile("test.pkpass")).getPath(), tmp.newFolder().getPath());
		PKPassLibrary library = new PKPassLibrary(RuntimeEnvironment.getApplication());
		assertTrue(library.IsPassLibraryAvailable());
		// Not connected until the main looper runs onServiceConnected.
		assertThrows(RemoteException.class, () -> library.addPkpass(pass));
		// Running the queued main-looper work delivers the binder, so later calls reach the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(library.addPkpass(pass));
		assertTrue(library.containPass(pass));
		assertEquals("sig", library.getPassWithTypeIdent("pass.com.example", "0001").getSignature());
		assertTrue(library.removePass(pass));
		assertFalse(library.containPass(pass));
		library.unbindPassService();
	}

	@Test
	public void unavailableWhenNoServiceAnswers() {
		PKPassLibrary library = new PKPassLibrary(RuntimeEnvironment.getApplication());
		// Robolectric gives each test a fresh application, so nothing hosted in the other test
		// answers here.
		assertThrows(RemoteException.class, library::IsPassLibraryAvailable);
	}
}
