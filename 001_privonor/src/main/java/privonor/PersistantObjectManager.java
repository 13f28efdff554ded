/*
 * Stores PersistantObject instances in one MIDP record store per class, named by the class name,
 * with record 1 holding a hash of the class password and later records holding each object's
 * serialized bytes XORed with a key. The key is the class password followed by the record ID, so
 * every record uses a different key. Passwords accepted by enterClassPassword are cached per
 * class, and the add, read and re-key methods all check that cache before touching the store.
 * objectHashtable maps each object's hashCode to its record ID, so objectChanged and removeObject
 * only affect objects that addObject or getAllObjectsByClass has registered.
 */
package privonor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PersistantObjectManager {
	protected static Hashtable objectHashtable = new Hashtable();
	protected static Hashtable passwordHashtable = new Hashtable();
	
	/**
	 * XORs each byte with the hex text of password.hashCode(), repeating that text cyclically. For
	 * example, a hashCode of 255 gives "ff", so data[3] is XORed with passwordData[1]. Applying it
	 * twice restores the input, which is why decrypt simply calls it.
	 */
	protected static byte[] encrypt(byte[] data, String password) {
		if (password == null || password.equals(""))
			return data;
		byte[] passwordData = Integer.toHexString(password.hashCode()).getBytes();
		byte[] encrypted = new byte[data.length];
		for (int i=0; i<data.length; i++) {
			encrypted[i] = (byte) (data[i] ^ passwordData[i % passwordData.length]);
		}
		return encrypted;
	}
		
	protected static byte[] decrypt(byte[] data, String password) {
		return encrypt(data, password);
	}
	
	/**
	 * XORs, for each character, the low byte modulo 8 times the character's index. For example,
	 * "ab" gives 0 for 'a' at index 0 and 2 for 'b' at index 1, which yields "2". Both null and ""
	 * give "0".
	 */
	protected static byte[] getHash(String password) {
		int hash = 0;
		if (password != null) {
			for (int i=0; i<password.length(); ++i) {
				hash ^= ((((byte) password.charAt(i)) % 8) * i);
			}
		}
		return Integer.toHexString(hash).getBytes();
	}
	
	protected static boolean compareByteArrays(byte[] a, byte[] b) {
		if (a.length != b.length)
			return false;
		int i = 0;
		while (i<a.length && a[i] == b[i])
			++i;
		return (i == a.length);
	}
	
	/**
	 * Returns null both when no password is cached and when "" is cached, which marks a class that
	 * has no password.
	 */
	protected static String getEnteredClassPassword(Class c) {
		String p = ((String) passwordHashtable.get(c));
		if ("".equals(p))
			return null;
		return p;
	}

	/**
	 * @param c
	 * @param password
	 * @return true - if the password is correct
	 */
	public static boolean enterClassPassword(Class c, String password) throws Exception {		
		// A cached password is compared directly, with null treated as "".
		String entered = ((String) passwordHashtable.get(c));
		if (entered != null) {
			if (password == null) password = "";
			return entered.equals(password);
		} else {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(c.getName(), false);
			} catch (RecordStoreNotFoundException rsnfe) {
				// If the class has no store yet, any password is accepted and nothing is cached.
				return true;
			}
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			
			// Record 1 always holds the hash written by addObject or alterClassPassword.
			if (compareByteArrays(data, getHash(password))) {
				if (password == null) password = "";
				passwordHashtable.put(c, password);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static void objectChanged(PersistantObject po) throws Exception {
		Integer recordIDInt = (Integer) objectHashtable.get(new Integer(po.hashCode()));
		
		if (recordIDInt != null) {
			// A null password is concatenated as the text "null". getAllObjectsByClass builds its
			// key the same way, so the keys match.
			byte[] data = encrypt(po.writeObject(), getEnteredClassPassword(po.getClass()) + recordIDInt.toString());
			RecordStore rs = RecordStore.openRecordStore(po.getClass().getName(), false);
			rs.setRecord(recordIDInt.intValue(), data, 0, data.length);
			rs.closeRecordStore();
		}
	}
	
	public static void addObject(PersistantObject po) throws Exception {
		if (!objectHashtable.containsKey(new Integer(po.hashCode()))) {
			Class c = po.getClass();
			if (enterClassPassword(c, getEnteredClassPassword(c))) {
				RecordStore rs = RecordStore.openRecordStore(c.getName(), true);
				// The hash is added first in a new store so that it gets record ID 1.
				if (rs.getNumRecords() == 0) {
					byte[] hash = getHash(getEnteredClassPassword(c));
					rs.addRecord(hash, 0, hash.length);
				}
				
				// getNextRecordID is the ID that the following addRecord assigns, so the key
				// matches the one used later on read.
				byte[] data = encrypt(po.writeObject(), getEnteredClassPassword(c) + String.valueOf(rs.getNextRecordID()));
				
				addToObjectHashtable(po, rs.addRecord(data, 0, data.length));
				rs.closeRecordStore();
			}
		}
	}
	
	public static void removeObject(PersistantObject po) throws Exception {
		Integer objectHashcodeInt = new Integer(po.hashCode());
		
		Integer indx = (Integer) objectHashtable.get(objectHashcodeInt);
		if (indx != null) {
			RecordStore rs = RecordStore.openRecordStore(po.getClass().getName(), false);
			rs.deleteRecord(indx.intValue());
			
			objectHashtable.remove(objectHashcodeInt);
			rs.closeRecordStore();
		}
	}
	
	protected static void addToObjectHashtable(PersistantObject po, int recordID) {
		objectHashtable.put(new Integer(po.hashCode()), new Integer(recordID));
	}
	
	public static Vector getAllObjectsByClass(Class c) throws Exception {
		String classPassword = getEnteredClassPassword(c);
		if (enterClassPassword(c, classPassword)) {			
			if (Class.forName("privonor.PersistantObject").isAssignableFrom(c)) {
				Vector objects = new Vector();
				RecordStore rs;
				try {
					rs = RecordStore.openRecordStore(c.getName(), false);
				} catch (RecordStoreNotFoundException rsnfe) {
					return objects;
				}
				
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				// Collecting the IDs first and then resetting relies on nextRecord returning
				// records in the same order as nextRecordId.
				int[] recordIndexes = new int[re.numRecords()];
				for (int i=0; i<recordIndexes.length; ++i) {
					recordIndexes[i] = re.nextRecordId();
				}
				re.reset(); // first recordIndex = 1
				
				for (int i=0; i<recordIndexes.length; ++i) {	
					int recordIndex = recordIndexes[i];
					// Record 1 is the password hash, not an object. Its bytes are still consumed
					// to keep the enumeration aligned.
					if (recordIndex != 1) {					
						// The class needs a public no-argument constructor.
						PersistantObject po = (PersistantObject) c.newInstance();
						po.readObject(decrypt(re.nextRecord(), classPassword + String.valueOf(recordIndex)));
		
						addToObjectHashtable(po, recordIndex);
						objects.addElement(po);
					} else {
						re.nextRecord();
					}
				}
				
				re.destroy();
				rs.closeRecordStore();
				return objects;
				
			}
		}
		return null;
	}

	/**
	 * null password = unencrypted
	 * @param c
	 * @param password
	 * @throws Exception
	 */
	public static void alterClassPassword(Class c, String password) throws Exception {
		String oldPassword = getEnteredClassPassword(c);
		if (enterClassPassword(c, oldPassword)) {			
			if (Class.forName("privonor.PersistantObject").isAssignableFrom(c)) {
				// "" is normalized to null, so an empty password and no password are stored the
				// same way.
				if ("".equals(password))
					password = null;
				
				byte[] hash = getHash(password);
				RecordStore rs = RecordStore.openRecordStore(c.getName(), true);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(hash, 0, hash.length);
				} else {
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					int[] recordIndexes = new int[re.numRecords()];
					for (int i=0; i<recordIndexes.length; ++i) {
						recordIndexes[i] = re.nextRecordId();
					}
					re.reset(); // first recordIndex = 1
									
					for (int i=0; i<recordIndexes.length; ++i) {
						if (recordIndexes[i] != 1) {
							String recordIndexStr = String.valueOf(recordIndexes[i]);
							
							// Each record is decrypted with its old key and then encrypted with
							// the new key. Both keys keep the record ID suffix.
							byte[] b = encrypt(decrypt(re.nextRecord(), oldPassword + recordIndexStr), password + recordIndexStr);
							rs.setRecord(recordIndexes[i], b, 0, b.length);
						} else {
							re.nextRecord();
							rs.setRecord(1, hash, 0, hash.length);
						}
					}

					re.destroy();
				}
				if (password != null) {
					passwordHashtable.put(c, password);
				} else {
					passwordHashtable.remove(c);
				}
				rs.closeRecordStore();
			}
		}
	}
}
