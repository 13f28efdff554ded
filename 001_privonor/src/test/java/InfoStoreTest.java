/*
 * Boots the emulator with InfoStore once, then before every later test deletes all record stores
 * and restarts the MIDlet, so each test begins with no entries. The MIDlet switches screens on its
 * own threads, so the helpers poll until the expected screen field is current, and commands are
 * pressed through the emulator's soft-key list. restart also empties PersistantObjectManager's
 * static tables, so a test can restart on purpose to check what reached the stores rather than
 * what stayed in memory.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import privonor.PersistantObjectManager;

/**
 * Drives the real InfoStore MIDlet in MicroEmulator's Headless mode, as a user would.
 */
public class InfoStoreTest
{
  /**
   * The running MIDlet, replaced by awaitStart after each start; it is null only before the first
   * test boots the emulator.
   */
  static InfoStore store;

  @Before
  public void startOnEmptyStore() throws Exception
  {
    // On the first call the emulator is booted and no store is deleted; later calls delete every
    // store and then restart.
    if (store == null)
    {
      Headless.main(new String[] {"--usesystemclassloader", "InfoStore"});
      awaitStart(null);
      return;
    }
    String[] names = RecordStore.listRecordStores();
    // listRecordStores returns null when no store exists, so the null check keeps an empty phone
    // from throwing here.
    for (int i = 0; names != null && i < names.length; i++)
    {
      RecordStore.deleteRecordStore(names[i]);
    }
    restart();
  }

  /** Starts InfoStore again on the same record stores, with the static state of a new phone VM. */
  static void restart() throws Exception
  {
    // The old instance's timer is stopped so it does not keep running beside the new instance.
    store.infoStoreTimerTask.cancel();
    String[] tables = {"objectHashtable", "passwordHashtable"};
    for (int i = 0; i < tables.length; i++)
    {
      // These static tables outlive a MIDlet instance in one JVM; emptying them makes the
      // restarted MIDlet reload objects from the stores and forget any entered password, as a new
      // phone VM would.
      Field table = PersistantObjectManager.class.getDeclaredField(tables[i]);
      table.setAccessible(true);
      ((Hashtable) table.get(null)).clear();
    }
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    // The old instance is passed so the wait ends only on the new instance the emulator was just
    // asked to create.
    awaitStart(store);
  }

