/*
 * Keeps a password manager on the phone: each record holds a service name, a login and a password,
 * with the login and password encrypted by one shared CrypterBC before they reach the RMS store
 * behind Database, and decrypted only when shown or edited. startApp opens a login or
 * account-creation form, and after a successful check the main menu leads to adding, listing,
 * searching, editing or deleting records, XML export and import, changing the access credentials,
 * and statistics. One listener, commandAction, receives every command and picks a branch by the
 * command label together with the screen that raised it. The screens share state through fields:
 * the key of the record being viewed, arrays mapping list rows to record keys, a flag remembering
 * whether a record came from the full list or from a search, and pending values held while a
 * replacement is confirmed. Many database accesses are wrapped in openOrCreateRMS and closeRMS.
 */
package DalroTra;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/* 
 * The main flow of app, forms
 */
public class DalroTra_2 extends MIDlet implements CommandListener {

    /**
     * One store object serves every screen, and most methods open and close it around each access
     * instead of keeping it open.
     */
    private Database db = new Database();
    /**
     * The same crypter encrypts and decrypts every login and password, renders records through
     * ToString, and is passed to XML export and import, so stored values are read back only with
     * this key.
     */
    private CrypterBC crypter = new CrypterBC("YOUR_AES_KEY_16B");
    /**
     * Set by getLoginForm; when true the login form offers the login command, otherwise the create
     * command.
     */
    private boolean exRMS;
    /**
     * validateUser checks credentials only while this is false; getLoginForm resets it to false.
     */
    private boolean prihlasen = false;
    private Display display;
    private TextField tfUserName,  tfPassword;
    private TextField tfItemAddNazev,  tfItemAddLogin,  tfItemAddHeslo;
    private TextField tfItemEdNazev,  tfItemEdLogin,  tfItemEdHeslo;
    private TextField tfItemVypNazev,  tfItemVypLogin,  tfItemVypHeslo,  tfItemVypDatum;
    private TextField tfItemHledText;
    private TextField tfItemAddEdNazev,  tfItemAddEdLogin,  tfItemAddEdHeslo;
    private StringItem siItemVypNazev,  siItemVypLogin,  siItemVypHeslo,  siItemVypDatum;
    private Form frmLog;
    private Form frmAdd;
    private Form frmEd;
    private Form frmVypis;
    private Form frmWarn;
    private Form frmReplace;
    private Form frmInfo;
    private Form frmSearch;
    private Form frmChangePass;
    private Form frmChangeKey;
    private Form frmSynchro;
    private TextField tfChangeLog;
    private TextField tfChangePas;
    private TextField tfChangeKey;
    private String strInfo,  strZaz,  strVer,  strBaObs,  strVol;
    private List lstMenu;
    private List lstNast;
    private List lstSeznam;
    private List lstOper;
    private List lstNalezy;
    private List lstSynchro;
    /**
     * Parallel to the rows of lstSeznam: row i shows the record whose key is poleIndZob[i], so a
     * selected row index is turned into a record key here.
     */
    private int[] poleIndZob;
    /**
     * The same row-to-key mapping as poleIndZob, but for lstNalezy, rebuilt on every showHledList
     * call.
     */
    private int[] poleIndHled;
    /**
     * Key of the record in the detail form; edit, delete and the operations list all act on this
     * key.
     */
    private int vybKlic;
    /**
     * Last record loaded for the detail form, reused when the user goes back from the operations
     * list.
     */
    private ZaznamMPM vybZaz;
    /**
     * Last search result, kept so going back from a detail or edit form can show the results again
     * without querying the store.
     */
    private ZaznamMPM[] searchSave;
    /**
     * Row to preselect when a list is rebuilt; -1 means none. Reset after edits, deletes and new
     * searches so it does not point at a row that may have moved.
     */
    private int vybIndexSeznamu = -1;
    /**
     * 1 when the detail form was reached from the full list, 2 when reached from a search; Back
     * from the detail and edit forms uses it to choose the return screen.
     */
    private int Akce = 0;
    /**
     * Key of the existing record that addItem found to clash with a new one; shown only in an
     * error message.
     */
    private int prepisovany = -1;
    /**
     * Existing record loaded by addItem when a clash is found; the OK branch on frmReplace
     * overwrites its fields.
     */
    private ZaznamMPM prepZaznam = null;
    /**
     * nahrNazev, nahrLogin and nahrHeslo hold the new values, with login and password already
     * encrypted, until the user confirms or cancels the replacement.
     */
    private String nahrNazev = "";
    private String nahrLogin = "";
    private String nahrHeslo = "";
    private String sk;
    /**
     * commandAction matches commands by their label text, not by object, so a label shared by
     * several commands (such as "Zpět") is told apart only by the source screen.
     */
    private Command cmdLogin,  cmdCreate,  cmdKonec;
    private Command cmdSelect,  cmdCancel,  cmdOK,  cmdZpet,  cmdSave,  cmdVolby,  cmdPridej,
            cmdZobraz,  cmdHledej,  cmdOdeber,  cmdUprav,  cmdStav,  cmdSynchro,  cmdNast,  cmdHelp,  cmdAbout;
    /**
     * Icons for list rows; any that fail to load stay null and the row is shown as text only.
     */
    Image img_pridej;
    Image img_zobraz;
    Image img_hledej;
    Image img_odeber;
    Image img_uprav;
    Image img_synchro;
    Image img_konec;
    Image img_info;
    Image img_nast;
    Image img_pass;
    Image img_exp;
    Image img_imp;

