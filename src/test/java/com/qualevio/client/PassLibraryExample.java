package com.qualevio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.qualevio.service.PassStoreService;
import com.qualevio.service.aidl.PKPass;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Loads the pass given as -Dpkpass=FILE and walks it through PKPassLibrary against the stand-in
 * passbook service: mvn -q test -Dtest=PassLibraryExample -Dpkpass=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PassLibraryExample {
	/** The host's part: registers the stand-in service for the action and hands its binder to bindService. */
	static void hostPassStoreService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, PassStoreService.class);
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.addServiceIfNotPresent(name);
		packageManager.addIntentFilterForService(name, new IntentFilter("start.com.xiong.service.pkpassService"));
		PassStoreService service = Robolectric.setupService(PassStoreService.class);
		// Passing null to onBind works because the stub returns its one binder whatever intent it
		// gets, and bindService then hands that binder back.
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
	}

	@Test
	public void run() throws Exception {
		hostPassStoreService();
		File dir = Files.createTempDirectory("pkpass").toFile();
		PKPass pass = new PKPass();
		pass.initWithData(System.getProperty("pkpass"), dir.getPath());
		JSONObject json = pass.getPassJson();
		if (json == null) {
			System.out.println("No pass could be read from " + System.getProperty("pkpass"));
			return;
		}
		System.out.println("description: " + json.optString("description"));
		System.out.println("serialNumber: " + json.optString("serialNumber"));
		String[] names = {"background", "footer", "icon", "logo", "strip", "thumbnail"};
		String[] images = {pass.getBackground(), pass.getFooter(), pass.getIcon(), pass.getLogo(),
				pass.getStrip(), pass.getThumbnail()};
		for (int i = 0; i < names.length; i++) {
			System.out.println(names[i] + ": " + (images[i] != null ? "yes" : "no"));
		}
		// A fresh PKPass reads the folder that initWithData extracted into, so the printed result
		// shows whether that folder loads on its own, signature included.
		System.out.println("initWithCurPath: " + new PKPass().initWithCurPath(dir.getPath()));

		PKPassLibrary library = new PKPassLibrary(RuntimeEnvironment.getApplication());
		System.out.println("IsPassLibraryAvailable: " + library.IsPassLibraryAvailable());
		// IsPassLibraryAvailable was printed before this idle. The store calls below need the
		// connection that this idle delivers.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("containPass: " + library.containPass(pass));
		System.out.println("addPkpass: " + library.addPkpass(pass));
		System.out.println("containPass: " + library.containPass(pass));
		PKPass fetched = library.getPassWithTypeIdent(json.optString("passTypeIdentifier"),
				json.optString("serialNumber"));
		System.out.println("getPassWithTypeIdent: " + fetched.getPassJson().optString("serialNumber"));
		System.out.println("removePass: " + library.removePass(pass));
		System.out.println("containPass: " + library.containPass(pass));
		library.unbindPassService();
	}
}