  static void awaitStart(InfoStore previous) throws InterruptedException
  {
    // Up to 200 tries 20 ms apart, about 4 s; a null previous accepts the first InfoStore whose
    // display shows a screen.
    for (int i = 0; i < 200; i++)
    {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet instanceof InfoStore && midlet != previous
          && ((InfoStore) midlet).display != null && ((InfoStore) midlet).display.getCurrent() != null)
      {
        store = (InfoStore) midlet;
        return;
      }
      Thread.sleep(20);
    }
    fail("InfoStore did not start");
  }

  /** Waits until the screen that InfoStore keeps in this field is the current one. */
  static void waitFor(String screen) throws Exception
  {
    Field field = InfoStore.class.getDeclaredField(screen);
    // Also waits while the field is still null, because that screen may not be built yet; after
    // about 3 s the assertion reports the screen actually shown.
    for (int i = 0; i < 150 && (field.get(store) == null || store.display.getCurrent() != field.get(store)); i++)
    {
      Thread.sleep(20);
    }
    assertSame(field.get(store), store.display.getCurrent());
  }

  static void waitForEnd() throws InterruptedException
  {
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == store; i++)
    {
      Thread.sleep(20);
    }
    assertNotSame(store, MIDletBridge.getCurrentMIDlet());
  }

  /** Chooses the command with this label on the current screen, as its soft key does. */
  static void press(String label)
  {
    // Only commands added to the current screen are found, and the first one whose label matches
    // is chosen.
    DisplayAccess access = MIDletBridge.getMIDletAccess(store).getDisplayAccess();
    Vector commands = access.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++)
    {
      Command command = ((CommandUI) commands.elementAt(i)).getCommand();
      if (command.getLabel().equals(label))
      {
        access.commandAction(command, access.getCurrent());
        return;
      }
    }
    fail("no command " + label + " on " + access.getCurrent());
  }

  static void type(TextField field, String text)
  {
    // setString does not notify the item listener, so itemStateChanged is called by hand as typing
    // on the phone would.
    field.setString(text);
    store.itemStateChanged(field);
  }

  /** The labels on the search page, joined by "|". */
  static String labels()
  {
    // A form holding only its first item has no label list, so the result is empty; otherwise item
    // 1 is the list.
    if (store.displayEntriesForm.size() == 1)
    {
      return "";
    }
    ChoiceGroup group = (ChoiceGroup) store.displayEntriesForm.get(1);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < group.size(); i++)
    {
      joined.append(i == 0 ? "" : "|").append(group.getString(i));
    }
    return joined.toString();
  }

  static void addEntry(String label, String value) throws Exception
  {
    press("New entry");
    waitFor("editEntryForm");
    store.textField_Label.setString(label);
    store.textField_Value.setString(value);
    press("OK");
    waitFor("displayEntriesForm");
  }

  static String open(String label) throws Exception
  {
    ChoiceGroup group = (ChoiceGroup) store.displayEntriesForm.get(1);
    for (int i = 0; i < group.size(); i++)
    {
      if (group.getString(i).equals(label))
      {
        // Ticking the label and sending itemStateChanged for the group opens that entry; its text
        // is the value, a blank line, then the label in brackets.
        group.setSelectedIndex(i, true);
        store.itemStateChanged(group);
      }
    }
    waitFor("displayEntryForm");
    return store.stringItem_EntryValue.getText();
  }

  static void alterPassword(String password) throws Exception
  {
    press("Alter Password");
    waitFor("alterPasswordForm");
    // The alter form must open empty, not holding the previous password.
    assertEquals("", store.textField_AlterPassword.getString());
    store.textField_AlterPassword.setString(password);
    press("OK");
    waitFor("displayEntriesForm");
  }

  static void enterPassword(String password)
  {
    store.textField_EnterPassword.setString(password);
    press("OK");
  }

  @Test
  public void startWithoutPasswordListsTheStoredLabels() throws Exception
  {
    waitFor("displayEntriesForm");
    assertEquals("", labels());
    addEntry("Credit card PIN", "8192");
    addEntry("eBay login", "Name:JohnDoe");
    restart();
    waitFor("displayEntriesForm");
    String listed = labels();
    // Either order is accepted, since the test does not assume an order for records read back
    // after a restart.
    assertTrue(listed, listed.equals("Credit card PIN|eBay login") || listed.equals("eBay login|Credit card PIN"));
  }

  @Test
  public void newEntryIsStoredOnOkAndNotOnCancel() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    press("New entry");
    waitFor("editEntryForm");
    assertEquals("", store.textField_Label.getString());
    store.textField_Label.setString("Door code");
    press("Cancel");
    waitFor("displayEntriesForm");
    // Cancel must discard the new entry: only the first label is listed, before and after a
    // restart.
    assertEquals("Credit card PIN", labels());
    restart();
    assertEquals("Credit card PIN", labels());
    assertEquals("8192\n\n(Credit card PIN)", open("Credit card PIN"));
  }

  @Test
  public void tickingALabelShowsItsEntry() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    addEntry("eBay login", "Name:JohnDoe");
    assertEquals("Name:JohnDoe\n\n(eBay login)", open("eBay login"));
  }

  @Test
  public void editSavesOnOkAndLeavesTheEntryOnCancel() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    open("Credit card PIN");
    press("Edit");
    waitFor("editEntryForm");
    assertEquals("8192", store.textField_Value.getString());
    store.textField_Label.setString("Visa PIN");
    store.textField_Value.setString("4096");
    press("OK");
    waitFor("displayEntriesForm");
    open("Visa PIN");
    press("Edit");
    waitFor("editEntryForm");
    // This change is cancelled, so after the restart the value is still 4096 from the first edit.
    store.textField_Value.setString("1");
    press("Cancel");
    waitFor("displayEntriesForm");
    restart();
    assertEquals("Visa PIN", labels());
    assertEquals("4096\n\n(Visa PIN)", open("Visa PIN"));
  }

  @Test
  public void deleteRemovesTheShownEntry() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    addEntry("eBay login", "Name:JohnDoe");
    open("Credit card PIN");
    press("Delete");
    waitFor("displayEntriesForm");
    assertEquals("eBay login", labels());
    restart();
    assertEquals("eBay login", labels());
  }

  @Test
  public void searchFiltersOnceTypingHasPaused() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    addEntry("SIM pin", "1234");
    addEntry("eBay login", "Name:JohnDoe");
    type(store.textField_SearchFilter, "PIN");
    // The filter waits for typing to pause, so right after typing all three labels still show;
    // matching ignores case, keeping "SIM pin" for "PIN".
    assertEquals("Credit card PIN|SIM pin|eBay login", labels());
    for (int i = 0; i < 100 && labels().indexOf("eBay") >= 0; i++)
    {
      Thread.sleep(20);
    }
    assertEquals("Credit card PIN|SIM pin", labels());
    type(store.textField_SearchFilter, "xyz");
    for (int i = 0; i < 100 && store.displayEntriesForm.size() > 1; i++)
    {
      Thread.sleep(20);
    }
    // A filter matching nothing leaves the form with only its first item.
    assertEquals(1, store.displayEntriesForm.size());
    type(store.textField_SearchFilter, "ebay");
    // A filter matching a single label opens that entry straight away.
    waitFor("displayEntryForm");
    assertEquals("Name:JohnDoe\n\n(eBay login)", store.stringItem_EntryValue.getText());
  }

  @Test
  public void alterPasswordReencryptsAndAnEmptyOneRemovesIt() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    alterPassword("secret");
    restart();
    waitFor("enterPasswordForm");
    enterPassword("secret");
    waitFor("displayEntriesForm");
    assertEquals("8192\n\n(Credit card PIN)", open("Credit card PIN"));
    press("Back");
    waitFor("displayEntriesForm");
    // An empty password removes protection, so the next start goes straight to the list.
    alterPassword("");
    restart();
    waitFor("displayEntriesForm");
    assertEquals("8192\n\n(Credit card PIN)", open("Credit card PIN"));
  }

  @Test
  public void startWithPasswordRefusesAWrongOne() throws Exception
  {
    alterPassword("secret");
    addEntry("Credit card PIN", "8192");
    restart();
    waitFor("enterPasswordForm");
    enterPassword("wrong");
    for (int i = 0; i < 100 && !(store.display.getCurrent() instanceof Alert); i++)
    {
      Thread.sleep(20);
    }
    assertEquals("Wrong password!", ((Alert) store.display.getCurrent()).getString());
    // Waits past the alert, after which the password form returns and no entries have been loaded.
    Thread.sleep(2100);
    waitFor("enterPasswordForm");
    assertNull(store.entries);
    enterPassword("secret");
    waitFor("displayEntriesForm");
    assertEquals("Credit card PIN", labels());
  }

  @Test
  public void resumeAfterPauseKeepsTheShownEntryAndTheTimer() throws Exception
  {
    addEntry("Credit card PIN", "8192");
    open("Credit card PIN");
    InfoStoreTimerTask task = store.infoStoreTimerTask;
    MIDletBridge.getMIDletAccess(store).pauseApp();
    MIDletBridge.getMIDletAccess(store).startApp();
    // Resuming must reuse the timer task rather than start a second one, and the shown entry stays
    // current.
    assertSame(task, store.infoStoreTimerTask);
    Thread.sleep(200);
    waitFor("displayEntryForm");
  }

  @Test
  public void helpOpensAndBackReturnsToSearch() throws Exception
  {
    press("Help");
    waitFor("helpForm");
    press("Back");
    waitFor("displayEntriesForm");
  }

  @Test
  public void exitBackAndIdlingEndTheMidlet() throws Exception
  {
    press("Exit");
    waitForEnd();
    restart();
    addEntry("Credit card PIN", "8192");
    open("Credit card PIN");
    press("Exit");
    waitForEnd();
    restart();
    store.timeExpired(store.destroyAppAfter);
    assertSame(store, MIDletBridge.getCurrentMIDlet());
    // Idle time equal to destroyAppAfter keeps the MIDlet running; one unit more ends it.
    store.timeExpired(store.destroyAppAfter + 1);
    waitForEnd();
  }
}
