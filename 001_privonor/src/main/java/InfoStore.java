/*
 * Runs a MIDP application that keeps labelled text entries through PersistantObjectManager and
 * lets the user search, view, create, edit and delete them. startApp loads the entries, or first
 * asks for a password when the manager returns null for them, and then shows the search form and
 * starts a 100 ms timer. Each command and item change goes to commandAction or itemStateChanged,
 * which record the time of the activity and switch between lazily built forms. Timer ticks reach
 * timeExpired, which closes the app after about 60 seconds without activity and reapplies the
 * search filter half a second after typing stops.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import privonor.PersistantObjectManager;

public class InfoStore 
 extends MIDlet 
 implements CommandListener, ItemStateListener
{
  /**
   * 600 ticks of 100 ms give about 60 seconds of inactivity before timeExpired closes the app.
   */
  final int destroyAppAfter = 600;  // timer ticks of 100 ms
  /**
   * The filter is applied only once typing has paused for more than half a second.
   */
  final int acceptSearchFilterAfter = 5; // timer ticks of 100 ms
  final String
      LABEL_COMMAND_EXIT         = "Exit",
      LABEL_COMMAND_NEW          = "New entry",
      LABEL_COMMAND_EDIT         = "Edit",
      LABEL_COMMAND_DELETE       = "Delete",
      LABEL_COMMAND_BACK         = "Back",
      LABEL_COMMAND_HELP         = "Help",
      LABEL_COMMAND_OK           = "OK",
      LABEL_COMMAND_ALTER        = "Alter Password",
      LABEL_COMMAND_CANCEL       = "Cancel";
  
  /**
   * Built from the command label constants, so the text names the same labels the menus show.
   */
  final String LABEL_HELP = 
     ">> Search-Page <<\n"+
     "This page consists of two items:\n"+
     "- The list of entry labels,\n"+
     "which you can go thru and view the entry you looked for by pressing "+
     "\"Select\" when the cursor is over.\n"+
     "- The search field,\n"+
     "which works like a (case-insensitive) filter for the list of entry labels "+
     "described before, e.g. when you enter \"pin\", the entry-list only shows labels "+
     "that CONTAIN the word \"pin\". If the filter matches to EXACTLY one entry, this entry get automatically" +
     " displayed.\n"+
     "\n>> Explanation of menu options <<\n"+
                   "\""+LABEL_COMMAND_EXIT+
                   "\" leaves this tool\n"+
                   "\""+LABEL_COMMAND_NEW+
                   "\" creates a new entry (e.g. your credit card PIN). (-> \"Edit\")\n"+
                   "\"Alter password"+
                   "\" lets you change the password. If you confirm with \""+LABEL_COMMAND_OK+
                   "\", the whole database will be reencrypted "+
                   "with the new password. If you enter nothing, you will not be prompted a password "+
                   "when you start this tool.\n"+
                   "\""+LABEL_COMMAND_BACK+
                   "\" brings you back to the \"Search\"-Page.\n"+
                   "\""+LABEL_COMMAND_EDIT+
                   "\" lets you alter the data of the currently selected entry. A new form will open "+
                   "where you can alter the \"Label\" (The description of the entry "+
                   "as shown on the \"Search\"-Page, e.g. \"Credit card PIN\", \"eBay Login Information\") "+
                   "and the \"Value\" (e.g. \"8192\", \"Name:JohnDoe Password:secret\") of the entry. "+
                   "After you altered the data, choose \""+LABEL_COMMAND_OK+"\" or \""+LABEL_COMMAND_CANCEL+
                   "\" from the menu to save or not save your changes.\n"+
                   "\""+LABEL_COMMAND_DELETE+
                   "\" deletes the currently selected entry.\n";
  
  
  /**
   * Set once in startApp; when it is non-null, the app has already started.
   */
  Display display;
  /**
   * Passed to PersistantObjectManager to select the stored entries and their password.
   */
  Class entryClass;
  /**
   * entries holds every loaded Entry; filteredEntries holds those that match the filter, in the
   * same order as the items of choiceGroup_Entries, so an item index also indexes it.
   */
  Vector entries, filteredEntries;
  /**
   * The entry shown by the entry form and edited by the edit form; a new Entry stays outside
   * entries until OK adds it.
   */
  Entry currentEntry;
  InfoStoreTimerTask infoStoreTimerTask;
  
  /**
   * The last tick count passed in by the timer; the two times below are readings of it.
   */
  int currentTime;
  int lastActionTime;
  int lastSearchFilterChangeTime;
  /**
   * The lower-cased filter last used by applySearchFilter, which timeExpired compares with the
   * field text to see whether a new filter is pending.
   */
  String currentAppliedSearchFilter="";
  
  Form displayEntriesForm, displayEntryForm, editEntryForm, helpForm, enterPasswordForm, alterPasswordForm;
  ChoiceGroup choiceGroup_Entries;
  TextField textField_SearchFilter, textField_Label, textField_Value, textField_EnterPassword, textField_AlterPassword; 
  StringItem stringItem_EntryValue;
    
  public InfoStore() 
  {

  }

  /**
   * Cancels the timer task so ticks stop calling timeExpired; the task is null when startApp
   * failed before creating it.
   */
  protected void destroyApp(boolean unconditional) 
  {
    if (infoStoreTimerTask != null)
    {
      infoStoreTimerTask.cancel();
    }
    display.setCurrent(null); 
    notifyDestroyed();
  }

  protected void pauseApp() 
  {
  }
      
  /**
   * Builds the form for a number: 0 search, 1 entry view, 2 edit, 3 help, 4 password entry, 5
   * password change. Forms 1 to 5 are built once and reused. Form 0 is rebuilt with a new, empty
   * search field on every call, so each return to the search page clears the filter.
   */
  void generateForm(int formNum)
  {
    switch (formNum)
    {
      case 0:
        displayEntriesForm = new Form("InfoStore-Search:"); 
        textField_SearchFilter= new TextField(null, null, 30, TextField.ANY);
        displayEntriesForm.append(textField_SearchFilter);
        // Exit on the search page has type BACK, so commandAction handles it in its BACK branch,
        // which closes the app for this form.
        displayEntriesForm.addCommand(new Command(LABEL_COMMAND_EXIT, Command.BACK, 0));
        displayEntriesForm.addCommand(new Command(LABEL_COMMAND_NEW, Command.SCREEN, 1));
        displayEntriesForm.addCommand(new Command(LABEL_COMMAND_ALTER, Command.SCREEN, 2));
        displayEntriesForm.addCommand(new Command(LABEL_COMMAND_HELP, Command.HELP, 3));
        displayEntriesForm.setItemStateListener(this);
        displayEntriesForm.setCommandListener(this);
        break;
      case 1:
        if (displayEntryForm==null)
        {
          displayEntryForm = new Form("InfoStore-Entry");
          stringItem_EntryValue = new StringItem(null, null);
          displayEntryForm.append(stringItem_EntryValue);
          // Exit here has type EXIT, and commandAction closes the app directly.
          displayEntryForm.addCommand(new Command(LABEL_COMMAND_EXIT, Command.EXIT, 0));
          displayEntryForm.addCommand(new Command(LABEL_COMMAND_EDIT, Command.SCREEN, 1));
          displayEntryForm.addCommand(new Command(LABEL_COMMAND_DELETE, Command.SCREEN, 2));
          displayEntryForm.addCommand(new Command(LABEL_COMMAND_BACK, Command.BACK, 3));
          displayEntryForm.setCommandListener(this);
        }
        break;   
      case 2:
        if (editEntryForm==null)
        {
          editEntryForm = new Form("InfoStore-Edit");
          textField_Label = new TextField("Label:", null, 30, TextField.ANY);
          textField_Value = new TextField("Value:", null, 250,TextField.ANY);
          editEntryForm.append(textField_Label);
          editEntryForm.append(textField_Value);
          editEntryForm.addCommand(new Command(LABEL_COMMAND_OK, Command.OK, 0));
          editEntryForm.addCommand(new Command(LABEL_COMMAND_CANCEL, Command.CANCEL, 1));
          editEntryForm.setCommandListener(this);
        }
        break;       
      case 3:
        if (helpForm==null)
        {
          helpForm = new Form("InfoStore-Help");
          helpForm.append(LABEL_HELP);
          helpForm.addCommand(new Command(LABEL_COMMAND_BACK, Command.BACK, 0));
          helpForm.setCommandListener(this);
        }
        break;
      case 4:
        if (enterPasswordForm==null)
        {
          enterPasswordForm = new Form("InfoStore"); // Enter password
          textField_EnterPassword= new TextField("Enter password:", null, 30, TextField.ANY);
          enterPasswordForm.append(textField_EnterPassword);
          enterPasswordForm.addCommand(new Command(LABEL_COMMAND_OK, Command.OK, 0));
          enterPasswordForm.addCommand(new Command(LABEL_COMMAND_EXIT, Command.BACK, 1));
          enterPasswordForm.setCommandListener(this);
        }
        break;
      case 5:
        if (alterPasswordForm==null)
        {
          alterPasswordForm = new Form("Alter Password"); 
          textField_AlterPassword= new TextField("New password:", null, 30, TextField.ANY);
          alterPasswordForm.append(textField_AlterPassword);
          alterPasswordForm.addCommand(new Command(LABEL_COMMAND_OK, Command.OK, 0));
          alterPasswordForm.addCommand(new Command(LABEL_COMMAND_CANCEL, Command.CANCEL, 1));
          alterPasswordForm.setCommandListener(this);
        }
        break;
      default:
    } 
  }
  
  void displayCurrentEntry()
  {
    generateForm(1);
    // Shows the value first, with the label in parentheses below it.
    stringItem_EntryValue.setText(currentEntry.getValue()+"\n\n("+currentEntry.getLabel()+")");
    display.setCurrent(displayEntryForm);
  }
  
  void editCurrentEntry()
  {
    generateForm(2);
    textField_Label.setString(currentEntry.getLabel());
    textField_Value.setString(currentEntry.getValue());
    display.setCurrent(editEntryForm);    
  }
  
  /**
   * Shows the exception text in an alert with no timeout, then ends the app.
   */
  void internalError(Exception e)
  {
    Alert internalErrorAlert = new Alert("Internal Error", "An internal error occured:"+e.toString(), null, AlertType.ERROR);
    internalErrorAlert.setTimeout(Alert.FOREVER);
    display.setCurrent(internalErrorAlert);
    destroyApp(true);
  }

  /**
   * Any item change counts as activity. An edit of the search field only records its time, and
   * timeExpired applies the filter later.
   */
  public void itemStateChanged(Item item)
  {
    lastActionTime=currentTime;
    if (item==textField_SearchFilter)
    {
      lastSearchFilterChangeTime=currentTime;
    }
    else if (item==choiceGroup_Entries)
    {
      // The list allows multiple selection, but each pick is cleared right away. So at most one
      // item is ever marked, and this scan from the end finds the one just picked; its index is
      // also its position in filteredEntries.
      int currentSelectId=choiceGroup_Entries.size()-1;
      while (    (currentSelectId>-1) 
              && (!choiceGroup_Entries.isSelected(currentSelectId))
             )
      {            
        currentSelectId--;
      }        
      choiceGroup_Entries.setSelectedIndex(currentSelectId, false);
      currentEntry=(Entry)filteredEntries.elementAt(currentSelectId);
      displayCurrentEntry();
    }       
    
  }
  
  /**
   * Checks the command type before the label, so the EXIT, HELP and BACK checks come before the
   * label checks. Cancel on the edit form and on the alter-password form both return to the search
   * page through the CANCEL branch.
   */
  public void commandAction(Command actionCommand, Displayable displayIt)
  {
    lastActionTime=currentTime;
    String label = actionCommand.getLabel();
    int commandType=actionCommand.getCommandType();
    if (commandType==Command.EXIT)
    {
      destroyApp(false);
    }
    else if (commandType==Command.HELP)
    {
      generateForm(3);
      display.setCurrent(helpForm);      
    }
    else if (commandType==Command.BACK)
    {
      // Back on the password page, or Exit on the search page, ends the app; from any other page
      // it returns to the search page.
      if ((displayIt==enterPasswordForm) || (displayIt==displayEntriesForm))
      {
        destroyApp(false);
      }
      else
      {
        displayEntries();
      }
    }    
    else if (label==LABEL_COMMAND_ALTER)
    {
      generateForm(5);
      // Cleared on each opening, because the form is reused.
      textField_AlterPassword.setString("");
      display.setCurrent(alterPasswordForm);      
    }
    else if (label==LABEL_COMMAND_DELETE)
    {
      try
      {
        // The entry is removed from the store and then from the in-memory list, so the rebuilt
        // list no longer shows it.
        PersistantObjectManager.removeObject(currentEntry);
        entries.removeElement(currentEntry);
      } catch (Exception e)
      {
        internalError(e);           
      }     
      displayEntries(); 
    }
    else if (label==LABEL_COMMAND_EDIT)
    {
      editCurrentEntry(); // Edit current entry
    }
    else if (label==LABEL_COMMAND_NEW)
    {
      try
      {
         // The new Entry is not in entries yet; the OK branch uses this to tell a new entry from
         // an edited one.
         currentEntry = new Entry();
         editCurrentEntry(); // Edit the new entry
      } catch (Exception e)
      {
        internalError(e);
      }
    }
    else if (commandType==Command.OK)
    {
      if (displayIt==enterPasswordForm)
      {
        try
        {
          // When the password is right, the entries are loaded and the timer is started here,
          // because startApp skipped both.
          if (PersistantObjectManager.enterClassPassword(entryClass, textField_EnterPassword.getString()))
          {

            entries = PersistantObjectManager.getAllObjectsByClass(entryClass);
            displayEntries();
            new Timer().schedule(infoStoreTimerTask, 100, 100);         
          }
          else
          {
            Alert wrongPasswordAlert = new Alert("InfoStore-Error", "Wrong password!", null, AlertType.ERROR);
            // After the 2 s alert the display goes back to the password form, which was current
            // before the alert.
            wrongPasswordAlert.setTimeout(2000);
            display.setCurrent(wrongPasswordAlert); 
          }           
        } catch(Exception e)
        {
          internalError(e);
        }       
      }
      else if (displayIt==alterPasswordForm)
      {
        try
        {
          PersistantObjectManager.alterClassPassword(entryClass, textField_AlterPassword.getString()); 
        } catch(Exception e)
        {
          internalError(e);
        }               
        // Returns to the existing search form without rebuilding it, so the filter typed before is
        // kept.
        display.setCurrent(displayEntriesForm); 
      }        
      else          
      {
        try
        {        
          // The label and value are set first, so a new entry already holds them when it is added
          // to the store.
          currentEntry.setLabelAndValue(textField_Label.getString(), textField_Value.getString());
          if (!entries.contains(currentEntry)) // new entry!
          {
            PersistantObjectManager.addObject(currentEntry);
            entries.addElement(currentEntry);
          }        
          
        } catch (Exception e)
        {
          internalError(e);
        }
        displayEntries();
      }
    }
    else if (commandType==Command.CANCEL)
    {
      displayEntries();
    }
  } 
    

  /**
   * On the first start, loads the entries and shows the search page, or shows the password form
   * when the manager returns null for the class.
   */
  protected void startApp() 
  {
    // After a pause (e.g. a call) the app resumes as it was, with its screens and its one timer.
    if (display != null)
    {
      return;
    }
    try
    {
      entryClass = Class.forName("Entry");
    }
    catch (ClassNotFoundException e)
    {
    }
    
    display = Display.getDisplay(this);
    try
    {
      entries = PersistantObjectManager.getAllObjectsByClass(entryClass);
      // Created here but scheduled only once the entries are available, either below or after the
      // password is accepted.
      infoStoreTimerTask = new InfoStoreTimerTask(this);
      if (entries != null)
      {
        displayEntries();
        new Timer().schedule(infoStoreTimerTask, 100, 100);         
      }
      else
      {
        generateForm(4);
        display.setCurrent(enterPasswordForm); 
      }      
    }
    catch(Exception e)
    {
      internalError(e);
    }
  }
  
  /**
   * Called on each tick from the timer's thread. Example: if the last action was at tick 100, the
   * app closes at tick 701, the first tick where 100 < tick - 600. A filter last typed at tick 40
   * is applied at tick 46.
   */
  void timeExpired(int currentTime)
  {
    this.currentTime = currentTime;
    if (lastActionTime < this.currentTime-destroyAppAfter)
    {
      destroyApp(false);
    }
    else if (   (!textField_SearchFilter.getString().toLowerCase().equals(currentAppliedSearchFilter)) 
             && (lastSearchFilterChangeTime < this.currentTime-acceptSearchFilterAfter)
            )
    {
      applySearchFilter();
    }
  }

 
  /**
   * The rebuilt form starts with an empty filter, so the list shows every entry and no single
   * match opens automatically.
   */
  void displayEntries()
  {
    generateForm(0);
    applySearchFilter();

    display.setCurrent(displayEntriesForm);    
  }
  
  /**
   * Matches the lower-cased filter as a substring of each lower-cased label; an empty filter
   * matches every label, because indexOf of an empty string is 0.
   */
  protected void applySearchFilter()
  {
    // Cleaning forms
    while (displayEntriesForm.size()>1)
    {
      // Keeps item 0, the search field, and drops the old list.
      displayEntriesForm.delete(1);
    }
    
    currentAppliedSearchFilter=textField_SearchFilter.getString().toLowerCase();

    filteredEntries= new Vector();
    // A new group is built for each filter, so its indices stay aligned with the new
    // filteredEntries.
    choiceGroup_Entries= new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    Entry currentSearchEntry;
    for (int currentId=0; currentId<entries.size(); currentId++)
    {
      currentSearchEntry=(Entry)entries.elementAt(currentId);   
      if (currentSearchEntry.getLabel().toLowerCase().indexOf(currentAppliedSearchFilter) != -1)
      {
        // Found
        filteredEntries.addElement(currentSearchEntry);
        choiceGroup_Entries.append(currentSearchEntry.getLabel(), null);
      }
    }
    
    // A non-empty filter with exactly one match opens that entry directly, for example "vis" when
    // only "Visa PIN" contains it. With no match, the list is left off the form.
    if ((filteredEntries.size()==1) && (currentAppliedSearchFilter.length()!=0))
    {
      currentEntry=(Entry)filteredEntries.firstElement();
      displayCurrentEntry();
    }
    else if (filteredEntries.size()>0)
    {
      displayEntriesForm.append(choiceGroup_Entries);      
    }
  }   
}