    /**
     * Builds the text fields, commands and fixed forms once; lists are rebuilt on each visit. The
     * Display is not obtained here but in getLoginForm, so no show method works before startApp
     * has run.
     */
    public DalroTra_2() {


        // The login and password fields hold at most 12 characters, which limits the access
        // credentials a user can type.
        tfUserName = new TextField("Přihl.jméno:", "", 12, TextField.ANY);
        tfPassword = new TextField("Přihl.heslo:", "", 12, TextField.PASSWORD);

        tfItemAddNazev = new TextField("Název služby:", "", 20, TextField.ANY);
        tfItemAddLogin = new TextField("Uživ.jméno:", "", 25, TextField.ANY);
        tfItemAddHeslo = new TextField("Heslo:", "", 16, TextField.PASSWORD);

        tfItemEdNazev = new TextField("Nový název:", "", 20, TextField.ANY);
        tfItemEdLogin = new TextField("Nové jméno:", "", 25, TextField.ANY);
        // Unlike the add form, the edit password field uses ANY, so the decrypted password put
        // into it is shown in plain text.
        tfItemEdHeslo = new TextField("Nové heslo:", "", 16, TextField.ANY);

        tfItemAddEdNazev = new TextField("Nový název:", "", 20, TextField.ANY);
        tfItemAddEdLogin = new TextField("Nové jméno:", "", 25, TextField.ANY);
        tfItemAddEdHeslo = new TextField("Nové heslo:", "", 16, TextField.ANY);

        tfItemVypNazev = new TextField("Název služby:", "", 20, TextField.ANY);
        tfItemVypLogin = new TextField("Uživ.jméno:", "", 25, TextField.ANY);
        tfItemVypHeslo = new TextField("Heslo:", "", 16, TextField.ANY);
        tfItemVypDatum = new TextField("Změněno:", "", 19, TextField.ANY);

        tfItemHledText = new TextField("Hledat:", "", 12, TextField.ANY);

        tfChangeLog = new TextField("Nové jméno:", "", 25, TextField.ANY);
        tfChangePas = new TextField("Nové heslo:", "", 16, TextField.ANY);
        tfChangeKey = new TextField("Nový klíč:", "", 20, TextField.ANY);

        // All icons load in one try block: if one fails, the remaining ones are skipped and stay
        // null.
        try {
            img_zobraz = Image.createImage("/imgs/icView.png");
            img_hledej = Image.createImage("/imgs/icSearch.png");
            img_pridej = Image.createImage("/imgs/icPlus.png");
            img_uprav = Image.createImage("/imgs/icPlusMinus.png");
            img_odeber = Image.createImage("/imgs/icDelete.png");
            img_synchro = Image.createImage("/imgs/icSync.png");
            img_info = Image.createImage("/imgs/icInfo.png");
            img_nast = Image.createImage("/imgs/icOpt.png");
            img_konec = Image.createImage("/imgs/icClose.png");
            img_pass = Image.createImage("/imgs/icPass.png");
            img_exp = Image.createImage("/imgs/icExport.png");
            img_imp = Image.createImage("/imgs/icImport.png");

        } catch (Exception e) {
        }

        cmdKonec = new Command("Konec", Command.EXIT, 0);
        cmdLogin = new Command("Přihlásit", Command.OK, 0);
        cmdCreate = new Command("Vytvořit", Command.OK, 0);
        cmdSelect = new Command("Vybrat", Command.OK, 0);
        cmdOK = new Command("OK", Command.OK, 1);
        cmdVolby = new Command("Volby", Command.ITEM, 1);
        cmdSave = new Command("Uložit", Command.OK, 1);
        cmdZpet = new Command("Zpět", Command.BACK, 1);
        cmdCancel = new Command("Zrušit", Command.CANCEL, 1);
        cmdHledej = new Command("Hledat", Command.SCREEN, 1);


        // The login form gets no items or commands here; getLoginForm fills it, because the
        // command it needs depends on whether the store exists.
        frmLog = new Form("Přihlášení");
        frmAdd = new Form("Zadání údajů:");
        frmAdd.addCommand(cmdZpet);
        frmAdd.addCommand(cmdOK);
        frmAdd.append(tfItemAddNazev);
        frmAdd.append(tfItemAddLogin);
        frmAdd.append(tfItemAddHeslo);

        frmEd = new Form("Editace údajů:");
        frmEd.addCommand(cmdZpet);
        frmEd.addCommand(cmdOK);
        frmEd.append(tfItemEdNazev);
        frmEd.append(tfItemEdLogin);
        frmEd.append(tfItemEdHeslo);

        // Its content is filled per record by vyplnItemy; only the commands are fixed.
        frmVypis = new Form("Údaje záznamu:");

        frmVypis.addCommand(cmdZpet);
        frmVypis.addCommand(cmdVolby);

        // frmWarn and frmReplace get their text appended just before they are shown, and their
        // branches in commandAction clear them with deleteAll so messages do not pile up.
        frmWarn = new Form("Upozornění:");
        frmWarn.addCommand(cmdOK);
        frmWarn.addCommand(cmdCancel);
        frmReplace = new Form("Nahrazení:");
        frmReplace.addCommand(cmdOK);
        frmReplace.addCommand(cmdCancel);

        frmSearch = new Form("Hledání:");
        frmSearch.addCommand(cmdZpet);
        frmSearch.addCommand(cmdHledej);
        frmSearch.append(tfItemHledText);

        frmChangePass = new Form("Změna přístupu:");
        frmChangePass.addCommand(cmdOK);
        frmChangePass.addCommand(cmdCancel);
        frmChangePass.append(tfChangeLog);
        frmChangePass.append(tfChangePas);

        // Export or import output is appended before showing, and both of its commands clear it
        // again.
        frmSynchro = new Form("Synchronizace");
        frmSynchro.addCommand(cmdOK);
        frmSynchro.addCommand(cmdZpet);
    }

    /**
     * Default start method
     */
    public void startApp() {
        // Under the MIDP lifecycle startApp also runs on resume from pause, so resuming goes back
        // to the login form with the login flag reset.
        getLoginForm();
    }

    /**
     * Each show method re-attaches this MIDlet as the listener before making its screen current.
     */
    public void showAddForm() {
        frmAdd.setCommandListener(this);
        display.setCurrent(frmAdd);
    }

    public void showEdForm() {
        frmEd.setCommandListener(this);
        display.setCurrent(frmEd);
    }

