package privonor;

/**
 * What PersistantObjectManager stores: one record per object, in the bytes the object writes.
 */
public interface PersistantObject {
	/**
	 * Returns the bytes stored as this object's record; readObject gets them back.
	 */
	public byte[] writeObject();

	public void readObject(byte[] data);
}
