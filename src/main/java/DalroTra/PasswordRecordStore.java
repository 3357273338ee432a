/*
 * Keeps ZaznamMPM entries as byte records in a MIDP record store named "MPMData", with a second
 * store opened and closed in step with it. Most public methods open both stores, convert through
 * ByteConverter, and close them again. MIDP counts opens per store, so nested calls such as
 * editAccessEntry calling readAccessEntry stay balanced. The class acts as its own comparator and
 * filter, so enumerations sort by name then login and drop names starting with "!", the prefix
 * given to the entry addAccessEntry writes. exportXml and syncXml move entries to and from XML
 * files through XmlOperator.
 */
package DalroTra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import nanoxml.kXMLElement;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Passing this object to enumerateRecords makes the platform call back into matches and compare,
 * and both decode the raw record bytes themselves.
 */
public final class PasswordRecordStore implements RecordComparator, RecordFilter {
    private String dataStoreName;
    private String settingsStoreName;
    private RecordStore dataStore;
    private RecordStore settingsStore;
    /**
     * Lower-cased name prefix read by matches. It is "" except while findEntries runs, and ""
     * accepts every name that has no leading "!".
     */
    private String filter;
    private XmlOperator xmlStorage;

    public PasswordRecordStore() {
        filter = "";
        dataStoreName = "MPMData";
        settingsStoreName = "MPMNast";
        xmlStorage = new XmlOperator();
    }