    public void showWarnForm() {
        frmWarn.setCommandListener(this);
        display.setCurrent(frmWarn);
    }

    public void showReplaceForm() {
        frmReplace.setCommandListener(this);
        display.setCurrent(frmReplace);
    }

    public void showSynchroForm() {
        frmSynchro.setCommandListener(this);
        display.setCurrent(frmSynchro);
    }

    public void showChangePassForm() {
        frmChangePass.setCommandListener(this);
        display.setCurrent(frmChangePass);
    }

    /**
     * Method for new item adding 
     * @param inNazev name
     * @param inLogin login
     * @param inHeslo password
     */
    public void addItem(String inNazev, String inLogin, String inHeslo) {
        // The login and password arguments arrive already encrypted by the caller. The next id is
        // fetched first; if an equal record is found it is not used, and the user is asked on
        // frmReplace whether to overwrite the existing record instead.
        db.openOrCreateRMS();
        int inNextItemId = db.vratIdProDalsi();
        db.closeRMS();
        long inLDate = vratLongDatum();
        ZaznamMPM pridavany = new ZaznamMPM(inNextItemId, inNazev, inLogin, inHeslo, inLDate);
        boolean vlozeno = false;
        // exz is the key of a stored record with the same name and the same stored login, or -1
        // when there is none.
        int exz = existujeZaznam(pridavany);
        if (exz == -1) {
            db.openOrCreateRMS();
            vlozeno = db.vlozZaznam(inNextItemId, pridavany);
            db.closeRMS();
            // The menu becomes current before the alert, so after the alert times out the fresh
            // menu is shown; showMessage always returns to lstMenu.
            menu();
            if (vlozeno) {
                showMessage("Vloženo:", pridavany.ToStringLong(crypter));
            } else {
                errorMessage("Chyba:", "Nevloženo!");

            }
        } else {
            db.openOrCreateRMS();
            // The existing record is kept in prepZaznam for the OK branch of frmReplace, which
            // writes the pending values into it.
            prepZaznam = db.vratZaznam(exz);

            db.closeRMS();
            prepisovany = exz;

            // The pending values are copied from the new record, so login and password stay in
            // their encrypted form.
            nahrNazev = pridavany.getNazev();
            nahrLogin = pridavany.getLogin();
            nahrHeslo = pridavany.getHeslo();
            // The question is appended to frmReplace; both its Zrušit and OK branches call
            // deleteAll, so it does not stay for the next clash.
            frmReplace.append(prepZaznam.ToString(crypter) + " už existuje. Chcete jej přepsat?");
            showReplaceForm();
        }
    }

    /**
     * checks if myItem already exists in the current db
     * @param novy myItem that's being tested
     * @return key of myItem found or "-1" if not found
     */
    public int existujeZaznam(ZaznamMPM novy) {
        // Asks the store for candidates by name through vratHledaneZaznamy, then keeps only those
        // whose name and stored login are both exactly equal to those of the new record.
        int navrat = -1;
        int klicStejneho = -1;
        String porNazev = novy.getNazev();
        String porLogin = novy.getLogin();
        ZaznamMPM[] ppn;
        try {
            db.openOrCreateRMS();
            ppn = db.vratHledaneZaznamy(porNazev);
            db.closeRMS();
            // If several candidates match, the key of the last one in the array wins.
            for (int i = 0; i < ppn.length; i++) {
                if (ppn[i].getNazev().equals(porNazev)) {
                    if (ppn[i].getLogin().equals(porLogin)) {
                        klicStejneho = ppn[i].getKlic();
                    }
                }
            }
            if (klicStejneho != -1) {
                navrat = klicStejneho;
            } else {
                navrat = -1;
            }
        } catch (Exception e) {
            errorMessage("Chyba", "při hledání podobných záznamů");
        }
        ppn = null;
        return navrat;

    }

    /**
     * Edits myItem identified by "index"
     * @param index key of the edited myItem
     * @param inNn new name
     * @param inNl new login
     * @param inNh new password
     */
    public void editItem(int index, String inNn, String inNl, String inNh) {
        // Callers pass the new login and password already encrypted, so the comparison is between
        // stored strings. If all three match, nothing is written; otherwise only the differing
        // fields are set, the change time is stamped and the record is written back under the same
        // key.
        ZaznamMPM upr = db.vratZaznam(index);
        if (upr.getNazev().equals(inNn) && upr.getLogin().equals(inNl) && upr.getHeslo().equals(inNh)) {
            showMessage("Update netřeba:", "Zadané hodnoty jsou stejné jako původní!");
        } else {
            if (!upr.getNazev().equals(inNn)) {
                upr.setNazev(inNn);
            }
            if (!upr.getLogin().equals(inNl)) {
                upr.setLogin(inNl);
            }
            if (!upr.getHeslo().equals(inNh)) {
                upr.setHeslo(inNh);
            }
            long lDate = vratLongDatum();
            upr.setDatumZmeny(lDate);

            boolean upraveno = db.upravZaznam(index, upr);
            if (upraveno) {
                // The name is stored in plain form, so only the login needs desifruj for the
                // message.
                showMessage("Nahrazeno:", "Název: " + upr.getNazev() + " Login: " + desifruj(upr.getLogin()));
                // Clears the preselected row, since the edited record may sort to a different
                // position in the list.
                vybIndexSeznamu = -1;
            } else {
                errorMessage("Chyba:", "Neupraveno!");
            }

        }


    }

    /**
     * Deletes myItem identified by "index"
     * @param index key of the myItem to delete
     */
    public void deleteItem(int index) {

        // odeberZaznam returns the removed record, used for the message, or null when nothing was
        // removed.
        ZaznamMPM maz = db.odeberZaznam(index);

        if (maz != null) {
            showMessage("Odebráno:", maz.ToString(crypter));
            vybIndexSeznamu = -1;
        } else {
            errorMessage("Chyba:", "Neodebráno!");
        }
    }

