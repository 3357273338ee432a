/*
 * Checks login when the MPMData record store exists but holds no access record. It starts the
 * MIDlet through ulohy(), creates the empty store and reruns startApp(). A login attempt must then
 * show an error alert and return to Přihlášení.
 */
package DalroTra;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/* Chyba před prvním přihlášením, kdy ještě není nabídka: úložiště je, přístupový záznam v něm ne. */
public class BezPristupuTest {

    protected DalroTra_2Test ulohy() {
        return new DalroTra_2Test();
    }

    @Test
    public void chybaVratiPrihlaseni() throws Exception {
        ulohy().spust();
        // Passing true creates the store if it is absent; it is closed at once with no records
        // written.
        RecordStore.openRecordStore("MPMData", true).closeRecordStore();
        MIDletBridge.getMIDletAccess(DalroTra_2Test.midlet).startApp();
        Displayable log = DalroTra_2Test.obrazovka("Přihlášení");
        DalroTra_2Test.vypln(log, new String[] {"jiří.novák", "tajné"});
        DalroTra_2Test.prikaz("Přihlásit", log);
        assertTrue(DalroTra_2Test.upozorneni("Chyba").endsWith(" v ověření loginu"));
        DalroTra_2Test.obrazovka("Přihlášení");
    }
}
