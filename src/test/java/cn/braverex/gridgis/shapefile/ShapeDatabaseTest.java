/*
 * Checks that ShapeDatabase.en encrypts a file in place under a password and de restores it. has
 * tells whether a file is protected, and check tests a password against it. The first test runs a
 * plain file through every step. It covers the first password, a second en that must be ignored,
 * and a wrong password that must not decrypt. The second test shows that both calls leave a
 * missing path missing.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.braverex.gridgis.controls.App;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class)
public class ShapeDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPasswordProtectsTheFileInPlace() throws Exception {
		File file = folder.newFile("map.dat");
		// The bytes open with the well-known SQLite header text. The phrase after it is what the
		// test later searches for to see whether the content is still readable.
		byte[] plain = "SQLite format 3\0 and the map's tables".getBytes("UTF-8");
		Files.write(file.toPath(), plain);
		String path = file.getPath();
		assertFalse(ShapeDatabase.has(path));
		// nothing to open: any password does
		assertTrue(ShapeDatabase.check("any", path));

		ShapeDatabase.en("secret", path);
		assertTrue(ShapeDatabase.has(path));
		byte[] encrypted = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps every byte to exactly one character, so any encrypted bytes decode
		// without loss and contains searches the raw bytes for the phrase.
		assertFalse(new String(encrypted, "ISO-8859-1").contains("map's tables"));
		assertTrue(ShapeDatabase.check("secret", path));
		// Passwords are compared case-sensitively: "Secret" is refused where "secret" is accepted.
		assertFalse(ShapeDatabase.check("Secret", path));
		// protected already: a second en changes nothing
		ShapeDatabase.en("other", path);
		// Comparing against the bytes read right after the first en proves the second call, with
		// another password, rewrote nothing.
		assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));

		// a wrong password leaves the file protected
		ShapeDatabase.de("Secret", path);
		assertTrue(ShapeDatabase.has(path));
		ShapeDatabase.de("secret", path);
		// Decrypting with the right password gives back exactly the bytes written at the start,
		// not just readable content.
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aMissingFileIsNotProtectedAndStaysMissing() {
		String path = folder.getRoot() + "/none.dat";
		assertFalse(ShapeDatabase.has(path));
		ShapeDatabase.en("secret", path);
		ShapeDatabase.de("secret", path);
		// Neither en nor de may create the file when the path does not exist.
		assertFalse(new File(path).exists());
	}
}