    /**
     * Edits login,password access to database
     */
    public void editLogPass(String nLogin, String nHeslo) {
        // Compares the new plaintext credentials against the decrypted stored ones; when they are
        // the same nothing is written, otherwise both are encrypted and the access record is
        // replaced.
        try {
            db.openOrCreateRMS();
            ZaznamMPM puv = db.vratPristupZaznam();
            String puvLog = puv.getLogin();
            puvLog = desifruj(puvLog);
            String puvPas = puv.getHeslo();
            puvPas = desifruj(puvPas);


            if (nLogin.equals(puvLog) && nHeslo.equals(puvPas)) {
                nast();
                showMessage("Nenahrazeno", "Údaje stejné jako původní");
            } else {
                nLogin = sifruj(nLogin);
                nHeslo = sifruj(nHeslo);
                // The access record is built with key 1 and the marker name "!LogPass", with login
                // and password encrypted and the current time as change date.
                ZaznamMPM novyPrist = new ZaznamMPM(1, "!LogPass", nLogin, nHeslo, vratLongDatum());
                db.upravPristupZaznam(novyPrist);
                nast();
                showMessage("Nahrazeno:", "Nový přístup: " + desifruj(nLogin));
            }
            db.closeRMS();
        } catch (Exception e) {
            errorMessage("Chyba:", e.getMessage() + " při nahrazení logpassu");
        }
    }

    /**
     * Shows all entries (myItem-s) in db
     */
    public void showItems() {
        // Loads all records in sorted order and hands them to showItemList; any exception shows an
        // alert instead of the list.
        ZaznamMPM[] poleVracenych = null;
        try {
            db.openOrCreateRMS();
            poleVracenych = db.vratSerazeneZaznamy();
            db.closeRMS();
            showItemList(poleVracenych);
        } catch (Exception e) {
            errorMessage("Chyba:", e.getMessage() + " zobrazení záznamů");
        }
    }

    /**
     * Shows list of myItems
     * @param poleVracenych list data
     */
    public void showItemList(ZaznamMPM[] poleVracenych) {
        // A new List is built on each call, one row per record rendered through ToString with the
        // crypter, and each row's record key goes into poleIndZob at the same index.
        lstSeznam = new List("Seznam záznamů:", List.IMPLICIT);
        poleIndZob = new int[poleVracenych.length];
        for (int i = 0; i < poleVracenych.length; i++) {
            lstSeznam.append(poleVracenych[i].ToString(crypter), null);
            poleIndZob[i] = poleVracenych[i].getKlic();
        }


        // Restores the row the user last opened, so going back from a detail view keeps the place
        // in the list.
        if (vybIndexSeznamu != -1) {
            lstSeznam.setSelectedIndex(vybIndexSeznamu, true);
        }
        lstSeznam.addCommand(cmdZpet);

        // Vybrat is added only when there is at least one row, so the select branch in
        // commandAction is not reached from an empty list.
        if (poleVracenych.length > 0) {
            lstSeznam.addCommand(cmdSelect);
        }
        lstSeznam.setCommandListener(this);
        display.setCurrent(lstSeznam);
    }
    
    /**
     * Appends the name, the decrypted login and password, and the change time formatted by
     * DateConverter as separate strings; it does not clear the form, so the caller must do that
     * first.
     */
    public void vyplnItemy(ZaznamMPM inZaznam){
     try{
         String naz = inZaznam.getNazev();
        frmVypis.append("Název služby:");
        frmVypis.append("\n" + naz);

        String log = inZaznam.getLogin();
        log = desifruj(log);
        frmVypis.append("\n\nUživatelské jméno:");
        frmVypis.append("\n" + log);

        String pas = inZaznam.getHeslo();
        pas = desifruj(pas);
        frmVypis.append("\n\nHeslo:");
        frmVypis.append("\n" + pas);

        long lDat = inZaznam.getDatumZmeny();
        String sDat = DateConverter.timeDateToString(lDat);
        frmVypis.append("\n\nZměněno: " + sDat);
      }catch(Exception e){
         errorMessage("Chyba",e.getMessage() + " plnění výpis formu");
     }
    }

    /**
     * vyplnItemy appends several items, so any earlier record on the form makes its size above 1
     * and it is cleared before refilling; on first use the form is empty and is filled directly.
     */
    public void showItemDetails(ZaznamMPM inZaznam) {
        if (inZaznam == null) {
            errorMessage("Chyba:", "nullový záznam");
        }
        try{
            
            if(frmVypis.size() > 1){
               frmVypis.deleteAll();
               vyplnItemy(inZaznam);
            }
            else{
                vyplnItemy(inZaznam);
            }
            // The key is stored in vybKlic so the operations list and the edit and delete branches
            // work on this record.
            int kli = inZaznam.getKlic();   // klic
            vybKlic = kli;
            
            frmVypis.setCommandListener(this);
            display.setCurrent(frmVypis);
        }catch(Exception e){
          errorMessage("Chyba:",e.getMessage() + "vypis formu");
                }
    }

    /**
     * Row 0 is edit and row 1 is delete; the switch in the Vybrat branch for lstOper relies on
     * this order.
     */
    public void showOperList() {
        lstOper = new List("Zvolte operaci:", List.IMPLICIT);
        lstOper.append("Upravit", img_uprav);
        lstOper.append("Odebrat", img_odeber);
        lstOper.addCommand(cmdZpet);
        lstOper.addCommand(cmdSelect);
        lstOper.setCommandListener(this);
        display.setCurrent(lstOper);
    
    }

    public void showSearchForm() {
        frmSearch.setCommandListener(this);
        display.setCurrent(frmSearch);
    }

