package DalroTra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.XmlElement;

public final class PasswordRecordStore implements RecordComparator, RecordFilter {
    private String dataStoreName;
    private String settingsStoreName;
    private RecordStore dataStore;
    private RecordStore settingsStore;
    private String filter;
    private XmlStorage xmlStorage;

    public PasswordRecordStore() {
        filter = "";
        dataStoreName = "MPMData";
        settingsStoreName = "MPMNast";
        xmlStorage = new XmlStorage();
    }

    public final void openStores() {
        try {
            dataStore = RecordStore.openRecordStore(dataStoreName, true);
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
        } catch (RecordStoreException e) {
        }
    }

    public final void closeStores() {
        try {
            dataStore.closeRecordStore();
            settingsStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public final boolean storeExists() {
        if (RecordStore.listRecordStores() == null)
            return false;
        else
            return true;
    }

    public final Entry readSettings() {
        Entry record = new Entry();
        try {
            openStores();
            byte[] b = dataStore.getRecord(1);
            record = RecordSerializer.deserialize(b);
            closeStores();
        } catch (Exception e) {
            return null;
        }
        return record;
    }

    public final int addEntry(String login, String password) {
        Entry entry = new Entry();
        entry.setKey(1);
        entry.setName("!LogPass");
        entry.setLogin(login);
        entry.setPassword(password);
        Date date = new Date();
        entry.setDate(date.getTime());
        try {
            openStores();
            byte[] buffer = RecordSerializer.serialize(entry);
            int recorId = dataStore.addRecord(buffer, 0, buffer.length);
            closeStores();
            return recorId;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public final String editEntryReport(Entry entry) {
        try {
            openStores();
            Entry record = readSettings();
            if (record.getLogin().equals(entry.getLogin()) && record.getPassword().equals(entry.getPassword())) return "Není nutné upravovat - nový záznam je stejný.";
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

    public final Entry getEntry(int recordId) {
        if (storeExists()) {
            Entry entry;
            try {
                openStores();
                byte[] buffer = dataStore.getRecord(recordId);
                entry = RecordSerializer.deserialize(buffer);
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

    public final boolean updateEntry(int recordId, Entry entry) {
        boolean ret;
        try {
            if (storeExists() == false) ret = false;
            else {
                openStores();
                byte[] buffer = RecordSerializer.serialize(entry);
                dataStore.setRecord(recordId, buffer, 0, buffer.length);
                closeStores();
                ret = true;
            }
        } catch (RecordStoreException e) {
            ret = false;
        }
        return ret;
    }

    public final boolean insertEntry(Entry entry) {
        boolean ret;
        try {
            if (storeExists() == false) ret = false;
            else {
                openStores();
                byte[] buffer = RecordSerializer.serialize(entry);
                dataStore.addRecord(buffer, 0, buffer.length);
                closeStores();
                ret = true;
            }
        } catch (RecordStoreException e) {
            ret = false;
        }
        return ret;
    }

    public final Entry removeEntry(int recordId) {
        try {
            Entry entry;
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

    public final int nextRecordId() {
        int recordId;
        try {
            recordId = dataStore.getNextRecordID();
        } catch (Exception e) {
            recordId = 0;
        }
        return recordId;
    }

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

    private Entry[] loadAllEntries() {
        setFilter("");
        try {
            openStores();
            RecordEnumeration enumerator = dataStore.enumerateRecords(this, null, false);
            closeStores();
            int count = enumerator.numRecords();
            Entry[] data = new Entry[count];
            int idx = 0;
            while (enumerator.hasNextElement()) {
                byte[] record = enumerator.nextRecord();
                data[idx] = RecordSerializer.deserialize(record);
                idx++;
            }
            enumerator.destroy();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final Entry[] findEntries(String filter) {
        setFilter(filter);
        try {
            openStores();
            RecordEnumeration enumerator = dataStore.enumerateRecords(this, this, false);
            closeStores();
            int count = enumerator.numRecords();
            Entry[] data = new Entry[count];
            int idx = 0;
            while (enumerator.hasNextElement()) {
                byte[] record = enumerator.nextRecord();
                data[idx] = RecordSerializer.deserialize(record);
                idx++;
            }
            enumerator.destroy();
            setFilter("");
            return data;
        } catch (Exception e) {
            setFilter("");
            return null;
        }
    }

    public final Entry[] getFilteredEntries() {
        setFilter(filter);
        try {
            openStores();
            RecordEnumeration enumerator = dataStore.enumerateRecords(this, this, true);
            closeStores();
            int count = enumerator.numRecords();
            Entry[] data = new Entry[count];
            int idx = 0;
            while (enumerator.hasNextElement()) {
                byte[] record = enumerator.nextRecord();
                data[idx] = RecordSerializer.deserialize(record);
                idx++;
            }
            enumerator.destroy();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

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

    public final String exportXml(Cipher cipher) {
        Entry[] data = loadAllEntries();
        int pocet = data.length;
        StringBuffer sb = new StringBuffer( pocet );

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"); sb.append("\n");
        for (int i = 0 ;i<pocet; i++){
            XmlElement element = new XmlElement();
            element.setTagName("zaznam");
            Entry entry = data[i];
            XmlElement klic = new XmlElement();
            XmlElement nazev = new XmlElement();
            XmlElement login = new XmlElement();
            XmlElement heslo = new XmlElement();
            XmlElement datum = new XmlElement();
            klic.setTagName("klic");
            klic.setContent(String.valueOf(entry.getKey()));
            nazev.setTagName("nazev");
            nazev.setContent(entry.getName());
            login.setTagName("login");
            String log = cipher.decrypt(entry.getLogin());
            login.setContent(log);
            heslo.setTagName("heslo");
            String hes = cipher.decrypt(entry.getPassword());
            heslo.setContent(hes);
            datum.setTagName("datumZmeny");
            datum.setContent(String.valueOf(entry.getDate()));
            element.addChild(klic);
            element.addChild(nazev);
            element.addChild(login);
            element.addChild(heslo);
            element.addChild(datum);
            sb.append(element);
        }
        String plainText = sb.toString();
        xmlStorage.saveFile(plainText, "Ph2Pc.xml");
        return plainText;
    }

    public final String syncXml(Cipher cipher) {
        Entry[] data = xmlStorage.loadEntries("Pc2Ph.xml");
        int pocet = data.length;
        int vlozeno = 0;
        int editovano = 0;
        Vector vkladani = new Vector();
        Vector editace = new Vector();
        try {
            for (int i = 0; i < pocet; i++) {
                Entry pcEntry = data[i];
                String pcNzev = pcEntry.getName();
                String pcLog = pcEntry.getLogin();
                long pcZmDatum = pcEntry.getDate();
                Entry[] phoneRecord = findEntries(pcNzev);
                if (phoneRecord.length > 0) {
                    for (int j = 0; j < phoneRecord.length; j++) {
                        String phoneNzev = phoneRecord[j].getName();
                        String phoneLog = cipher.decrypt(phoneRecord[j].getLogin());
                        long phoneZmDatum = phoneRecord[j].getDate();
                        if ((pcNzev.equals(phoneNzev)) && (pcLog.equals(phoneLog))) {
                            if (pcZmDatum > phoneZmDatum) {
                                editace.addElement(pcEntry);
                            }
                        }
                    }
                } else {
                    vkladani.addElement(pcEntry);
                }
            }
            if (!vkladani.isEmpty()) {
                for (int i = 0; i < vkladani.size(); i++) {
                    Entry vkladaciZaznam = (Entry)vkladani.elementAt(i);
                    int id = nextRecordId();
                    String log = cipher.encrypt(vkladaciZaznam.getLogin());
                    String hes = cipher.encrypt(vkladaciZaznam.getPassword());
                    vkladaciZaznam.setKey(id);
                    vkladaciZaznam.setLogin(log);
                    vkladaciZaznam.setPassword(hes);
                    insertEntry(vkladaciZaznam);
                    vlozeno = vlozeno + 1;
                }
            }
            if (!editace.isEmpty()) {
                for (int i = 0; i < editace.size(); i++) {
                    Entry editacniZaznamPc = (Entry)editace.elementAt(i);
                    int id = editacniZaznamPc.getKey();
                    Entry pHone = getEntry(id);
                    String pNzev = pHone.getName();
                    String pLog = cipher.decrypt(pHone.getLogin());
                    String pcNzev = editacniZaznamPc.getName();
                    String pcLog = editacniZaznamPc.getLogin();
                    long pcZmDatum = editacniZaznamPc.getDate();
                    long pZmDatum = pHone.getDate();
                    if ((pcNzev.equals(pNzev)) && (pcLog.equals(pLog))) {
                        if (pcZmDatum > pZmDatum) {
                            String log = editacniZaznamPc.getLogin();
                            String hes = editacniZaznamPc.getPassword();
                            editacniZaznamPc.setLogin(cipher.encrypt(log));
                            editacniZaznamPc.setPassword(cipher.encrypt(hes));
                            updateEntry(id, editacniZaznamPc);
                            editovano = editovano + 1;
                        }
                    }
                }
            }
            xmlStorage.deleteFile("Pc2Ph.xml");
            return "vložených + editovaných " + vlozeno + " : " + editovano;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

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
            if (name.toLowerCase().startsWith(filter) == false || name.toLowerCase().startsWith("!")) return false;
            else return true;
        } catch (Exception e) {
            return false;
        }
    }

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
