/*
 * Builds small .pkpass zip archives in a temporary folder and checks how PKPass loads them. The
 * tests cover JSON, signature and base64 images from initWithData, the refusal of an entry that
 * would land outside the extraction folder, initWithCurPath on a folder that is already extracted,
 * and a Parcel round trip. writePass is public so that PKPassLibraryTest can build the same pass.
 */
package com.qualevio.service.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class PKPassTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a .pkpass with a trailing comma in manifest.json, an icon and two logos. */
	public static File writePass(File file, String... extraEntries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The comma before the closing brace makes this the kind of broken JSON that
			// SafeJSONReader repairs, and the test below still expects "pass.json" to map to
			// "0a1b".
			put(zip, "manifest.json", "{\"pass.json\":\"0a1b\",\n}".getBytes(StandardCharsets.UTF_8));
			put(zip, "pass.json", ("{\"description\":\"Test pass\",\"passTypeIdentifier\":\"pass.com.example\","
					+ "\"serialNumber\":\"0001\"}").getBytes(StandardCharsets.UTF_8));
			put(zip, "signature", "sig".getBytes(StandardCharsets.UTF_8));
			put(zip, "icon.png", png(29));
			// The logo is 10 px wide and logo@2x is 20 px, so the expected width of 20 shows that
			// the @2x file is chosen when both exist.
			put(zip, "logo.png", png(10));
			put(zip, "logo@2x.png", png(20));
			for (String name : extraEntries) {
				// Extra entries hold the single byte "x", so an image name such as strip.png holds
				// no decodable image.
				put(zip, name, "x".getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * The getters return images as base64, and decoding them back to a bitmap lets tests compare
	 * sizes, such as 29 for the icon.
	 */
	private static int width(String base64) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length).getWidth();
	}

	/** Loads a pass whose strip.png is no image; as on a device, it decodes to null. */
	private PKPass load(File dir) throws Exception {
		// With invalid data disallowed, Robolectric's BitmapFactory returns null for bytes that
		// are no image instead of a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		PKPass pass = new PKPass();
		pass.initWithData(writePass(tmp.newFile("test.pkpass"), "strip.png").getPath(), dir.getPath());
		return pass;
	}

	private static PKPass parcelCopy(PKPass pass) {
		Parcel parcel = Parcel.obtain();
		pass.writeToParcel(parcel, 0);
		// Rewinds so that the reader starts at the first written byte rather than at the end.
		parcel.setDataPosition(0);
		PKPass copy = PKPass.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void initWithDataReadsJsonSignatureAndImages() throws Exception {
		PKPass pass = load(new File(tmp.getRoot(), "out"));
		assertEquals("0a1b", pass.getManifestJson().getString("pass.json"));
		assertEquals("0001", pass.getPassJson().getString("serialNumber"));
		assertEquals("sig", pass.getSignature());
		assertEquals(29, width(pass.getIcon()));
		assertEquals(20, width(pass.getLogo()));
		assertNull(pass.getBackground());
		// The archive has no background entry and its strip.png holds no image, so both come back
		// null.
		assertNull(pass.getStrip());
	}

	@Test
	public void initWithDataRefusesEntryOutsideTempDir() throws Exception {
		PKPass pass = new PKPass();
		// "out" is a prefix of "outx": only the project's own check tells this sibling apart.
		File archive = writePass(tmp.newFile("evil.pkpass"), "../outx");
		// Resolved against "out", the entry "../outx" lands in the sibling folder outx. The test
		// expects the whole pass to stay unloaded and nothing to be written there.
		pass.initWithData(archive.getPath(), new File(tmp.getRoot(), "out").getPath());
		assertNull(pass.getManifestJson());
		assertNull(pass.getPassJson());
		assertNull(pass.getIcon());
		assertFalse(new File(tmp.getRoot(), "outx").exists());
		// The unloaded pass must still write to a Parcel, and its null JSON fields must read back
		// as null.
		PKPass copy = parcelCopy(pass);
		assertNull(copy.getPassJson());
		assertNull(copy.getManifestJson());
	}

	@Test
	public void initWithCurPathNeedsSignature() throws Exception {
		File dir = new File(tmp.getRoot(), "out");
		load(dir);
		assertTrue(new PKPass().initWithCurPath(dir.getPath() + "/"));
		assertTrue(new File(dir, "signature").delete());
		PKPass pass = new PKPass();
		// Without the signature file initWithCurPath returns false, yet the manifest and pass.json
		// are still set on the pass.
		assertFalse(pass.initWithCurPath(dir.getPath()));
		assertNotNull(pass.getManifestJson());
		assertEquals("0001", pass.getPassJson().getString("serialNumber"));
	}

	@Test
	public void parcelRoundTripKeepsEveryField() throws Exception {
		PKPass pass = load(new File(tmp.getRoot(), "out"));
		PKPass copy = parcelCopy(pass);
		assertEquals(pass.getBackground(), copy.getBackground());
		assertEquals(pass.getFooter(), copy.getFooter());
		assertEquals(pass.getIcon(), copy.getIcon());
		assertEquals(pass.getLogo(), copy.getLogo());
		assertEquals(pass.getStrip(), copy.getStrip());
		assertEquals(pass.getThumbnail(), copy.getThumbnail());
		assertEquals(pass.getSignature(), copy.getSignature());
		// JSON is compared through toString because JSONObject has no value equality; the strip
		// comparison above matches two nulls.
		assertEquals(pass.getPassJson().toString(), copy.getPassJson().toString());
		assertEquals(pass.getManifestJson().toString(), copy.getManifestJson().toString());
	}
}
