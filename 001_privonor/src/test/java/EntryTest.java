/*
 * Checks Entry's byte layout, a label-length byte and a value-length byte followed by both texts,
 * and that a label longer than a signed byte can count reads back whole.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EntryTest
{
  @Test
  public void bytesAreTheTwoLengthsThenLabelThenValue() throws Exception
  {
    Entry entry = new Entry();
    entry.setLabelAndValue("pin", "8192");
    assertArrayEquals(new byte[] {3, 4, 'p', 'i', 'n', '8', '1', '9', '2'}, entry.writeObject());
  }

  @Test
  public void lengthsOver127ReadBackAsUnsigned() throws Exception
  {
    StringBuffer label = new StringBuffer();
    // Six-character steps stop at 204 characters.
    while (label.length() < 200)
    {
      label.append("Label ");
    }
    Entry entry = new Entry();
    entry.setLabelAndValue(label.toString(), "Name:JohnDoe");
    Entry read = new Entry();
    read.readObject(entry.writeObject());
    assertEquals(label.toString(), read.getLabel());
    assertEquals("Name:JohnDoe", read.getValue());
  }
}