    /**
     * Passing true creates either store on first use. A RecordStoreException is dropped here, so
     * callers see a failure only later, when they use a store field.
     */
    public final void openStores() {
        try {
            dataStore = RecordStore.openRecordStore(dataStoreName, true);
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Each call undoes one openStores; MIDP keeps a store open until it has been closed as many
     * times as it was opened.
     */
    public final void closeStores() {
        try {
            dataStore.closeRecordStore();
            settingsStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * listRecordStores returns null only when the suite owns no record stores at all, so this
     * reports whether any store exists, not "MPMData" in particular.
     */
    public final boolean storeExists() {
        if (RecordStore.listRecordStores() == null)
            return false;
        else
            return true;
    }

    /**
     * Reads record ID 1, where addAccessEntry's entry sits when it was added to an empty store.
     * Any exception, such as a missing record, yields null.
     */
    public final ZaznamMPM readAccessEntry() {
        ZaznamMPM record = new ZaznamMPM();
        try {
            openStores();
            byte[] b = dataStore.getRecord(1);
            record = ByteConverter.byteToZaznam(b);
            closeStores();
        } catch (Exception e) {
            return null;
        }
        return record;
    }

    /**
     * The "!" prefix on the name makes matches hide this entry from listings and searches. MIDP
     * hands out record IDs from 1 upward and never reuses them, so the entry lands at ID 1 only in
     * a fresh store. The method returns 0 on failure, since no real ID is 0.
     */
    public final int addAccessEntry(String login, String password) {
        ZaznamMPM entry = new ZaznamMPM();
        entry.setKlic(1);
        entry.setNazev("!LogPass");
        entry.setLogin(login);
        entry.setHeslo(password);
        Date date = new Date();
        entry.setDatumZmeny(date.getTime());
        try {
            openStores();
            byte[] buffer = ByteConverter.zaznamToByte(entry);
            int recordId = dataStore.addRecord(buffer, 0, buffer.length);
            closeStores();
            return recordId;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    /**
     * Skips the write when login and heslo already equal the stored values. Otherwise it
     * overwrites record 1 through updateEntry and returns a status string. A null from
     * readAccessEntry throws at the comparison, and the catch returns the exception message with a
     * suffix.
     */
    public final String editAccessEntry(ZaznamMPM entry) {
        try {
            openStores();
            ZaznamMPM record = readAccessEntry();
            if (record.getLogin().equals(entry.getLogin()) && record.getHeslo().equals(entry.getHeslo())) return "Není nutné upravovat - nový záznam je stejný.";
            boolean ret = updateEntry(1, entry);
            closeStores();
            if (ret == false) return "Neupraveno";
            else {
                return "Přístupový záznam změněn: " + entry.getLogin();
            }
        } catch (Exception e) {
            return e.getMessage() + " db.upravPristZaznam";
        }
    }

    /**
     * Returns null when no store exists or when the ID is missing or deleted, because getRecord
     * then throws InvalidRecordIDException.
     */
    public final ZaznamMPM getEntry(int recordId) {
        if (storeExists()) {
            ZaznamMPM entry;
            try {
                openStores();
                byte[] buffer = dataStore.getRecord(recordId);
                entry = ByteConverter.byteToZaznam(buffer);
            } catch (RecordStoreNotOpenException e) {
                entry = null;
            } catch (InvalidRecordIDException e) {
                entry = null;
            } catch (RecordStoreException e) {
                entry = null;
            }
            return entry;
        } else return null;
    }

    /**
     * The record keeps its ID and setRecord replaces only its bytes. Returns false when no store
     * exists or the write fails.
     */
    public final boolean updateEntry(int recordId, ZaznamMPM entry) {
        boolean ret;
        try {
            if (storeExists() == false) ret = false;
            else {
                openStores();
                byte[] buffer = ByteConverter.zaznamToByte(entry);
                dataStore.setRecord(recordId, buffer, 0, buffer.length);
                closeStores();
                ret = true;
            }
        } catch (RecordStoreException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * addRecord picks the new ID itself and does not read the entry's klic. A caller that wants
     * klic to equal the ID must set it first, as syncXml does.
     */
    public final boolean insertEntry(ZaznamMPM entry) {
        boolean ret;
        try {
            if (storeExists() == false) ret = false;
            else {
                openStores();
                byte[] buffer = ByteConverter.zaznamToByte(entry);
                dataStore.addRecord(buffer, 0, buffer.length);
                closeStores();
                ret = true;
            }
        } catch (RecordStoreException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Reads the entry before deleting it so it can be returned. For a missing ID, getEntry gives
     * null and deleteRecord throws, so the catch returns null.
     */
    public final ZaznamMPM removeEntry(int recordId) {
        try {
            ZaznamMPM entry;
            if (storeExists() == false) entry = null;
            else {
                openStores();
                entry = getEntry(recordId);
                dataStore.deleteRecord(recordId);
                closeStores();
            }
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads dataStore directly without opening it, so callers must open the stores first; any
     * exception gives 0.
     */
    public final int nextRecordId() {
        int recordId;
        try {
            recordId = dataStore.getNextRecordID();
        } catch (Exception e) {
            recordId = 0;
        }
        return recordId;
    }

    /**
     * Counts every record, including names starting with "!", because getNumRecords does not apply
     * the filter.
     */
    public final int countEntries() {
        int entryCount;
        openStores();
        try {
            if (storeExists())
                entryCount = dataStore.getNumRecords();
            else
                entryCount = 0;
        } catch (Exception e) {
            entryCount = 0;
        }
        closeStores();
        return entryCount;
    }

    /**
     * With a null filter the enumeration keeps every record, "!" names included, sorted by
     * compare. false makes it a snapshot that does not follow later changes. Returns null on any
     * failure.
     */
    private ZaznamMPM[] loadAllEntries() {
        setFilter("");
        try {
            openStores();
            RecordEnumeration enumerator = dataStore.enumerateRecords(this, null, false);
            int count = enumerator.numRecords();
            ZaznamMPM[] data = new ZaznamMPM[count];
            int idx = 0;
            while (enumerator.hasNextElement()) {
                byte[] record = enumerator.nextRecord();
                data[idx] = ByteConverter.byteToZaznam(record);
                idx++;
            }
            enumerator.destroy();
            closeStores();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lower-cased argument sits in filter while the enumeration runs matches on each record,
     * then it is reset so later enumerations see "". Matching is a case-insensitive prefix test,
     * so "mail" also finds "Mailbox".
     */
    public final ZaznamMPM[] findEntries(String filter) {
        setFilter(filter);
        try {
            openStores();
            RecordEnumeration enumerator = dataStore.enumerateRecords(this, this, false);
            int count = enumerator.numRecords();
            ZaznamMPM[] data = new ZaznamMPM[count];
            int idx = 0;
            while (enumerator.hasNextElement()) {
                byte[] record = enumerator.nextRecord();
                data[idx] = ByteConverter.byteToZaznam(record);
                idx++;
            }
            enumerator.destroy();
            closeStores();
            setFilter("");
            return data;
        } catch (Exception e) {
            setFilter("");
            return null;
        }
    }

    /**
     * Re-applies the current filter, which every other path leaves as "". This lists all records
     * whose name has no leading "!", sorted by name then login. true keeps the enumeration updated
     * while it is read.
     */
    public final ZaznamMPM[] getFilteredEntries() {
        setFilter(filter);
        try {
            openStores();
            RecordEnumeration enumerator = dataStore.enumerateRecords(this, this, true);
            int count = enumerator.numRecords();
            ZaznamMPM[] data = new ZaznamMPM[count];
            int idx = 0;
            while (enumerator.hasNextElement()) {
                byte[] record = enumerator.nextRecord();
                data[idx] = ByteConverter.byteToZaznam(record);
                idx++;
            }
            enumerator.destroy();
            closeStores();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns {version, size in bytes, bytes still available} for the data store, or null when it
     * is not open.
     */
    public final int[] getStoreStats() {
        int[] stats = new int[3];
        openStores();
        try {
            int version = dataStore.getVersion();
            int size = dataStore.getSize();
            int sizeAvailable = dataStore.getSizeAvailable();
            stats[0] = version;
            stats[1] = size;
            stats[2] = sizeAvailable;
        } catch (RecordStoreNotOpenException e) {
            return null;
        }
        closeStores();
        return stats;
    }

    /**
     * Exports every record, "!" names included, as <zaznam> elements with children klic, nazev,
     * login, heslo and datumZmeny, the order LoadXmlRecords reads them back in. login and heslo
     * pass through decryptStringWithAes first. The text replaces any earlier Ph2Pc.xml and is also
     * returned; null means the records could not be loaded.
     */
    public final String exportXml(CrypterBC cipher)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException, DataLengthException, IllegalStateException,
            InvalidCipherTextException {
        ZaznamMPM[] data = loadAllEntries();
        if (data == null) return null;
        int pocet = data.length;
        StringBuffer sb = new StringBuffer( pocet );

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"); sb.append("\n");
        for (int i = 0 ;i<pocet; i++){
            kXMLElement element = new kXMLElement();
            element.setTagName("zaznam");
            ZaznamMPM entry = data[i];
            kXMLElement klic = new kXMLElement();
            kXMLElement nazev = new kXMLElement();
            kXMLElement login = new kXMLElement();
            kXMLElement heslo = new kXMLElement();
            kXMLElement datum = new kXMLElement();
            klic.setTagName("klic");
            klic.setContent(String.valueOf(entry.getKlic()));
            nazev.setTagName("nazev");
            nazev.setContent(entry.getNazev());
            login.setTagName("login");
            String log = cipher.decryptStringWithAes(entry.getLogin());
            login.setContent(log);
            heslo.setTagName("heslo");
            String hes = cipher.decryptStringWithAes(entry.getHeslo());
            heslo.setContent(hes);
            datum.setTagName("datumZmeny");
            datum.setContent(String.valueOf(entry.getDatumZmeny()));
            element.addChild(klic);
            element.addChild(nazev);
            element.addChild(login);
            element.addChild(heslo);
            element.addChild(datum);
            sb.append(element);
        }
        String plainText = sb.toString();
        xmlStorage.SaveExport(plainText, "Ph2Pc.xml");
        return plainText;
    }

    /**
     * Merges entries from Pc2Ph.xml into the store in two passes. First, each file entry is
     * matched against stored ones by exact name and by login after decryptStringWithAes. Unmatched
     * entries are queued for insertion, and matched ones with a newer datumZmeny are queued to
     * update the stored record. Inserts run next, then updates, then the import file is deleted
     * and a count string is returned. Any exception returns its message instead.
     */
    public final String syncXml(CrypterBC cipher)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException, DataLengthException, IllegalStateException,
            InvalidCipherTextException {
        ZaznamMPM[] data = xmlStorage.LoadImport("Pc2Ph.xml");
        int pocet = data.length;
        int vlozeno = 0;
        int editovano = 0;
        Vector vkladani = new Vector();
        Vector editace = new Vector();
        try {
            for (int i = 0; i < pocet; i++) {
                ZaznamMPM pcEntry = data[i];
                String pcNazev = pcEntry.getNazev();
                String pcLog = pcEntry.getLogin();
                long pcZmDatum = pcEntry.getDatumZmeny();
                // findEntries matches by prefix, so the equals test below narrows the hits to the
                // exact name.
                ZaznamMPM[] phoneRecords = findEntries(pcNazev);
                boolean shoda = false;
                if (phoneRecords.length > 0) {
                    for (int j = 0; j < phoneRecords.length; j++) {
                        String phoneNazev = phoneRecords[j].getNazev();
                        String phoneLog = cipher.decryptStringWithAes(phoneRecords[j].getLogin());
                        long phoneZmDatum = phoneRecords[j].getDatumZmeny();
                        if ((pcNazev.equals(phoneNazev)) && (pcLog.equals(phoneLog))) {
                            shoda = true;
                            // Example: a file datumZmeny of 2000 against a stored 1000 queues an
                            // update carrying the stored klic. Equal or older values count as
                            // matched and change nothing.
                            if (pcZmDatum > phoneZmDatum) {
                                pcEntry.setKlic(phoneRecords[j].getKlic());
                                editace.addElement(pcEntry);
                            }
                        }
                    }
                }
                if (!shoda) {
                    vkladani.addElement(pcEntry);
                }
            }
            if (!vkladani.isEmpty()) {
                for (int i = 0; i < vkladani.size(); i++) {
                    ZaznamMPM vkladaciZaznam = (ZaznamMPM)vkladani.elementAt(i);
                    openStores();
                    // The stores are opened around nextRecordId because it reads dataStore without
                    // opening it. In one thread, the ID it returns is the one insertEntry then
                    // gets, so klic equals the record ID.
                    int id = nextRecordId();
                    closeStores();
                    // Values from the file pass through encryptStringWithAes before storage,
                    // mirroring the decryptStringWithAes step in exportXml.
                    String log = cipher.encryptStringWithAes(vkladaciZaznam.getLogin());
                    String hes = cipher.encryptStringWithAes(vkladaciZaznam.getHeslo());
                    vkladaciZaznam.setKlic(id);
                    vkladaciZaznam.setLogin(log);
                    vkladaciZaznam.setHeslo(hes);
                    insertEntry(vkladaciZaznam);
                    vlozeno = vlozeno + 1;
                }
            }
            if (!editace.isEmpty()) {
                for (int i = 0; i < editace.size(); i++) {
                    ZaznamMPM editacniZaznamPc = (ZaznamMPM)editace.elementAt(i);
                    int id = editacniZaznamPc.getKlic();
                    // klic is used as a record ID here. Name, login and date are checked again
                    // against the stored record before it is overwritten.
                    ZaznamMPM phoneEntry = getEntry(id);
                    String pNazev = phoneEntry.getNazev();
                    String pLog = cipher.decryptStringWithAes(phoneEntry.getLogin());
                    String pcNazev = editacniZaznamPc.getNazev();
                    String pcLog = editacniZaznamPc.getLogin();
                    long pcZmDatum = editacniZaznamPc.getDatumZmeny();
                    long pZmDatum = phoneEntry.getDatumZmeny();
                    if ((pcNazev.equals(pNazev)) && (pcLog.equals(pLog))) {
                        if (pcZmDatum > pZmDatum) {
                            String log = editacniZaznamPc.getLogin();
                            String hes = editacniZaznamPc.getHeslo();
                            editacniZaznamPc.setLogin(cipher.encryptStringWithAes(log));
                            editacniZaznamPc.setHeslo(cipher.encryptStringWithAes(hes));
                            updateEntry(id, editacniZaznamPc);
                            editovano = editovano + 1;
                        }
                    }
                }
            }
            // The file is deleted only after both passes finish; an exception skips this and
            // leaves the file for another run.
            xmlStorage.DropImportFile("Pc2Ph.xml");
            return "vložených + editovaných " + vlozeno + " : " + editovano;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Lower-casing here lets matches test against the lower-cased record name without regard to
     * case.
     */
    private void setFilter(String filter) {
        this.filter = filter.toLowerCase();
    }

    // accepts records whose name starts with the filter, skipping internal "!" records
    public final boolean matches(byte[] candidate) {
        try {
            openStores();
            ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
            DataInputStream dais = new DataInputStream(bais);
            dais.readInt();
            String name = dais.readUTF();
            dais.readUTF();
            dais.readUTF();
            dais.readLong();
            dais.close();
            bais.close();
            closeStores();
            // Example: filter "gm" accepts "Gmail", since "gmail" starts with "gm"; "!LogPass" is
            // rejected even when filter is "".
            if (name.toLowerCase().startsWith(filter) == false || name.toLowerCase().startsWith("!")) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Orders by the first UTF string, then by the second (the login in its stored form). Both use
     * String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha". An unreadable
     * record returns -2.
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
        DataInputStream dais1 = new DataInputStream(bais1);
        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dais2 = new DataInputStream(bais2);
        String name1;
        String name2;
        String login1;
        String login2;
        try {
            dais1.readInt();
            name1 = dais1.readUTF();
            login1 = dais1.readUTF();
            dais1.readUTF();
            dais1.readLong();
            dais2.readInt();
            name2 = dais2.readUTF();
            login2 = dais2.readUTF();
            dais2.readUTF();
            dais2.readLong();
        } catch (Exception e) {
            return -2;
        }
        int cmp = name1.compareTo(name2);
        if (cmp != 0) {
            if (cmp < 0)
                return RecordComparator.PRECEDES;
            else
                return RecordComparator.FOLLOWS;
        }
        cmp = login1.compareTo(login2);
        if (cmp == 0) return RecordComparator.EQUIVALENT;
        else if (cmp < 0)
            return RecordComparator.PRECEDES;
        else
            return RecordComparator.FOLLOWS;
    }
}
