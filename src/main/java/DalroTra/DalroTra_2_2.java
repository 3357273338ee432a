/*
 * Implements a MIDP password manager. A login form checks typed credentials against an encrypted
 * access entry held in a PasswordRecordStore, and a menu list then leads to adding, listing,
 * searching, editing and deleting entries, XML export and import, settings and statistics. Every
 * screen uses this MIDlet as its CommandListener, and commandAction chooses a branch from the pair
 * of current screen and command label. Shared fields carry state between screens: the selected
 * record key, the list row to highlight, which list the user came from, and a pending duplicate.
 * The login and password of each entry are encrypted with the shared CrypterBC before storage,
 * while the service name is stored as typed.
 */
package DalroTra;

import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class DalroTra_2_2 extends MIDlet implements CommandListener {
    /**
     * Record store used by every screen. Many calls here are bracketed by openStores and
     * closeStores.
     */
    private PasswordRecordStore store = new PasswordRecordStore();
    /**
     * Single crypter shared by all code that encrypts or decrypts: the access entry, every entry's
     * login and password, the ToString renderings and the XML export and import.
     */
    private CrypterBC cipher = new CrypterBC("PLACEHOLDER_KEY0");
    private Display display;
    private TextField loginField, passwordField;
    private TextField serviceField, userField, passField;
    private TextField newServiceField, newUserField, newPassField;
    private TextField searchField;
    private TextField newLoginField, newPasswordField;
    /**
     * addForm, editForm, detailForm, warnForm, replaceForm, searchForm, changePassForm and
     * synchroForm are built once in the constructor and reused. Text appended to warnForm,
     * replaceForm and synchroForm is removed with deleteAll when they close, and infoForm is built
     * anew on each info() call.
     */
    private Form loginForm, addForm, editForm, detailForm, warnForm, replaceForm, infoForm, searchForm, changePassForm, synchroForm;
    private String recordCountText, operationCountText, usedSpaceText, freeSpaceText, infoText;
    /**
     * validateUser only checks credentials while this is false, and getLoginForm resets it to
     * false each time the login form is rebuilt.
     */
    private boolean loggedIn = false;
    /**
     * Set from storeExists in getLoginForm. It decides whether the login form offers the log-in
     * command or the create command.
     */
    private boolean hasAccount;
    /**
     * Each of these lists is rebuilt on every show, so the field always refers to the instance on
     * screen, and commandAction compares against that instance by identity.
     */
    private List menuList, itemList, operationList, foundList, settingsList, syncList;
    /**
     * Parallel to the rows of itemList: element i holds the record key of row i. It turns a
     * selected row index into a key for store.getEntry.
     */
    private int[] itemIds;
    /**
     * Parallel to the rows of foundList, in the same way that itemIds follows itemList.
     */
    private int[] foundIds;
    /**
     * Key of the record shown in detailForm. The edit and delete operations and their confirmation
     * screens act on this key.
     */
    private int selectedId;
    /**
     * Record loaded when a row was picked. Back from the operation list redisplays it.
     */
    private ZaznamMPM selectedEntry;
    /**
     * Result of the last search. Back from the detail and edit screens uses it to show the found
     * list again without searching.
     */
    private ZaznamMPM[] foundEntries;
    /**
     * Row to highlight when a list is rebuilt, or -1 for none. It is reset after an edit or
     * delete, and on leaving a list, so an old row index is not applied to a changed list.
     */
    private int selectedIndex = -1;
    /**
     * Records which list the detail screen was reached from: 1 for the full list and 2 for search
     * results, as set by the menu switch. Back on the detail and edit screens uses it to pick the
     * return screen.
     */
    private int listMode = 0;
    /**
     * These hold a duplicate found by addItem until the user answers on replaceForm. pendingLogin
     * and pendingPass hold values that are already encrypted, because the add handler encrypts
     * them before calling addItem.
     */
    private int existingId = -1;
    private ZaznamMPM existingEntry = null;
    private String pendingService = "";
    private String pendingLogin = "";
    private String pendingPass = "";
    /**
     * commandAction matches these by their label strings, so changing a label here also requires
     * changing the literal compared in commandAction.
     */
    private Command loginCmd, createCmd, exitCmd, selectCmd, cancelCmd, okCmd, backCmd, optionsCmd, searchCmd;
    /**
     * All twelve icons are loaded in one try block in the constructor. An icon that fails to load,
     * and every icon after it, stays null, and the lists are then built with a null image for
     * those rows.
     */
    private Image addIcon, viewIcon, searchIcon, deleteIcon, editIcon, syncIcon, closeIcon, infoIcon, optionsIcon, passIcon, exportIcon, importIcon;

    /**
     * Builds the text fields, icons, commands and reusable forms. The Display is not obtained
     * here; getLoginForm obtains it, so the screen methods need startApp to have run first.
     */
    public DalroTra_2_2() {
        // The third argument is the maximum number of characters each field accepts. For example,
        // login and password are limited to 12, and entry passwords to 16.
        loginField = new TextField("Přihl.jméno:", "", 12, TextField.ANY);
        passwordField = new TextField("Přihl.heslo:", "", 12, TextField.PASSWORD);
        serviceField = new TextField("Název služby:", "", 20, TextField.ANY);
        userField = new TextField("Uživ.jméno:", "", 25, TextField.ANY);
        passField = new TextField("Heslo:", "", 16, TextField.PASSWORD);
        newServiceField = new TextField("Nový název:", "", 20, TextField.ANY);
        newUserField = new TextField("Nové jméno:", "", 25, TextField.ANY);
        newPassField = new TextField("Nové heslo:", "", 16, TextField.ANY);
        searchField = new TextField("Hledat:", "", 12, TextField.ANY);
        newLoginField = new TextField("Nové jméno:", "", 25, TextField.ANY);
        newPasswordField = new TextField("Nové heslo:", "", 16, TextField.ANY);
        // The empty catch lets startup continue when an image resource is missing.
        try{
            viewIcon = Image.createImage("/imgs/icView.png");
            searchIcon = Image.createImage("/imgs/icSearch.png");
            addIcon = Image.createImage("/imgs/icPlus.png");
            editIcon = Image.createImage("/imgs/icPlusMinus.png");
            deleteIcon = Image.createImage("/imgs/icDelete.png");
            syncIcon = Image.createImage("/imgs/icSync.png");
            infoIcon = Image.createImage("/imgs/icInfo.png");
            optionsIcon = Image.createImage("/imgs/icOpt.png");
            closeIcon = Image.createImage("/imgs/icClose.png");
            passIcon = Image.createImage("/imgs/icPass.png");
            exportIcon = Image.createImage("/imgs/icExport.png");
            importIcon = Image.createImage("/imgs/icImport.png");
        }
        catch(Exception ex){
        }
        exitCmd = new Command("Konec", Command.EXIT, 0);
        loginCmd = new Command("Přihlásit", Command.OK, 0);
        createCmd = new Command("Vytvořit", Command.OK, 0);
        selectCmd = new Command("Vybrat", Command.OK, 0);
        okCmd = new Command("OK", Command.OK, 1);
        optionsCmd = new Command("Volby", Command.ITEM, 1);
        backCmd = new Command("Zpět", Command.BACK, 1);
        cancelCmd = new Command("Zrušit", Command.CANCEL, 1);
        searchCmd = new Command("Hledat", Command.SCREEN, 1);
        // The log-in or create command is added later, in getLoginForm, according to whether a
        // store already exists.
        loginForm = new Form("Přihlášení");
        addForm = new Form("Zadání údajů:");
        addForm.addCommand(backCmd);
        addForm.addCommand(okCmd);
        addForm.append(serviceField);
        addForm.append(userField);
        addForm.append(passField);
        editForm = new Form("Editace údajů:");
        editForm.addCommand(backCmd);
        editForm.addCommand(okCmd);
        editForm.append(newServiceField);
        editForm.append(newUserField);
        editForm.append(newPassField);
        detailForm = new Form("Údaje záznamu:");
        detailForm.addCommand(backCmd);
        detailForm.addCommand(optionsCmd);
        warnForm = new Form("Upozornění:");
        warnForm.addCommand(okCmd);
        warnForm.addCommand(cancelCmd);
        replaceForm = new Form("Nahrazení:");
        replaceForm.addCommand(okCmd);
        replaceForm.addCommand(cancelCmd);
        searchForm = new Form("Hledání:");
        searchForm.addCommand(backCmd);
        searchForm.addCommand(searchCmd);
        searchForm.append(searchField);
        changePassForm = new Form("Změna přístupu:");
        changePassForm.addCommand(okCmd);
        changePassForm.addCommand(cancelCmd);
        changePassForm.append(newLoginField);
        changePassForm.append(newPasswordField);
        synchroForm = new Form("Synchronizace");
        synchroForm.addCommand(okCmd);
        synchroForm.addCommand(backCmd);
    }

    /**
     * Each call rebuilds the login form and clears loggedIn. MIDP also calls startApp when the
     * application resumes after a pause, so the user has to log in again.
     */
    public void startApp() {
        getLoginForm();
    }

    /**
     * Registering the listener before each show makes sure this form's commands reach
     * commandAction.
     */
    public void showAddForm()
    {
       addForm.setCommandListener(this);
       display.setCurrent(addForm);
    }

    public void showEdForm(){
        editForm.setCommandListener(this);
        display.setCurrent(editForm);
    }

    public void showWarnForm(){
        warnForm.setCommandListener(this);
        display.setCurrent(warnForm);
    }

    public void showReplaceForm(){
        replaceForm.setCommandListener(this);
        display.setCurrent(replaceForm);
    }

    public void showSynchroForm(){
        synchroForm.setCommandListener(this);
        display.setCurrent(synchroForm);
    }

    public void showChangePassForm(){
        changePassForm.setCommandListener(this);
        display.setCurrent(changePassForm);
    }
    
    /**
     * Expects login and password already encrypted. It stamps the entry with the current time,
     * then either inserts it or, when the same service and login already exist, stores it as
     * pending and asks on replaceForm whether to overwrite.
     */
    public void addItem(String service, String login, String password) {
        store.openStores();//openuju store
        // The id is fetched in its own open and close because existujeZaznam opens and closes the
        // stores itself before the insert reopens them.
        int id = store.nextRecordId();
        store.closeStores();//closuju store
        long timeDate = vratLongDatum();
        ZaznamMPM entry = new ZaznamMPM(id, service, login, password, timeDate);
        int existingId = existujeZaznam(entry);
        if (existingId == -1)
        {
            store.openStores();
            boolean added = store.insertEntry(entry);
            store.closeStores();
            // menu() runs before the alert so that menuList exists and the alert returns to the
            // menu.
            menu();
            if(added) showMessage("Vloženo:", entry.ToStringLong(cipher));
            else errorMessage("Chyba:","Nevloženo!");
        }
        else
        {
            store.openStores();
            existingEntry = store.getEntry(existingId);
            store.closeStores();
            // The local existingId shadows the field, so this assignment is what passes the key on
            // to the replace handler.
            this.existingId = existingId;
            pendingService = entry.getNazev();
            pendingLogin = entry.getLogin();
            pendingPass = entry.getHeslo();
            String upoz = existingEntry.ToString(cipher);
            // This question stays on replaceForm until the replace handler clears it with
            // deleteAll on OK or cancel.
            replaceForm.append(upoz+" už existuje. Chcete jej přepsat?");
            showReplaceForm();
        }
    }

    /**
     * Returns the key of a stored entry whose service name and login are both equal to the given
     * entry's, or -1 when none exists. The login is compared as the stored string, so in practice
     * both sides are ciphertexts.
     */
    public int existujeZaznam(ZaznamMPM entry){
        int existingId = -1;
        ZaznamMPM[] shodneJmenoServ = null;
        int sameEntryId = -1;
        String service = entry.getNazev();
        String login = entry.getLogin();
        try{
            store.openStores();
            shodneJmenoServ = store.findEntries(service);
            store.closeStores();
            // findEntries is queried by service name only, so each result is checked again for
            // exact equality. If it returned "mailbox" for the query "mail", equals would reject
            // it here.
            for(int i=0; i<shodneJmenoServ.length; i++){
                if(shodneJmenoServ[i].getNazev().equals(service)&&shodneJmenoServ[i].getLogin().equals(login)){
                    // The loop does not break, so when several entries match, the key of the last
                    // one is returned.
                    sameEntryId = shodneJmenoServ[i].getKlic();
                }
            }
            if(sameEntryId != -1) {
                existingId = sameEntryId;
            }else{
                existingId=-1;
            }
        }
        catch(Exception ex){
            errorMessage("Chyba", "při hledání podobných záznamů");
        }
        return existingId;
    }

    /**
     * Both callers pass login and password encrypted. Each field is compared with the stored
     * string and only changed fields are set, and the change date is refreshed only when at least
     * one field differs.
     */
    public void editItem(int id,String service,String login,String password) {
        ZaznamMPM entry = store.getEntry(id);
        String nazev= entry.getNazev();
        String uzivatel= entry.getLogin();
        String heslo = entry.getHeslo();
        // When all three values match, nothing is written and updateEntry is not called.
        if(nazev.equals(service)&&uzivatel.equals(login)&&heslo.equals(password)) { showMessage("Update netřeba:","Zadané hodnoty jsou stejné jako původní!");}
        else{
            if(!nazev.equals(service)){entry.setNazev(service); }
            if(!uzivatel.equals(login)){entry.setLogin(login);}
            if(!heslo.equals(password)){ entry.setHeslo(password);}
            entry.setDatumZmeny(vratLongDatum());
        boolean replaced = store.updateEntry(id, entry);
            if(replaced){
            // The stored login is ciphertext, so it is decrypted for display here.
            showMessage("Nahrazeno:","Název: " + entry.getNazev() + " Login: " + desifruj(entry.getLogin()));
            selectedIndex = -1;
          }
            else errorMessage("Chyba:","Neupraveno!");
        }
    }

    /**
     * removeEntry returns the removed entry, or null when nothing was removed. That return value
     * picks the message.
     */
    public void deleteItem(int id) {
        ZaznamMPM smazanyEntry = store.removeEntry(id);
        if (smazanyEntry != null) {
            showMessage("Odebráno:", smazanyEntry.ToString(cipher));
            selectedIndex = -1;
        } else
            {
            errorMessage("Chyba:", "Neodebráno!");
            }

    }

    /**
     * Takes the new login and password in plain text. It decrypts the current access entry, and if
     * both values are equal it writes nothing. Otherwise it encrypts both and replaces the access
     * entry, which is written with key 1 and the service name "!LogPass".
     */
    public void editLogPass(String login, String password) {
        try{
            store.openStores();
            ZaznamMPM access = store.readAccessEntry();
            String loginDecrypted = desifruj(access.getLogin());
            String passwordDecrypted = desifruj(access.getHeslo());
            if(login.equals(loginDecrypted) && password.equals(passwordDecrypted)){
                // The settings list is set first, but showMessage names menuList as the screen
                // after the alert, so the menu is what the user sees once the alert ends.
                nast();
                showMessage("Nenahrazeno","Údaje stejné jako původní");
                // This early return has to close the stores itself, because the close further down
                // is skipped.
                store.closeStores();
                return;
            }else{
                login = cipher.encryptStringWithAes(login);
                password = cipher.encryptStringWithAes(password);
                ZaznamMPM newAccess = new ZaznamMPM(1, "!LogPass", login, password, vratLongDatum());
                store.editAccessEntry(newAccess);
            }
            store.closeStores();
            nast();
            // login now holds ciphertext, so it is decrypted back for the confirmation text.
            showMessage("Nahrazeno:","Nový přístup: " + desifruj(login));
        }
        catch(Exception ex){
            errorMessage("Chyba:", (ex.getMessage() + " při nahrazení logpassu"));
        }
    }

    /**
     * Loads entries with getFilteredEntries inside an open and close and hands them to
     * showItemList. Any failure becomes an error alert.
     */
    public void showItems() {
        try {
            ZaznamMPM[] items;
            store.openStores();
            items = store.getFilteredEntries();
            store.closeStores();
            showItemList(items);
        } catch (Exception ex) {
           errorMessage("Chyba:",ex.getMessage() + " zobrazení záznamů");
        }
    }

    /**
     * Rebuilds the list so that row i shows entry i and itemIds[i] holds its key. The select
     * command is added only when there is at least one row, so an empty list cannot trigger a
     * lookup.
     */
    public void showItemList(ZaznamMPM[] items) {
        itemList = new List("Seznam záznamů:", Choice.IMPLICIT);
        itemIds = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            itemList.append(items[i].ToString(cipher), null);
            itemIds[i] = items[i].getKlic();
        }
        // Highlights the row the user last opened, so returning from the detail screen keeps their
        // place.
        if (selectedIndex != -1) itemList.setSelectedIndex(selectedIndex, true);
   	itemList.addCommand(backCmd);    	
        if (items.length > 0){itemList.addCommand(selectCmd);}
        itemList.setCommandListener(this);
        display.setCurrent(itemList);
    }

    /**
     * Appends seven strings to detailForm: service name, decrypted login, decrypted password with
     * their headings, and the change time formatted by DateConverter. A failure shows an alert.
     */
    public void vyplnItemy(ZaznamMPM vybrany){
        try{
            String nazev = vybrany.getNazev();
            detailForm.append("Název služby:");
            detailForm.append("\n" + nazev);

            String login = vybrany.getLogin();
            String loginDek = desifruj(login);
            detailForm.append("\n\nUživatelské jméno:");
            detailForm.append("\n" + loginDek);

            // The password is shown here in plain text after decryption.
            String heslo = vybrany.getHeslo();
            String hesloDek = desifruj(heslo);
            detailForm.append("\n\nHeslo:");
            detailForm.append("\n" + hesloDek);

            long date = vybrany.getDatumZmeny();
            String dateDek = DateConverter.timeDateToString(date);
            detailForm.append("\n\nZměněno: "+ dateDek);
        }
     catch (Exception ex)
    {
        errorMessage("Chyba", ex.getMessage() + " plnění výpis formu");
    }
    }

    /**
     * Clears the old contents, fills the form, and records the key in selectedId for later edit or
     * delete. A null entry gives an alert instead.
     */
    public void showItemDetails(ZaznamMPM vybrany) {
        if(vybrany!=null){
            try{
                // vyplnItemy appends seven items, so a record shown earlier always passes this
                // size check and its contents are removed before refilling.
                if(detailForm.size()>1) detailForm.deleteAll();
                vyplnItemy(vybrany);
                selectedId = vybrany.getKlic();
                detailForm.setCommandListener(this);
                display.setCurrent(detailForm);
            }
            catch (Exception ex){
                errorMessage("Chyba:", ex.getMessage() + "vypis formu");
            }
        }
        else errorMessage("Chyba:", "nullový záznam");
    }

    /**
     * Row 0 means edit and row 1 means delete. The switch in commandAction relies on this order.
     */
    public void showOperList(){
        operationList = new List("Zvolte operaci:", Choice.IMPLICIT);
        operationList.append("Upravit", editIcon);
        operationList.append("Odebrat", deleteIcon);
        operationList.addCommand(backCmd);
        operationList.addCommand(selectCmd);
        operationList.setCommandListener(this);
        display.setCurrent(operationList);
    }
    public void showSearchForm(){
        searchForm.setCommandListener(this);
        display.setCurrent(searchForm);
    }
    /**
     * Resets the highlight, because a new result list has different rows. It keeps the results in
     * foundEntries for Back navigation, then shows them or reports that nothing was found for the
     * query.
     */
    public void searchItems(String queryText) {
        ZaznamMPM[] hledane = null;
        selectedIndex = -1;
        try{
        store.openStores();
        hledane = store.findEntries(queryText);
        foundEntries = hledane;
        store.closeStores();
        }
        catch(Exception ex){
            errorMessage("Chyba", ex.getMessage() + " volání hledání " + queryText);
        }
        if(hledane.length>0){
            try{showHledList(hledane);}
            catch (Exception ex){
                errorMessage("Chyba:", ex.getMessage() + " zobrazení hled. záznamů");
            }
        }
        else errorMessage("Nenalezeno:", "Záznam začínající na: \"" + queryText + "\" nenalezen!");
    }

    /**
     * Works like showItemList for search results: foundIds[i] holds the key of row i, and
     * selectedIndex restores the highlight when the user returns from a record.
     */
    public void showHledList(ZaznamMPM[] hledane){
        foundList = new List("Najité záznamy:", Choice.IMPLICIT);
        int hledDelka = hledane.length;
        if(hledDelka == 0)  errorMessage("Chyba", " při předání do showHledList");
        foundIds = new int[hledDelka];
        for(int i=0; i<hledDelka; i++){
            foundList.append(hledane[i].ToString(cipher), null);
            foundIds[i] = hledane[i].getKlic();
        }
        foundList.addCommand(backCmd);
        if (hledane.length > 0){foundList.addCommand(selectCmd);}
        if (selectedIndex != -1) foundList.setSelectedIndex(selectedIndex, true);
        foundList.setCommandListener(this);
        display.setCurrent(foundList);
    }

    public void pauseApp() {
    }

    /**
     * Ends the MIDlet immediately whatever the flag. The exit command and the last menu row both
     * call it.
     */
    public void destroyApp(boolean unconditional) {
       notifyDestroyed();
    }

    /**
     * Handles every screen. Branches are tried in order and the first one whose screen and label
     * both match runs. Exit is checked first for any screen, and no later branch tests the exit
     * label.
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if(label.equals("Konec")) destroyApp(true);
        // Reads the typed login and password and checks them against the stored access entry.
        if (d == loginForm && label.equals("Přihlásit")) {
            String login = "";
            String password = "";
            try {
                login = loginField.getString();
                password = passwordField.getString();
            } catch (Exception ex) {
               errorMessage("Chyba:", ex.getMessage() + " načítání loginu");
            }
            validateUser(login, password);
        } else if (d == loginForm && label.equals("Vytvořit")) {
            String login = "";
            String password = "";
            try {
                login = loginField.getString();
                password = passwordField.getString();
            } catch (Exception ex) {
              errorMessage("Chyba:", ex.getMessage() + " načítání creatu");
            }
            registerUser(login, password);
        } else if (label.equals("Zpět") && d == infoForm) {
            menu(); 
        } else if (label.equals("Zpět") && d == addForm) {
            menu();
        } else if (label.equals("OK") && d == addForm) {
            try {
                String service = serviceField.getString();
                String userName = userField.getString();
                String pass = passField.getString();
                userName = sifruj(userName);
                pass = sifruj(pass);
                addItem(service, userName, pass);
                serviceField.setString("");
                userField.setString("");
                passField.setString("");
            }
            catch (Exception ex) {
                errorMessage("Chyba:",ex.getMessage() + "přidávání záznamu");
            }
        } else if (label.equals("Zrušit") && d == replaceForm){
           replaceForm.deleteAll();
           showAddForm();
        } else if (label.equals("OK") && d == replaceForm){
            try{
                if(existingEntry != null){
                    int id = existingEntry.getKlic();
                    existingEntry.setNazev(pendingService);
                    existingEntry.setLogin(pendingLogin);
                    existingEntry.setHeslo(pendingPass);
                    editItem(id, existingEntry.getNazev(), existingEntry.getLogin(), existingEntry.getHeslo());
                    menu();
                    replaceForm.deleteAll();
                    showMessage("Nahrazeno: ", existingEntry.ToStringLong(cipher));
               }else{
                    showReplaceForm();
                    errorMessage("Chyba", "špatný klíč: " + existingId);
               }
            }
            catch(Exception ex){
                errorMessage("Chyba", "Při pokusu přepsat záznam.");
            }
        }else if (label.equals("Zpět") && d == itemList) {
            selectedIndex = -1;
            menu();
        } else if (label.equals("Vybrat") && d == itemList) {
            try{
                int selIndex = itemList.getSelectedIndex();
                selectedIndex = selIndex;
                store.openStores();
                int selId = itemIds[selIndex];
                selectedEntry = store.getEntry(selId);
                store.closeStores();
                showItemDetails(selectedEntry);
            }
            catch (Exception ex) {
                errorMessage("Chyba","vypis detailu");
            }
        } else if (d == detailForm && label.equals("Zpět") && listMode==1) {
            showItems();
        } else if (d == detailForm && label.equals("Zpět") && listMode==2) {
            if(foundEntries != null)  showHledList(foundEntries);
            else showSearchForm();
        } else if (d == detailForm && label.equals("Volby")){
            showOperList();
        } else if (d == operationList && label.equals("Zpět")){
            if (selectedEntry != null){
            showItemDetails(selectedEntry);
            }
            else menu();
      } else if (d == operationList && label.equals("Vybrat")) {
            int selIndex = operationList.getSelectedIndex();
            switch(selIndex){
                // Edit: loads the record by selectedId and fills the edit fields with its service
                // name and decrypted login and password.
                case 0:
                    try{
                        store.openStores();
                        ZaznamMPM editovany = store.getEntry(selectedId);
                        store.closeStores();
                        newServiceField.setString(editovany.getNazev());
                        String loginTF = desifruj(editovany.getLogin());
                        newUserField.setString(loginTF);
                        String passTF = desifruj(editovany.getHeslo());
                        newPassField.setString(passTF);
                    }
                    catch(Exception ex){
                    errorMessage("Chyba:",ex.getMessage()+" načtení původního záznamu");
                    }
                    showEdForm();
                    break;
                // Delete: puts the record's text and a question on warnForm. That text is cleared
                // on OK or cancel.
                case 1:
                    try{
                        store.openStores();
                        ZaznamMPM mazany = store.getEntry(selectedId);
                        store.closeStores();
                        warnForm.append("Chystáte se smazat: \n"+ mazany.ToStringLong(cipher) + "\n\nPotvrdit?");
                    }
                    catch (Exception ex){
                        errorMessage("Chyba:", ex.getMessage() + " načtení údajů mazaného");
                    }
                    showWarnForm();
                    break;
                default:
                    break;
            }
        } else if (d == editForm && label.equals("Zpět") && listMode==1) {
            showItems();
        } else if (d == editForm && label.equals("Zpět")&& listMode==2) {
            if(foundEntries.length > 0) showHledList(foundEntries);
            else showSearchForm();
        } else if (d == editForm && label.equals("OK")) {
            try {
                String service = newServiceField.getString();
                String userName = newUserField.getString();
                String pass = newPassField.getString();
                userName = sifruj(userName);
                pass = sifruj(pass);
                editItem(selectedId, service, userName, pass);
            }
            catch (Exception ex) {
                errorMessage("Chyba:", ex.getMessage() + "úprava záznamu");
            }
        } else if (d == warnForm && label.equals("Zrušit")){
           warnForm.deleteAll();
           showItems();
       } else if (d == warnForm && label.equals("OK")){
           deleteItem(selectedId);
           warnForm.deleteAll();
       } else if (d == searchForm && label.equals("Zpět")){
           selectedIndex = -1;
           menu(); 
       } else if (d == searchForm && label.equals("Hledat")){
           try{
                String queryText = searchField.getString();
                searchItems(queryText);
                searchField.setString("");
           }
           catch (Exception ex){
               errorMessage("Chyba", ex.getMessage() + " zadání hledání" );
           }
       } else if (d == foundList && label.equals("Zpět")){
        showSearchForm();
       } else if (d == foundList && label.equals("Vybrat")){
            int selIndex = foundList.getSelectedIndex();
            selectedIndex = selIndex;
            store.openStores();
            int selId = foundIds[selIndex];
            selectedEntry = store.getEntry(selId);
            store.closeStores();
            showItemDetails(selectedEntry);
        } else if (label.equals("Vybrat") && d == menuList) {
            int selIndex = menuList.getSelectedIndex();
            switch (selIndex) {
                case 0:
                    try{
                        showAddForm();
                    }
                    catch (Exception ex)
                    {
                        errorMessage("Chyba:",ex.getMessage() + " form pro přidání položky");
                    }
                    break;
                case 1:
                    listMode = 1;
                    showItems();
                    break;
                case 2:
                    listMode = 2;
                    showSearchForm();
                    break;
                case 3:
                    synchro();
                    break;
                case 4:
                    nast();
                    break;
                case 5:
                    info();
                    break;
                case 6:
                    destroyApp(true);
                    break;
                default:
                    break;
            }
        } else if (label.equals("Vybrat") && d == settingsList) {
            int selIndex = settingsList.getSelectedIndex();
            switch(selIndex){
             case 0:
             try{
                 store.openStores();
                 ZaznamMPM access = store.readAccessEntry();
                 store.closeStores();
                 String loginTF = access.getLogin();
                 String passwordTF = access.getHeslo();
                 loginTF = desifruj(loginTF);
                 passwordTF = desifruj(passwordTF);
                 newLoginField.setString(loginTF);
                 newPasswordField.setString(passwordTF);
             }
             catch (Exception ex){
                 errorMessage("Chyba", ex.getMessage() + " při ančítání původního logpass - před editací");
             }
                 showChangePassForm();
              break;
             default:
                break;
            }
        } else if (label.equals("Zpět") && d == settingsList) {
            menu();
        } else if (d == changePassForm && label.equals("Zrušit")){
            nast();
          }else if (d == changePassForm && label.equals("OK")){
            try{
                String login = newLoginField.getString();
                String password = newPasswordField.getString();
                editLogPass(login, password);
            }
            catch(Exception ex){
                errorMessage("Chyba:", ex.getMessage() + " při vstupu z change formu");
            }
          }else if (d == syncList && label.equals("Zpět")){
              menu();
            }else if (d == syncList && label.equals("Vybrat")){
              int selIndex = syncList.getSelectedIndex();
              switch(selIndex){
                  // Export: the crypter is passed to exportXml, and the returned text is shown on
                  // synchroForm. A null result gives an alert.
                  case 0:
                      try{
                          store.openStores();
                          String exportedXml = store.exportXml(cipher);
                          if(exportedXml != null){
                              synchroForm.append("Do souboru na kartě uloženo:\n");
                              synchroForm.append(exportedXml);
                              showSynchroForm();
                          }
                          else errorMessage("Chyba", "Export neproběh v pořádku - soubor prázdný");
                          store.closeStores();
                      }
                      catch(ShortBufferException sbe){
                              errorMessage("sbe:","xml: " + sbe.getMessage());
                      }catch(IllegalBlockSizeException ibse){
                          errorMessage("sbe:","xml: " + ibse.getMessage());
                      }catch(BadPaddingException bpe){
                          errorMessage("sbe:","xml: " + bpe.getMessage());
                      }catch(DataLengthException dle){
                          errorMessage("sbe:","xml: " + dle.getMessage());
                      }catch(IllegalStateException ise){
                          errorMessage("sbe:","xml: " + ise.getMessage());
                      }catch(InvalidCipherTextException icte){
                          errorMessage("sbe:","xml: " + icte.getMessage());
                      }
                  break;
                      // Import: the text returned by syncXml is shown on synchroForm.
                      case 1:
                          try{
                              String syncData = store.syncXml(cipher);
                              synchroForm.append(syncData);
                              showSynchroForm();
                          }
                          catch(ShortBufferException sbe){
                              errorMessage("sbe:","xml: " + sbe.getMessage());
                          }catch(IllegalBlockSizeException ibse){
                              errorMessage("sbe:","xml: " + ibse.getMessage());
                          }catch(BadPaddingException bpe){
                              errorMessage("sbe:","xml: " + bpe.getMessage());
                          }catch(DataLengthException dle){
                              errorMessage("sbe:","xml: " + dle.getMessage());
                          }catch(IllegalStateException ise){
                              errorMessage("sbe:","xml: " + ise.getMessage());
                          }catch(InvalidCipherTextException icte){
                              errorMessage("sbe:","xml: " + icte.getMessage());
                          }
                      break;
                  default:
                      break;
              }
          } else if (d == synchroForm && label.equals("Zpět")){
              synchroForm.deleteAll();
              menu();
          }else if (d == synchroForm && label.equals("OK")){
              synchroForm.deleteAll();
              menu();
        } 
    }

    /**
     * Current time in milliseconds since the epoch, used as an entry's change date.
     */
    public long vratLongDatum(){
       Date datum = new Date();
       long timeDate = datum.getTime();
       return timeDate;
    }

    /**
     * Rebuilds the main list. The row order is what the menu switch in commandAction relies on.
     * Setting menuList also fixes the screen that errorMessage and showMessage return to.
     */
    public void menu() {
        menuList = new List("Nabídka:", Choice.IMPLICIT);
        menuList.append("Přidej", addIcon);
        menuList.append("Zobraz", viewIcon);
        menuList.append("Hledej", searchIcon);
        menuList.append("Synchro", syncIcon);
        menuList.append("Nastavení", optionsIcon);
        menuList.append("Info", infoIcon);
        menuList.append("Konec", closeIcon);
        menuList.addCommand(exitCmd);
        menuList.addCommand(selectCmd);
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }
    /**
     * Row 0 exports and row 1 imports, matching the sync switch in commandAction.
     */
    public void synchro(){
        syncList = new List("Synchronizace:", Choice.IMPLICIT);
        syncList.append("Exportovat XML", exportIcon);
        syncList.append("Importovat XML", importIcon);
        syncList.addCommand(selectCmd);
        syncList.addCommand(backCmd);
        syncList.setCommandListener(this);
        display.setCurrent(syncList);
    }
    /**
     * Builds a new form on each call showing the entry count and three figures from getStoreStats.
     * Elements 0, 1 and 2 of that array are shown in that order, the last two with a [B] unit.
     */
    public void info() {
        infoText = "DalroTra_v01: \nMobilní Správce Hesel \n(build 2011-08-21)\n";
        infoForm = new Form("O aplikaci:");
        infoForm.addCommand(backCmd);
        infoForm.append(infoText);
        int recordCount = store.countEntries();
        int[] storeStats = store.getStoreStats();
        infoForm.append("\nStatistika:");
        recordCountText = "\nZáznamů: " + recordCount;
        infoForm.append(recordCountText);
        operationCountText = "\nOperací: " + storeStats[0];
        infoForm.append(operationCountText);
        usedSpaceText = "\nObsazené[B]: " + storeStats[1];
        infoForm.append(usedSpaceText);
        freeSpaceText = "\nVolné[B]: " + storeStats[2];
        infoForm.append(freeSpaceText);
        infoForm.setCommandListener(this);
        display.setCurrent(infoForm);
    }
    /**
     * Settings list with a single row, so settings index 0 is the only case handled.
     */
    public void nast(){
        settingsList = new List("Předvolby:", Choice.IMPLICIT);
        settingsList.append("Změna hesla", passIcon) ;
        settingsList.addCommand(selectCmd) ;
        settingsList.addCommand(backCmd) ;
        settingsList.setCommandListener(this);
        display.setCurrent(settingsList);
    }
    /**
     * Error alert shown for two seconds. It returns to the menu, or to the login form when no menu
     * has been built yet, such as on a failed login.
     */
    public void errorMessage(String title, String msg) {
        Alert error;
        error = new Alert(title, msg, null, AlertType.ERROR);
        error.setTimeout(2000);
        display.setCurrent(error, menuList != null ? menuList : loginForm); // před přihlášením není nabídka
    }

    /**
     * Info alert shown for three seconds that always returns to menuList. Callers build the menu
     * first where needed.
     */
    public void showMessage(String title, String msg) {
        Alert infoMsg;
        infoMsg = new Alert(title, msg, null, AlertType.INFO);
        infoMsg.setTimeout(3000);
        display.setCurrent(infoMsg, menuList);
    }

    /**
     * Obtains the Display, clears the form, and offers log-in when a store exists or create
     * otherwise. MIDP ignores adding a command that a screen already has, so repeated calls do not
     * duplicate a command.
     */
    public void getLoginForm() {
        display = Display.getDisplay(this);
        loginForm.deleteAll();
        loggedIn = false;
        hasAccount = store.storeExists();
        if (hasAccount) {
            loginForm.addCommand(loginCmd);
        } else {
            loginForm.addCommand(createCmd);
        }
        loginForm.append(loginField);
        loginForm.append(passwordField);
        loginForm.addCommand(exitCmd);
        loginForm.setCommandListener(this);
        display.setCurrent(loginForm);
    }

    /**
     * Decrypts the stored login and password and requires both to be equal to the typed values. A
     * match opens the menu; a mismatch goes to tryAgain, and an exception gives an error alert.
     */
    public void validateUser(String userName, String pass) {
        if (!loggedIn) {
            try {
                ZaznamMPM access = store.readAccessEntry();
                String login = access.getLogin();
                String password = access.getHeslo();
                String loginDecr = cipher.decryptStringWithAes(login);
                String passwordDecr = cipher.decryptStringWithAes(password);
                if (userName.equals(loginDecr) && pass.equals(passwordDecr))
                {
                    loggedIn = true;
                    menu();
                } else {
                loggedIn = false;
                tryAgain();
                }

            } catch (Exception ex) {
               errorMessage("Chyba",ex.getMessage() + " v ověření loginu");
                }
        }
    }

    /**
     * Encrypts both values and stores them as the access entry. addAccessEntry returns the new id,
     * or -1 on failure, in which case the login form is rebuilt.
     */
    public void registerUser(String username, String pass) {
        int id = 0;
        try {
            String password = cipher.encryptStringWithAes(pass);
            username = cipher.encryptStringWithAes(username);
            id = store.addAccessEntry(username, password);
            String message = "Přístupový účet: " + id + ": " + desifruj(username);
            if (id != -1) {
                menu();
                showMessage("Registrován ", message);
            } else {
                getLoginForm();
                errorMessage("Chyba", "při vytváření účtu");
            }
        } catch (Exception ex) {
            errorMessage("Chyba:", ex.getMessage() + " chyba v registraci");
        }
    }

    /**
     * The alert stays up until dismissed. Both fields are emptied so the next attempt starts
     * blank.
     */
    public void tryAgain() {
        Alert retryAlert;
        retryAlert = new Alert("Neplatné přihlášení!", "Takže znovu...", null, AlertType.ERROR);
        retryAlert.setTimeout(Alert.FOREVER);
        loginField.setString("");
        passwordField.setString("");
        display.setCurrent(retryAlert, loginForm);
    }

    // On failure returns the exception's short tag and message instead of the ciphertext
    public String sifruj(String konverze)
    {
          // Callers store whatever comes back, so on failure a tag such as "sbe:" followed by the
          // message ends up in the record field.
          try{
              konverze = cipher.encryptStringWithAes(konverze);
          }
          catch(ShortBufferException sbe){
              konverze = "sbe:"+ sbe.getMessage();
          }catch(IllegalBlockSizeException ibse){
              konverze = "ibse:"+ ibse.getMessage();
          }catch(BadPaddingException bpe){
              konverze = "bpe:"+ bpe.getMessage();
          }catch(DataLengthException dle){
              konverze = "dle:"+ dle.getMessage();
          }catch(IllegalStateException ise){
              konverze = "ise:" + ise.getMessage();
          }catch(InvalidCipherTextException icte){
              konverze = "icte:"+ icte.getMessage();
          }
        return konverze;
    }

    /**
     * Mirrors sifruj. On failure the returned tag and message are displayed or compared in place
     * of plain text, so an equality check against them does not match.
     */
    public String desifruj(String konverze){
        try{
            konverze = cipher.decryptStringWithAes(konverze);
        }catch(ShortBufferException sbe){
              konverze = "sbe:"+ sbe.getMessage();
        }catch(IllegalBlockSizeException ibse){
              konverze = "ibse:"+ ibse.getMessage();
          }catch(BadPaddingException bpe){
              konverze = "bpe:"+ bpe.getMessage();
          }catch(DataLengthException dle){
              konverze = "dle:"+ dle.getMessage();
          }catch(IllegalStateException ise){
              konverze = "ise:"+ ise.getMessage();
          }catch(InvalidCipherTextException icte){
              konverze = "icte:"+ icte.getMessage();
          }
        return konverze;
    }
}