    /**
     * Clears the preselected row, queries the store with the typed text, keeps the result in
     * searchSave, then either shows the results or a not-found alert when the array is empty.
     */
    public void searchItems(String hledText) {
        ZaznamMPM[] poleNajitych = null;
        vybIndexSeznamu = -1;
        try {
            db.openOrCreateRMS();
            poleNajitych = db.vratHledaneZaznamy(hledText);
            // The result is saved before closing the store so Back from a detail or edit form can
            // show it again.
            searchSave = poleNajitych;
            db.closeRMS();
        } catch (Exception e) {
            errorMessage("Chyba", e.getMessage() + " volání hledání " + hledText);
        }

        if (poleNajitych.length > 0) {
            try {
                showHledList(poleNajitych);
            } catch (Exception e) {
                errorMessage("Chyba:", e.getMessage() + " zobrazení hled. záznamů");
            }
        } else {
            errorMessage("Nenalezeno:", "Záznam začínající na: \"" + hledText + "\" nenalezen!");
        }
    }

    /**
     * Works like showItemList but fills lstNalezy and poleIndHled, so row i of the results maps to
     * key poleIndHled[i].
     */
    public void showHledList(ZaznamMPM[] poleNajitych) {
            lstNalezy = new List("Najité záznamy:", List.IMPLICIT);
            int pocet = poleNajitych.length;
            if (pocet == 0) {
                errorMessage("Chyba", " při předání do showHledList");

            }
            poleIndHled = new int[pocet];
            for (int i = 0; i < pocet; i++) {
                lstNalezy.append(poleNajitych[i].ToString(crypter), null);
                poleIndHled[i] = poleNajitych[i].getKlic();
            }

            lstNalezy.addCommand(cmdZpet);
            if (poleNajitych.length > 0) {
                lstNalezy.addCommand(cmdSelect);
            }
            if (vybIndexSeznamu != -1) {
                lstNalezy.setSelectedIndex(vybIndexSeznamu, true);
            }

            lstNalezy.setCommandListener(this);
            display.setCurrent(lstNalezy);
    }

    public void pauseApp() {
    }

