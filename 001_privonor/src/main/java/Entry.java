/*
 * Holds one label and value pair of text and turns it into a byte array and back for
 * PersistantObjectManager. Each setter reports the change to that manager after updating the
 * fields. writeObject and readObject share the layout given in the header comment.
 */
import privonor.PersistantObject;
import privonor.PersistantObjectManager;

/*
 * Serialized layout:
 *   byte 0 : label length
 *   byte 1 : value length
 *   then the label bytes, followed by the value bytes
 */
public class Entry implements PersistantObject
{
  protected String label="";
  protected String value="";
  
  public byte[] writeObject()
  {
    // Example: label "pin" and value "1234" give 9 bytes, {3, 4, 'p', 'i', 'n', '1', '2', '3',
    // '4'}.
    byte[] returnBytes = new byte[2 + label.length() + value.length()];
    
    returnBytes[0] = (byte)label.length();
    System.arraycopy(label.getBytes(), 0, returnBytes, 2, label.length());
    returnBytes[1] = (byte)value.length();
    System.arraycopy(value.getBytes(), 0, returnBytes, 2 + label.length(), value.length());
    
    return returnBytes;
  }
    
  public void readObject(byte[] data)
  {
    // lengths are stored as unsigned bytes
    int labelLength = data[0] & 0xFF;
    int valueLength = data[1] & 0xFF;
    label = new String(data, 2, labelLength);
    // The value starts right after the label, at offset 2 plus the label length.
    value = new String(data, 2 + labelLength, valueLength);
  }
  
  void setLabelAndValue(String newLabel, String newValue)
   throws Exception
  {
    label=newLabel;
    value=newValue;
    PersistantObjectManager.objectChanged(this);
  }
  
  void setLabel(String newLabel)
   throws Exception
  {
    label=newLabel;
    PersistantObjectManager.objectChanged(this);
  }
  
  String getLabel()
  {
    return label;
  }
    
  void setValue(String newValue)
   throws Exception
  {
    value=newValue;
    PersistantObjectManager.objectChanged(this);
  }
  
  String getValue()
  {
    return value;
  }
      
}
