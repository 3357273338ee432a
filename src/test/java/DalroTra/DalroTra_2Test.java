package DalroTra;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/* Úlohy MIDletu DalroTra_2, jak jej spouští MicroEmulator (Headless), s prázdným úložištěm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DalroTra_2Test {

    /**
     * Shared with BezPristupuTest and the subclass; set by spust() and never cleared in this
     * class.
     */
    static MIDlet midlet;
    /**
     * Screen that was current right after the last prikaz() command ran, kept because an Alert may
     * already be replaced when the test looks. It is null if commandAction threw or the wait timed
     * out.
     */
    static Displayable poPrikazu;

    /**
     * Used both as the --id and, prefixed with the package, as the MIDlet class name;
     * DalroTra_2_2Test overrides it to rerun every test on another MIDlet.
     */
    protected String nazevMIDletu() {
        return "DalroTra_2";
    }

    @Before
    public void spust() throws Exception {
        if (midlet != null) return;
        File emu = new File(System.getProperty("user.home"), ".microemulator");
        // Removing ~/.microemulator first clears what earlier runs left there, including the card
        // folder, so t01 sees no account yet.
        smaz(emu);
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file",
                "--id", nazevMIDletu(), "DalroTra." + nazevMIDletu()});
        // Waits at most 200 × 50 ms = 10 s for the emulator to register the MIDlet; midlet stays
        // null if none appears.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void t01_vytvoreniUctu() throws Exception {
        Displayable log = obrazovka("Přihlášení");
        // Vytvořit without Přihlásit shows the storage holds no account yet.
        assertTrue(prikazy().contains("Vytvořit"));
        assertFalse(prikazy().contains("Přihlásit"));
        vypln(log, new String[] {"jiří.novák", "tajné"});
        prikaz("Vytvořit", log);
        assertTrue(upozorneni("Registrován ").endsWith(": jiří.novák"));
        obrazovka("Nabídka:");
    }

    @Test
    public void t02_zmenaPristupu() throws Exception {
        vyber("Nabídka:", "Nastavení");
        vyber("Předvolby:", "Změna hesla");
        Form f = (Form) obrazovka("Změna přístupu:");
        // The form is prefilled with the pair from t01: item 0 is the login and item 1 the
        // password.
        assertEquals("jiří.novák", ((TextField) f.get(0)).getString());
        assertEquals("tajné", ((TextField) f.get(1)).getString());
        vypln(f, new String[] {"petr.dvořák", "nové heslo"});
        prikaz("OK", f);
        assertEquals("Nový přístup: petr.dvořák", upozorneni("Nahrazeno:"));
        // znovu spuštěný MIDlet: starý pár už neplatí
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Displayable log = obrazovka("Přihlášení");
        // After a restart with an account stored, the login screen offers Přihlásit instead of
        // Vytvořit.
        assertTrue(prikazy().contains("Přihlásit"));
        vypln(log, new String[] {"jiří.novák", "tajné"});
        prikaz("Přihlásit", log);
        upozorneni("Neplatné přihlášení!");
        Display.getDisplay(midlet).setCurrent(log); // uživatelovo Done
    }

    @Test
    public void t03_prihlaseni() throws Exception {
        Displayable log = obrazovka("Přihlášení");
        vypln(log, new String[] {"petr.dvořák", "špatné"});
        prikaz("Přihlásit", log);
        upozorneni("Neplatné přihlášení!");
        Display.getDisplay(midlet).setCurrent(log); // uživatelovo Done
        vypln(log, new String[] {"petr.dvořák", "nové heslo"});
        prikaz("Přihlásit", log);
        obrazovka("Nabídka:");
        // po přihlášení znovu spuštěný MIDlet (např. po hovoru) přihlásí znovu
        MIDletBridge.getMIDletAccess(midlet).startApp();
        vypln(obrazovka("Přihlášení"), new String[] {"petr.dvořák", "nové heslo"});
        prikaz("Přihlásit", log);
        obrazovka("Nabídka:");
    }

    @Test
    public void t04_pridani() throws Exception {
        pridej("Banka", "jiří.novák", "heslo1");
        assertTrue(upozorneni("Vloženo:").startsWith("Název: Banka  Login: jiří.novák  Heslo: heslo1 \n20"));
        obrazovka("Nabídka:");
        // stejná služba a login znovu: nabídne nahrazení
        pridej("Banka", "jiří.novák", "heslo2");
        // A second add with the same name and login does not insert a record; it opens Nahrazení,
        // and OK overwrites it. Banka then holds heslo2, which t05 and t09 expect.
        Form r = (Form) obrazovka("Nahrazení:");
        assertEquals("Banka : jiří.novák už existuje. Chcete jej přepsat?", obsah(r));
        prikaz("OK", r);
        assertTrue(upozorneni("Nahrazeno: ").indexOf("Heslo: heslo2") >= 0);
        pridej("Email", "petr", "heslo3");
        upozorneni("Vloženo:");
        pridej("bazar", "eva", "heslo4");
        upozorneni("Vloženo:");
        obrazovka("Nabídka:");
    }

    @Test
    public void t05_zobrazeni() throws Exception {
        vyber("Nabídka:", "Zobraz");
        List l = (List) obrazovka("Seznam záznamů:");
        // List items read as "name : login"; the password appears only in the detail form.
        assertEquals("[Banka : jiří.novák, Email : petr, bazar : eva]", polozky(l).toString());
        vyber("Seznam záznamů:", "Banka : jiří.novák");
        Form f = (Form) obrazovka("Údaje záznamu:");
        assertTrue(obsah(f).startsWith("Název služby:\nBanka\n\nUživatelské jméno:\njiří.novák\n\nHeslo:\nheslo2\n\nZměněno: 20"));
        prikaz("Zpět", f);
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
        obrazovka("Nabídka:");
    }

    @Test
    public void t06_hledani() throws Exception {
        vyber("Nabídka:", "Hledej");
        // "BA" finds Banka and bazar, so matching ignores case. Below, "e" finds only Email (not
        // eva) and "anka" finds nothing, so only the start of the name is compared.
        hledej("BA");
        assertEquals("[Banka : jiří.novák, bazar : eva]", polozky((List) obrazovka("Najité záznamy:")).toString());
        vyber("Najité záznamy:", "bazar : eva");
        Form f = (Form) obrazovka("Údaje záznamu:");
        assertTrue(obsah(f).startsWith("Název služby:\nbazar\n\nUživatelské jméno:\neva\n\nHeslo:\nheslo4"));
        prikaz("Zpět", f);
        prikaz("Zpět", obrazovka("Najité záznamy:"));
        // druhé hledání po otevření výsledku prvního
        hledej("e");
        assertEquals("[Email : petr]", polozky((List) obrazovka("Najité záznamy:")).toString());
        prikaz("Zpět", obrazovka("Najité záznamy:"));
        hledej("anka");
        assertEquals("Záznam začínající na: \"anka\" nenalezen!", upozorneni("Nenalezeno:"));
        obrazovka("Nabídka:");
    }

    @Test
    public void t07_uprava() throws Exception {
        operace("Email : petr", "Upravit");
        Form f = (Form) obrazovka("Editace údajů:");
        assertEquals("Email", ((TextField) f.get(0)).getString());
        // Item 2 is the password field; the login in item 1 is not checked here.
        assertEquals("heslo3", ((TextField) f.get(2)).getString());
        vypln(f, new String[] {"Email", "petr", "heslo5"});
        prikaz("OK", f);
        assertEquals("Název: Email Login: petr", upozorneni("Nahrazeno:"));
        operace("Email : petr", "Upravit");
        f = (Form) obrazovka("Editace údajů:");
        assertEquals("heslo5", ((TextField) f.get(2)).getString());
        prikaz("OK", f);
        // OK with unchanged values reports "Update netřeba:" instead of replacing the record.
        upozorneni("Update netřeba:");
        obrazovka("Nabídka:");
    }

    @Test
    public void t08_odebrani() throws Exception {
        operace("bazar : eva", "Odebrat");
        Form w = (Form) obrazovka("Upozornění:");
        assertTrue(obsah(w).startsWith("Chystáte se smazat: \nNázev: bazar  Login: eva"));
        prikaz("OK", w);
        assertEquals("bazar : eva", upozorneni("Odebráno:"));
        vyber("Nabídka:", "Zobraz");
        // After t08 only Banka and Email remain, the pair t09 expects in the export.
        assertEquals("[Banka : jiří.novák, Email : petr]", polozky((List) obrazovka("Seznam záznamů:")).toString());
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
        obrazovka("Nabídka:");
    }

    @Test
    public void t09_export() throws Exception {
        vyber("Nabídka:", "Synchro");
        vyber("Synchronizace:", "Exportovat XML");
        Form f = (Form) obrazovka("Synchronizace");
        assertTrue(obsah(f).startsWith("Do souboru na kartě uloženo:\n<?xml"));
        // zaznamy() keys elements by nazev, so size 2 means exactly these two names were exported.
        Hashtable z = zaznamy(new File(karta(), "Ph2Pc.xml"));
        assertEquals(2, z.size());
        Element b = (Element) z.get("Banka");
        assertEquals("jiří.novák heslo2", text(b, "login") + " " + text(b, "heslo"));
        Element e = (Element) z.get("Email");
        assertEquals("petr heslo5", text(e, "login") + " " + text(e, "heslo"));
        prikaz("OK", f);
        obrazovka("Nabídka:");
    }

    @Test
    public void t10_import() throws Exception {
        // Pc2Ph.xml jako export upravený na PC: nový záznam, novější a starší změna
        Hashtable z = zaznamy(new File(karta(), "Ph2Pc.xml"));
        Element b = (Element) z.get("Banka");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + zaznam("0", "Škola", "žák", "účet & <heslo>", System.currentTimeMillis())
                + zaznam(text(b, "klic"), "Banka", "jiří.novák", "novější", Long.parseLong(text(b, "datumZmeny")) + 60000)
                + zaznam(text((Element) z.get("Email"), "klic"), "Email", "petr", "starší", 1000);
        // Expected counts: Škola with klic 0 is inserted. Banka, dated 60 000 ms after its export,
        // is edited. Email, dated 1000, is older than its stored change and is skipped, giving 1 :
        // 1.
        Form f = importuj(xml);
        assertEquals("vložených + editovaných 1 : 1", obsah(f));
        // The import removes Pc2Ph.xml after reading it.
        assertFalse(new File(karta(), "Pc2Ph.xml").exists());
        // import soubor zavřel: žádný otevřený popisovač na Pc2Ph.xml
        File[] fd = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < fd.length; i++) {
            try {
                assertFalse(Files.readSymbolicLink(fd[i].toPath()).toString().contains("Pc2Ph.xml"));
            } catch (java.nio.file.NoSuchFileException e) {
            }
        }
        prikaz("OK", f);
        // The "&" and "<" escaped by zaznam() come back unchanged after import.
        assertTrue(obsah(otevri("Škola : žák")).indexOf("Heslo:\núčet & <heslo>") > 0);
        zpet();
        assertTrue(obsah(otevri("Banka : jiří.novák")).indexOf("Heslo:\nnovější") > 0);
        zpet();
        // Email keeps heslo5 because the import's date of 1000 ms is older than its last change.
        assertTrue(obsah(otevri("Email : petr")).indexOf("Heslo:\nheslo5") > 0);
        zpet();
    }

    @Test
    public void t11_info() throws Exception {
        vyber("Nabídka:", "Info");
        String info = obsah(obrazovka("O aplikaci:"));
        assertTrue(info, info.indexOf("\nStatistika:\nZáznamů: 4\nOperací: ") > 0);
        // (?s) lets .* cross newlines; each count must be a positive number with no leading zero.
        assertTrue(info, info.matches("(?s).*Operací: [1-9][0-9]*\nObsazené\\[B\\]: [1-9][0-9]*\nVolné\\[B\\]: [1-9][0-9]*"));
        prikaz("Zpět", obrazovka("O aplikaci:"));
        obrazovka("Nabídka:");
    }

    // ---- pravidla, na kterých úlohy stojí ----

    @Test
    public void t12_pridaniTehozNazvuSJinymLoginem() throws Exception {
        // jiný login téže služby je nový záznam; pořadí mezi nimi dává šifrovaný login
        pridej("Banka", "eva", "heslo6");
        assertTrue(upozorneni("Vloženo:").startsWith("Název: Banka  Login: eva  Heslo: heslo6"));
        vyber("Nabídka:", "Zobraz");
        Vector v = polozky((List) obrazovka("Seznam záznamů:"));
        assertEquals(4, v.size());
        // The two Banka entries may appear in either order, so the first two positions are checked
        // only as a set.
        assertTrue(v.subList(0, 2).contains("Banka : eva") && v.subList(0, 2).contains("Banka : jiří.novák"));
        assertEquals("[Email : petr, Škola : žák]", v.subList(2, 4).toString());
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
        // nahrazení zrušené: zpět do zadání, záznam beze změny
        pridej("Banka", "eva", "jiné");
        // Zrušit on Nahrazení goes back to the entry form, and the stored password stays heslo6.
        prikaz("Zrušit", obrazovka("Nahrazení:"));
        prikaz("Zpět", obrazovka("Zadání údajů:"));
        assertTrue(obsah(otevri("Banka : eva")).indexOf("Heslo:\nheslo6") > 0);
        zpet();
    }

    @Test
    public void t13_zruseniOdebrani() throws Exception {
        operace("Banka : eva", "Odebrat");
        prikaz("Zrušit", obrazovka("Upozornění:"));
        assertTrue(polozky((List) obrazovka("Seznam záznamů:")).contains("Banka : eva"));
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
        obrazovka("Nabídka:");
    }

    @Test
    public void t14_importBezSouboru() throws Exception {
        // t10's import has already deleted the file.
        assertFalse(new File(karta(), "Pc2Ph.xml").exists());
        vyber("Nabídka:", "Zobraz");
        Vector pred = polozky((List) obrazovka("Seznam záznamů:"));
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
        vyber("Nabídka:", "Synchro");
        vyber("Synchronizace:", "Importovat XML");
        Form f = (Form) obrazovka("Synchronizace");
        // A missing Pc2Ph.xml counts as an import of nothing, and the list below must equal the
        // one read before.
        assertEquals("vložených + editovaných 0 : 0", obsah(f));
        prikaz("OK", f);
        vyber("Nabídka:", "Zobraz");
        assertEquals(pred, polozky((List) obrazovka("Seznam záznamů:")));
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
        // Pc2Ph.xml, který nejde číst (adresář): chyba, ne data, a nic se nesmaže
        File pc2ph = new File(karta(), "Pc2Ph.xml");
        // A directory with the file's name makes opening it fail, so the MIDlet must report an
        // error alert.
        pc2ph.mkdir();
        vyber("Nabídka:", "Synchro");
        vyber("Synchronizace:", "Importovat XML");
        assertEquals("xml: Unable to open Stream on directory", upozorneni("sbe:"));
        // delete() succeeding shows the import left the directory in place, and it also clears it
        // for later tests.
        assertTrue(pc2ph.delete());
        obrazovka("Nabídka:");
    }

    @Test
    public void t15_importPravidla() throws Exception {
        // prázdný login; klíč, který v telefonu není; název, který je jen začátkem jiného
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + zaznam("0", "Wifi", "", "heslo7", 1000)
                + zaznam("999", "Email", "petr", "heslo8", System.currentTimeMillis() + 60000)
                + zaznam("0", "Bank", "jan", "heslo9", 1000);
        Form f = importuj(xml);
        // Expected counts: Wifi and Bank are inserted. Email has unknown klic 999 but the same
        // name and login and a newer date, so it is edited, giving 2 : 1.
        assertEquals("vložených + editovaných 2 : 1", obsah(f));
        prikaz("OK", f);
        // An empty login shows as "Wifi : " and as an empty line under the user name.
        assertTrue(obsah(otevri("Wifi : ")).indexOf("jméno:\n\n\nHeslo:\nheslo7") > 0);
        zpet();
        assertTrue(obsah(otevri("Email : petr")).indexOf("Heslo:\nheslo8") > 0);
        zpet();
        // Bank, a prefix of Banka, becomes a record of its own.
        assertTrue(obsah(otevri("Bank : jan")).indexOf("Heslo:\nheslo9") > 0);
        zpet();
    }

    @Test
    public void t20_konec() throws Exception {
        ((CommandListener) midlet).commandAction(new Command("Konec", Command.EXIT, 0), obrazovka("Nabídka:"));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(50);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---- pomocníci ----

    static Displayable aktualni() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Polls up to 200 × 50 ms = 10 s for a screen whose title equals titulek exactly, colon
     * included. On timeout fail() names the screen shown, adding the text if it is an Alert.
     */
    static Displayable obrazovka(String titulek) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = aktualni();
            if (d != null && titulek.equals(d.getTitle())) return d;
            Thread.sleep(50);
        }
        fail("čekáno na " + titulek + ", je " + aktualni().getTitle()
                + (aktualni() instanceof Alert ? ": " + ((Alert) aktualni()).getString() : ""));
        // Reached only for the compiler, because fail() throws.
        return null;
    }

    /* Alert, který příkaz nastavil; MicroEmulator jej hned nahradí obrazovkou, kterou MIDlet
     * nastavil před ním (menu(); showMessage(...)), proto se čte i obrazovka hned po příkazu. */
    static String upozorneni(String titulek) throws InterruptedException {
        // Uses the screen saved by the last prikaz() when its title matches, otherwise waits for
        // it like any screen; either way it must be an Alert.
        Displayable a = poPrikazu != null && titulek.equals(poPrikazu.getTitle()) ? poPrikazu : obrazovka(titulek);
        assertTrue(titulek, a instanceof Alert);
        return ((Alert) a).getString();
    }

    static Vector prikazy() {
        Vector v = new Vector();
        // Reads the command labels from the emulator's UI for the shown screen rather than from a
        // Displayable.
        Vector ui = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) v.addElement(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
        return v;
    }

    /* pošle MIDletu příkaz na vlákně událostí, jak to dělá MicroEmulator, a zapamatuje si obrazovku hned po něm */
    static void prikaz(final String label, final Displayable d) throws InterruptedException {
        // po[0] receives the screen after the command, and po[1] serves as the done flag for the
        // waiting thread.
        final Displayable[] po = new Displayable[2];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    ((CommandListener) midlet).commandAction(new Command(label, Command.OK, 0), d);
                    po[0] = aktualni();
                } finally {
                    // Set in finally so the waiting test thread wakes even when commandAction
                    // throws.
                    synchronized (po) {
                        po[1] = d;
                        po.notify();
                    }
                }
            }
        });
        synchronized (po) {
            // Checking po[1] first covers a runnable that already finished; the wait gives up
            // after 10 s.
            if (po[1] == null) po.wait(10000);
        }
        poPrikazu = po[0];
    }

    static void vyber(String titulek, String polozka) throws InterruptedException {
        List l = (List) obrazovka(titulek);
        // Matching is on the exact item text; the assertion message lists all items when it is
        // absent.
        int i = polozky(l).indexOf(polozka);
        assertTrue(polozka + " v " + polozky(l), i >= 0);
        l.setSelectedIndex(i, true);
        prikaz("Vybrat", l);
    }

    static Vector polozky(List l) {
        Vector v = new Vector();
        for (int i = 0; i < l.size(); i++) v.addElement(l.getString(i));
        return v;
    }

    static void vypln(Displayable f, String[] hodnoty) {
        // Fills the first hodnoty.length items in order; each must be a TextField, or the cast
        // throws.
        for (int i = 0; i < hodnoty.length; i++) ((TextField) ((Form) f).get(i)).setString(hodnoty[i]);
    }

    static String obsah(Displayable f) {
        StringBuffer sb = new StringBuffer();
        // Joins getText() of every item with no separator, so every item must be a StringItem; the
        // line breaks in expected texts come from the items themselves.
        for (int i = 0; i < ((Form) f).size(); i++) sb.append(((StringItem) ((Form) f).get(i)).getText());
        return sb.toString();
    }

    static void pridej(String nazev, String login, String heslo) throws InterruptedException {
        vyber("Nabídka:", "Přidej");
        Form f = (Form) obrazovka("Zadání údajů:");
        vypln(f, new String[] {nazev, login, heslo});
        prikaz("OK", f);
    }

    static void hledej(String text) throws InterruptedException {
        Form f = (Form) obrazovka("Hledání:");
        vypln(f, new String[] {text});
        prikaz("Hledat", f);
    }

    /* z nabídky otevře záznam v seznamu, vrátí jeho údaje */
    static Displayable otevri(String polozka) throws InterruptedException {
        vyber("Nabídka:", "Zobraz");
        vyber("Seznam záznamů:", polozka);
        return obrazovka("Údaje záznamu:");
    }

    /* z nabídky otevře záznam a zvolí v jeho Volbách operaci */
    static void operace(String polozka, String operace) throws InterruptedException {
        otevri(polozka);
        prikaz("Volby", obrazovka("Údaje záznamu:"));
        vyber("Zvolte operaci:", operace);
    }

    /* z údajů záznamu zpět do nabídky */
    static void zpet() throws InterruptedException {
        prikaz("Zpět", obrazovka("Údaje záznamu:"));
        // Assumes the record was opened from the full list, as otevri() does.
        prikaz("Zpět", obrazovka("Seznam záznamů:"));
    }

    /* uloží Pc2Ph.xml na kartu a z nabídky jej importuje; vrátí formulář s hlášením */
    static Form importuj(String xml) throws Exception {
        OutputStream os = new FileOutputStream(new File(karta(), "Pc2Ph.xml"));
        os.write(xml.getBytes("UTF-8"));
        // Closed before the import starts so the MIDlet reads the whole file.
        os.close();
        vyber("Nabídka:", "Synchro");
        vyber("Synchronizace:", "Importovat XML");
        return (Form) obrazovka("Synchronizace");
    }

    static File karta() {
        // Host folder where the tests read and write the MIDlet's card files Ph2Pc.xml and
        // Pc2Ph.xml.
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
    }

    /* záznamy exportu podle názvu; export má záznamy za sebou bez kořene */
    static Hashtable zaznamy(File xml) throws Exception {
        String t = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // Drops everything through the end of the XML declaration and wraps the rest in <r>,
        // giving the single root a DOM parser needs. Without a declaration indexOf gives -1, so
        // substring(1) would cut only the first character.
        t = "<r>" + t.substring(t.indexOf("?>") + 2) + "</r>";
        NodeList n = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(t))).getElementsByTagName("zaznam");
        Hashtable z = new Hashtable();
        // If two elements share a name, the later one replaces the earlier in the table.
        for (int i = 0; i < n.getLength(); i++) z.put(text((Element) n.item(i), "nazev"), n.item(i));
        return z;
    }

    static String text(Element zaznam, String znacka) {
        // Takes the first descendant with that tag; a missing tag makes item(0) null and this
        // throws.
        return zaznam.getElementsByTagName(znacka).item(0).getTextContent();
    }

    static String zaznam(String klic, String nazev, String login, String heslo, long datum) {
        String[] z = {"klic", klic, "nazev", nazev, "login", login, "heslo", heslo, "datumZmeny", String.valueOf(datum)};
        StringBuffer sb = new StringBuffer("  <zaznam>\n");
        for (int i = 0; i < z.length; i += 2) {
            // "&" is escaped first so the "&" inside "&lt;" and "&gt;" is not escaped again: "účet
            // & <heslo>" becomes "účet &amp; &lt;heslo&gt;".
            String t = z[i + 1].replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            sb.append("    <" + z[i] + ">" + t + "</" + z[i] + ">\n");
        }
        return sb.append("  </zaznam>\n").toString();
    }

    static void smaz(File f) {
        // listFiles() gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete() does not remove a non-empty directory.
        File[] deti = f.listFiles();
        if (deti != null) for (int i = 0; i < deti.length; i++) smaz(deti[i]);
        f.delete();
    }
}