    /**
     * notifyDestroyed tells the platform the MIDlet has ended; this is also reached from the Konec
     * command and the last menu row.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * method that hosts major flow of app, controls command actions
     * @param c the command being perfored
     * @param d the Displayable causer of action
     */
    public void commandAction(Command c, Displayable d) {
        // Branches are tested in order and the first match wins: "Konec" is handled first on every
        // screen, and the remaining branches need both the label and the source screen to match.
        String label = c.getLabel();

        if (label.equals("Konec")) {
            destroyApp(true);
        } else if (d == frmLog && label.equals("Přihlásit")) {
            String porLogin = "";
            String porPass = "";
            try {
                porLogin = tfUserName.getString();
                porPass = tfPassword.getString();

            } catch (Exception e) {
                errorMessage("Chyba:", e.getMessage() + " načítání loginu");
            }

            validateUser(porLogin, porPass);
        } else if (d == frmLog && label.equals("Vytvořit")) {
            String vklLogin = "";
            String vklPass = "";
            try {
                vklLogin = tfUserName.getString();
                vklPass = tfPassword.getString();

            } catch (Exception e) {
                errorMessage("Chyba:", e.getMessage() + " načítání creatu");
            }
            registerUser(vklLogin, vklPass);
        } else if (label.equals("Zpět") && d == frmInfo) {
            menu();
        } else if (label.equals("Zpět") && d == frmAdd) {//Zpět přidání položky
            menu();
        } else if (label.equals("OK") && d == frmAdd) {
            try {
                String vklNazev = tfItemAddNazev.getString();
                String vklLogin = tfItemAddLogin.getString();
                String vklHeslo = tfItemAddHeslo.getString();

                vklLogin = sifruj(vklLogin);
                vklHeslo = sifruj(vklHeslo);

                addItem(vklNazev, vklLogin, vklHeslo);

                tfItemAddNazev.setString("");
                tfItemAddLogin.setString("");
                tfItemAddHeslo.setString("");
            } catch (Exception e) {
                errorMessage("Chyba:", e.getMessage() + "přidávání záznamu");
            }
        } else if (label.equals("Zrušit") && d == frmReplace) {
            frmReplace.deleteAll();
            showAddForm();
        } else if (label.equals("OK") && d == frmReplace) {
            try {
                if (prepZaznam != null) {
                    int inK = prepZaznam.getKlic();
                    prepZaznam.setNazev(nahrNazev);
                    prepZaznam.setLogin(nahrLogin);
                    prepZaznam.setHeslo(nahrHeslo);
                    String inN = prepZaznam.getNazev();
                    String inL = prepZaznam.getLogin();
                    String inH = prepZaznam.getHeslo();
                    editItem(inK, inN, inL, inH); //+message show
                    menu();
                    frmReplace.deleteAll();
                    showMessage("Nahrazeno: ", prepZaznam.ToStringLong(crypter));
                } else {
                    showReplaceForm();
                    errorMessage("Chyba", "špatný klíč: " + prepisovany);
                }
            } catch (Exception e) {
                errorMessage("Chyba", "Při pokusu přepsat záznam.");
            }
           //VYPIS****************************************************
        } else if (label.equals("Zpět") && d == lstSeznam) {//Zpět z vypisu
            vybIndexSeznamu = -1;
            menu();
        } else if (label.equals("Vybrat") && d == lstSeznam) {
            try {
                int indVyb = lstSeznam.getSelectedIndex();
                vybIndexSeznamu = indVyb;
                db.openOrCreateRMS();
                int indAkt = poleIndZob[indVyb];
                vybZaz = db.vratZaznam(indAkt);
                db.closeRMS();
                showItemDetails(vybZaz);

            } catch (Exception e) {
                errorMessage("Chyba", "vypis detailu");
            }
        } else if (d == frmVypis && label.equals("Zpět") && Akce == 1) {
            showItems();
        } else if (d == frmVypis && label.equals("Zpět") && Akce == 2) {
            // Shows the saved results without a new query, or the search form when nothing was
            // saved.
            if (searchSave != null) {
                showHledList(searchSave);
            } else {
                showSearchForm();
            }

        } else if (d == frmVypis && label.equals("Volby")) {
            showOperList();
        } else if (d == lstOper && label.equals("Zpět")) {
            if (vybZaz != null) {
                showItemDetails(vybZaz);
            } else {
                menu();
            }
        } else if (d == lstOper && label.equals("Vybrat")) {
            int vyber = lstOper.getSelectedIndex();
            switch (vyber) {
                case 0:
                    // Row 0 fills the edit form with the stored name and the decrypted login and
                    // password, so the user edits plain values; the form is shown even when
                    // loading fails.
                    try {
                        db.openOrCreateRMS();
                        ZaznamMPM upr = db.vratZaznam(vybKlic);
                        db.closeRMS();
                        tfItemEdNazev.setString(upr.getNazev());
                        String desifLogin = desifruj(upr.getLogin());
                        tfItemEdLogin.setString(desifLogin);
                        String desifHeslo = desifruj(upr.getHeslo());
                        tfItemEdHeslo.setString(desifHeslo);
                    } catch (Exception e) {
                        errorMessage("Chyba:", e.getMessage() + " načtení původního záznamu");

                    }
                    showEdForm();
                    break;
                case 1:

                    // Row 1 appends a confirmation text with the full record to frmWarn; the
                    // Zrušit and OK branches clear it again.
                    try {
                        db.openOrCreateRMS();
                        ZaznamMPM maz = db.vratZaznam(vybKlic);
                        db.closeRMS();
                        frmWarn.append("Chystáte se smazat: \n" + maz.ToStringLong(crypter) + "\n\nPotvrdit?");
                    } catch (Exception e) {
                        errorMessage("Chyba:", e.getMessage() + " načtení údajů mazaného");

                    }
                    showWarnForm();
                    break;
            }
            //EDIT*************************************
        } else if (d == frmEd && label.equals("Zpět") && Akce == 1) {
            showItems();
        } else if (d == frmEd && label.equals("Zpět") && Akce == 2) {
            if (searchSave.length > 0) {
                showHledList(searchSave);
            } else {
                showSearchForm();
            }

        } else if (d == frmEd && label.equals("OK")) {
            try {
                String upNazev = tfItemEdNazev.getString();
                String upLogin = tfItemEdLogin.getString();
                String upHeslo = tfItemEdHeslo.getString();
                upLogin = sifruj(upLogin);
                upHeslo = sifruj(upHeslo);

                editItem(vybKlic, upNazev, upLogin, upHeslo); // message show
            } catch (Exception e) {
                errorMessage("Chyba:", e.getMessage() + "úprava záznamu");
            }
        } else if (d == frmWarn && label.equals("Zrušit")) {
            frmWarn.deleteAll();
            showItems();
        } else if (d == frmWarn && label.equals("OK")) {
            deleteItem(vybKlic);

            //rušení formu
            frmWarn.deleteAll();
        //HLEDÁNÍ ***************************************
        } else if (d == frmSearch && label.equals("Zpět")) {
            vybIndexSeznamu = -1;
            menu();

        } else if (d == frmSearch && label.equals("Hledat")) {
            try {
                String hledText = tfItemHledText.getString();
                searchItems(hledText);

                tfItemHledText.setString("");

            } catch (Exception e) {
                errorMessage("Chyba", e.getMessage() + " zadání hledání");
            }



        } else if (d == lstNalezy && label.equals("Zpět")) {
            showSearchForm();
        } else if (d == lstNalezy && label.equals("Vybrat")) {
            int indVyb = lstNalezy.getSelectedIndex();
            vybIndexSeznamu = indVyb;
            db.openOrCreateRMS();
            int indAkt = poleIndHled[indVyb];
            vybZaz = db.vratZaznam(indAkt);
            db.closeRMS();
            showItemDetails(vybZaz);



        } else if (label.equals("Vybrat") && d == lstMenu) {
            int index = lstMenu.getSelectedIndex();
            switch (index) {
                case 0:
                    try {
                        showAddForm();
                    } catch (Exception e) {
                        errorMessage("Chyba:", e.getMessage() + " form pro přidání položky");
                    }
                    break;
                case 1:
                    // Akce is set here so the detail and edit forms later know which list to
                    // return to.
                    Akce = 1;
                    showItems();
                    break;
                case 2:
                    Akce = 2;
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
            }
        } else if (label.equals("Vybrat") && d == lstNast) {
            int index = lstNast.getSelectedIndex();
            switch (index) {
                case 0: //změna login/pass
                    // Fills the change form with the decrypted current access credentials, so the
                    // user edits plain text.
                    try {
                        db.openOrCreateRMS();
                        ZaznamMPM puvPrist = db.vratPristupZaznam();
                        db.closeRMS();
                        String puvLog = puvPrist.getLogin();
                        String puvPas = puvPrist.getHeslo();
                        puvLog = desifruj(puvLog);
                        puvPas = desifruj(puvPas);
                        tfChangeLog.setString(puvLog);
                        tfChangePas.setString(puvPas);
                        
                    } catch (Exception e) {
                        errorMessage("Chyba", e.getMessage() + " při ančítání původního logpass - před editací");
                    }
                    showChangePassForm();
                    break;


            }
        } else if (label.equals("Zpět") && d == lstNast) {
            menu();
        } else if (d == frmChangePass && label.equals("Zrušit")) {
            nast();
        } else if (d == frmChangePass && label.equals("OK")) {
            try {
                String nLogin = tfChangeLog.getString();
                String nHeslo = tfChangePas.getString();
                editLogPass(nLogin, nHeslo);

            } catch (Exception e) {
                errorMessage("Chyba:", e.getMessage() + " při vstupu z change formu");
            }
        } else if (d == lstSynchro && label.equals("Zpět")){
            menu();


        } else if (d == lstSynchro && label.equals("Vybrat")){
            int index = lstSynchro.getSelectedIndex();
            
            switch (index) {
                case 0:
                    try {
                        db.openOrCreateRMS();
                        // vytvorXmlProExport builds XML from the records using the crypter and
                        // returns the text, or null, which is reported as a failed export.
                        String xmle = db.vytvorXmlProExport(crypter);//vrátí naplněný string v XML formátu
                        if (xmle != null) {
                            frmSynchro.append("Do souboru na kartě uloženo:\n");
                            frmSynchro.append(xmle);
                            showSynchroForm();
                        } else {
                            errorMessage("Chyba", "Export neproběh v pořádku - soubor prázdný");
                        }
                        
                        db.closeRMS();
                    } catch (javax.crypto.ShortBufferException sbe) {
                        errorMessage("sbe:", "xml: " + sbe.getMessage());
                    } catch (javax.crypto.IllegalBlockSizeException ibse) {
                        errorMessage("sbe:", "xml: " + ibse.getMessage());
                    } catch (javax.crypto.BadPaddingException bpe) {
                        errorMessage("sbe:", "xml: " + bpe.getMessage());
                    } catch (org.bouncycastle.crypto.DataLengthException dle) {
                        errorMessage("sbe:", "xml: " + dle.getMessage());
                    } catch (java.lang.IllegalStateException ise) {
                        errorMessage("sbe:", "xml: " + ise.getMessage());
                    } catch (org.bouncycastle.crypto.InvalidCipherTextException icte) {
                        errorMessage("sbe:", "xml: " + icte.getMessage());
                    }
                    break;
                case 1:
                    try {
                        
                        // nactiDataXml loads records from XML with the crypter and returns a
                        // status text, which is shown on frmSynchro.
                        String hlas =  db.nactiDataXml(crypter);  //nacti data do localDb
                        frmSynchro.append(hlas);
                        showSynchroForm();
                    } catch (javax.crypto.ShortBufferException sbe){
                        errorMessage("sbe:", "xml: " + sbe.getMessage());
                    }catch (javax.crypto.IllegalBlockSizeException ibse) {
                        errorMessage("sbe:", "xml: " + ibse.getMessage());
                    } catch (javax.crypto.BadPaddingException bpe) {
                        errorMessage("sbe:", "xml: " + bpe.getMessage());
                    } catch (org.bouncycastle.crypto.DataLengthException dle) {
                        errorMessage("sbe:", "xml: " + dle.getMessage());
                    } catch (java.lang.IllegalStateException ise) {
                        errorMessage("sbe:", "xml: " + ise.getMessage());
                    } catch (org.bouncycastle.crypto.InvalidCipherTextException icte) {
                        errorMessage("sbe:", "xml: " + icte.getMessage());
                    }
                    break;
            }

            

        } else if (d == frmSynchro && label.equals("Zpět")){
            frmSynchro.deleteAll();
            menu();
        } else if (d == frmSynchro && label.equals("OK")){
            frmSynchro.deleteAll();
            menu();

        }
    }

