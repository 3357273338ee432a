package DalroTra;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/* Úlohy MIDletu DalroTra_2, jak jej spouští MicroEmulator (Headless), s prázdným úložištěm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DalroTra_2Test {

    static MIDlet midlet;

    protected String nazevMIDletu() {
        return "DalroTra_2";
    }

    @Before
    public void spust() throws Exception {
        if (midlet != null) return;
        File emu = new File(System.getProperty("user.home"), ".microemulator");
        smaz(emu);
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file",
                "--id", nazevMIDletu(), "DalroTra." + nazevMIDletu()});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void t01_prihlaseniNabiziVytvorit() throws Exception {
        Displayable log = obrazovka("Přihlášení");
        assertTrue(prikazy().contains("Vytvořit"));
        assertFalse(prikazy().contains("Přihlásit"));
    }

    // ---- pomocníci ----

    static Displayable aktualni() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Displayable obrazovka(String titulek) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = aktualni();
            if (d != null && titulek.equals(d.getTitle())) return d;
            Thread.sleep(50);
        }
        fail("čekáno na " + titulek + ", je " + (aktualni() == null ? null : aktualni().getTitle()));
        return null;
    }

    static Vector prikazy() {
        Vector v = new Vector();
        Vector ui = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) v.addElement(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
        return v;
    }

    static void prikaz(String label, Displayable d) {
        ((CommandListener) midlet).commandAction(new Command(label, Command.OK, 0), d);
    }

    static void smaz(File f) {
        File[] deti = f.listFiles();
        if (deti != null) for (int i = 0; i < deti.length; i++) smaz(deti[i]);
        f.delete();
    }
}
