/*
 * Tests PersistantObjectManager's encryption and class passwords directly: with a null or empty
 * password encrypt returns the very same array, otherwise data decrypts only with the same
 * password, and a locked class refuses a wrong password both at once and after its password table
 * is cleared.
 */
package privonor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class PersistantObjectManagerTest {
	/**
	 * A stored object with a fixed record that ignores what it reads, enough for counting stored
	 * objects.
	 */
	public static class Secret implements PersistantObject {
		public byte[] writeObject() {
			return "8192".getBytes();
		}

		public void readObject(byte[] data) {
		}
	}

	@Test
	public void onlyAPasswordEncrypts() {
		byte[] data = "Credit card PIN".getBytes();
		assertSame(data, PersistantObjectManager.encrypt(data, null));
		assertSame(data, PersistantObjectManager.encrypt(data, ""));
		byte[] encrypted = PersistantObjectManager.encrypt(data, "secret2");
		assertFalse(new String(encrypted).equals("Credit card PIN"));
		assertEquals("Credit card PIN", new String(PersistantObjectManager.decrypt(encrypted, "secret2")));
		assertFalse(new String(PersistantObjectManager.decrypt(encrypted, "secret3")).equals("Credit card PIN"));
	}

	@Test
	public void aLockedClassRefusesAWrongPasswordAndStoresNothing() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "InfoStore"});
		PersistantObjectManager.alterClassPassword(Secret.class, "secret");
		PersistantObjectManager.addObject(new Secret());
		assertFalse(PersistantObjectManager.enterClassPassword(Secret.class, "wrong"));

		PersistantObjectManager.passwordHashtable.clear(); // as at the next start
		assertNull(PersistantObjectManager.getAllObjectsByClass(Secret.class));
		// Added while the class is locked, this object is not stored: after the right password
		// only the first one is listed.
		PersistantObjectManager.addObject(new Secret());
		assertFalse(PersistantObjectManager.enterClassPassword(Secret.class, "wrong"));
		assertTrue(PersistantObjectManager.enterClassPassword(Secret.class, "secret"));
		assertEquals(1, PersistantObjectManager.getAllObjectsByClass(Secret.class).size());
	}
}