    /**
     * Method returns actual date in long format
     */
    public long vratLongDatum() {
        // Returns the current time as milliseconds since the epoch, the value stored as a record's
        // change date.
        Date dat = new Date();
        long ldate = dat.getTime();
        return ldate;
    }

    /**
     * Shows main menu with options
     */
    public void menu() {
        // A fresh list is built on every visit; lstMenu is also the screen every alert returns to
        // once it exists.
        lstMenu = new List("Nabídka:", List.IMPLICIT);
        lstMenu.append("Přidej", img_pridej);
        lstMenu.append("Zobraz", img_zobraz);
        lstMenu.append("Hledej", img_hledej);
        lstMenu.append("Synchro", img_synchro);
        lstMenu.append("Nastavení", img_nast);
        lstMenu.append("Info", img_info);
        lstMenu.append("Konec", img_konec);
        // Exit is reachable both by the Konec command and by selecting the last row, which
        // commandAction maps to destroyApp.
        lstMenu.addCommand(cmdKonec);
        lstMenu.addCommand(cmdSelect);

        lstMenu.setCommandListener(this);
        display.setCurrent(lstMenu);
    }

    /**
     * Shows XML export/import options for synchro
     */
    public void synchro() {
        // Row 0 is export and row 1 is import, matching the switch in commandAction for
        // lstSynchro.
        lstSynchro = new List("Synchronizace:", List.IMPLICIT);
        lstSynchro.append("Exportovat XML", img_exp);
        lstSynchro.append("Importovat XML", img_imp);
        lstSynchro.addCommand(cmdSelect);
        lstSynchro.addCommand(cmdZpet);
        lstSynchro.setCommandListener(this);
        display.setCurrent(lstSynchro);
    }

    /**
     * Shows Info form
     */
    public void info() {
        // Builds a new info form on each visit with the record count and three store figures from
        // vratStavDat: data[0] as operations, data[1] as used bytes and data[2] as free bytes.
        strInfo = "DalroTra_v01: \nMobilní Správce Hesel \n(build 2011-08-21)\n";
        frmInfo = new Form("O aplikaci:");
        frmInfo.addCommand(cmdZpet);
        frmInfo.append(strInfo);

        int pocet = db.vratPocetZaznamu();
        int[] data = db.vratStavDat();
        frmInfo.append("\nStatistika:");
        strZaz = "\nZáznamů: " + pocet;
        frmInfo.append(strZaz);
        strVer = "\nOperací: " + data[0];
        frmInfo.append(strVer);
        strBaObs = "\nObsazené[B]: " + data[1];
        frmInfo.append(strBaObs);
        strVol = "\nVolné[B]: " + data[2];
        frmInfo.append(strVol);

        frmInfo.setCommandListener(this);
        display.setCurrent(frmInfo);
    }

    /**
     * Rebuilt on each visit; its one row leads to the credential change form.
     */
    public void nast() {
        lstNast = new List("Předvolby:", List.IMPLICIT);
        lstNast.append("Změna hesla", img_pass);
        lstNast.addCommand(cmdSelect);
        lstNast.addCommand(cmdZpet);
        lstNast.setCommandListener(this);
        display.setCurrent(lstNast);
    }

    /**
     * Shows error message dialog
     * @param popis error's description
     * @param ret message text
     */
    public void errorMessage(String popis, String ret) {
        // Shows the alert for 2 seconds, then returns to the menu once one has been built, or to
        // the login form before that.
        Alert error = new Alert(popis, ret, null, AlertType.ERROR);
        error.setTimeout(2000);
        display.setCurrent(error, lstMenu != null ? lstMenu : frmLog); // před přihlášením není nabídka

    }

    /**
     * Shows message dialog
     * @param popis message description
     * @param ret message text
     */
    public void showMessage(String popis, String ret) {
        // Shows the alert for 3 seconds, then always returns to lstMenu, so callers that want the
        // menu afterwards call menu() first.
        Alert hlaseni = new Alert(popis, ret, null, AlertType.INFO);
        hlaseni.setTimeout(3000);
        display.setCurrent(hlaseni, lstMenu);

    }

    /**
     * Shows login/register form
     */
    public void getLoginForm() {
        // Obtains the Display, removes the form's items and re-adds the fields, resets the login
        // flag, and adds the login or create command depending on whether the store already
        // exists.
        display = Display.getDisplay(this);
        frmLog.deleteAll();
        prihlasen = false;
        exRMS = db.existujeRMS();
        if (exRMS) {
            frmLog.addCommand(cmdLogin);

        } else {
            frmLog.addCommand(cmdCreate);
        }

        frmLog.append(tfUserName);
        frmLog.append(tfPassword);
        frmLog.addCommand(cmdKonec);

        frmLog.setCommandListener(this);

        display.setCurrent(frmLog);
    }

    /**
     * Validates login data to login
     */
    public void validateUser(String inLogin, String inPass) {
        // Runs only while not logged in: reads the access record, decrypts its login and password
        // and compares both exactly with the typed values; a match opens the menu, a mismatch
        // calls tryAgain.
        String ulLogin = "";
        String ulHeslo = "";
        if (!prihlasen) {
            try {
                ZaznamMPM prist = db.vratPristupZaznam();
                ulLogin = prist.getLogin();
                ulHeslo = prist.getHeslo();

                ulLogin = desifruj(ulLogin);
                ulHeslo = desifruj(ulHeslo);

                if (inLogin.equals(ulLogin) && inPass.equals(ulHeslo)) {
                    prihlasen = true;
                    menu();
                } else {
                    prihlasen = false;
                    tryAgain();
                }
            } catch (Exception e) {
                errorMessage("Chyba",e.getMessage() + " v ověření loginu");
            }
        }
    }

    /**
     * Registers login credentials into database
     */
    public void registerUser(String inUserName, String inPassword) {
        // Encrypts both values and stores them as the access record; nastavPristupZaznam returns
        // the new id, or -1 on failure, which leads back to the login form with an alert.
        try {

            int id = -1;
            inPassword = sifruj(inPassword);
            inUserName = sifruj(inUserName);

            id = db.nastavPristupZaznam(inUserName, inPassword);

            String zprava = "Přístupový účet: " + id + ": " + desifruj(inUserName);
            // The menu is made current before the message so the alert returns to it.
            if (id != -1) {
                menu();
                showMessage("Registrován ", zprava);
            } else {
                getLoginForm();
                errorMessage("Chyba", "při vytváření účtu");
            }
        } catch (Exception e) {
            errorMessage("Chyba:", e.getMessage() + " chyba v registraci");
        }
    }

    /**
     * Error messages creator when login doesn't proceed
     */
    public void tryAgain() {
        // FOREVER keeps the alert until the user dismisses it; both fields are emptied and the
        // login form is shown afterwards.
        Alert error = new Alert("Neplatné přihlášení!", "Takže znovu...", null, AlertType.ERROR);
        error.setTimeout(Alert.FOREVER);
        tfUserName.setString("");
        tfPassword.setString("");
        display.setCurrent(error, frmLog);
    }

    /**
     * Encrypting message sifruje string mocí default klíče.
     * @param inRetezec vstupní string, který se šifruje
     * @return String zašifrovaný, jinak stringová hlášky chyb šifrovacích
     */
    public String sifruj(String inRetezec) {
        // Returns the AES ciphertext string from the crypter; on any listed cipher exception it
        // returns a short tag and the exception message instead, so it never throws these and
        // callers always get a string.
        try {
           return crypter.encryptStringWithAes(inRetezec);
        } catch (javax.crypto.ShortBufferException sbe) {
            return "sbe:" + sbe.getMessage();
        } catch (javax.crypto.IllegalBlockSizeException ibse) {
            return "ibse:" + ibse.getMessage();
        } catch (javax.crypto.BadPaddingException bpe) {
            return "bpe:" + bpe.getMessage();
        } catch (org.bouncycastle.crypto.DataLengthException dle) {
            return "dle:" + dle.getMessage();
        } catch (java.lang.IllegalStateException ise) {
            return "ise:" + ise.getMessage();
        } catch (org.bouncycastle.crypto.InvalidCipherTextException icte) {
            return "icte:" + icte.getMessage();
        }
    }

    /**
     * Desifruje message desifruje string mocí default klíče.
     * @param inRetezec vstupní string, který se dešifruje
     * @return String dešifrovaný, jinak stringová hlášky chyb šifrovacích
     */
    public String desifruj(String inRetezec) {
        // Mirrors sifruj: returns the decrypted text, or a tag and message in its place when
        // decryption throws one of the listed exceptions.
        try {
            return crypter.decryptStringWithAes(inRetezec);
        } catch (javax.crypto.ShortBufferException sbe) {
            return "sbe:" + sbe.getMessage();
        } catch (javax.crypto.IllegalBlockSizeException ibse) {
            return "ibse:" + ibse.getMessage();
        } catch (javax.crypto.BadPaddingException bpe) {
            return "bpe:" + bpe.getMessage();
        } catch (org.bouncycastle.crypto.DataLengthException dle) {
            return "dle:" + dle.getMessage();
        } catch (java.lang.IllegalStateException ise) {
            return "ise:" + ise.getMessage();
        } catch (org.bouncycastle.crypto.InvalidCipherTextException icte) {
            return "icte:" + icte.getMessage();
        }
    }
}
