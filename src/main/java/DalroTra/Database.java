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

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Acts as its own filter and comparator for enumerations. Both read the shared prefix field, so
 * every enumeration depends on the prefix set just before it.
 */
public class Database implements RecordFilter, RecordComparator
{
    /** Nazev úložiště */
    public String nazevUloziste;
    /** Nazev ukladosite - nastavení */
    public String nazevUlozisteNastaveni;
    /** Objekt pro záznamy */
    RecordStore rs;
    /** Objekt pro komfigurační záznamy */
    RecordStore rsn;
    /** Prefix pro prohledávaní */
    public String prefix = "";
	// instance objektu pro ovladani xml
	XmlOperator xo;

    public Database()
    {
        this.nazevUloziste = "MPMData";
        this.nazevUlozisteNastaveni = "MPMNast";
		xo = new XmlOperator();
    }


/*  *** Manipulace s RMS databází.  *** */

    /** Inicializace - nebo-li otevreni RMS */
    public void openOrCreateRMS()
    {
        try
        {
            // In MIDP each open of the same store name returns the same store and counts up. Each
            // close counts down, so nested open and close pairs keep the store open until the
            // outermost close.
            rs = RecordStore.openRecordStore(nazevUloziste, true);
			rsn = RecordStore.openRecordStore(nazevUlozisteNastaveni, true);
        }
        catch (RecordStoreException e)
        {}
    }

    /** Odinicializace - nebo-li uzavreni RMS. */
    public void closeRMS()
    {
        try
        {
            rs.closeRecordStore();
			rsn.closeRecordStore();
        }
        catch (RecordStoreException e)
        {}
    }

    /** Existuje RMS? */
    public boolean existujeRMS()
    {
        // listRecordStores returns null only when this suite has no record stores at all, so any
        // store makes this true.
        if(RecordStore.listRecordStores() == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }


/*  *** Manipulace s klíčem  *** */

    /** Nastaveni specialniho zaznamu obsahujici klic */
    public int nastavKlic(String inKlic)
    {
        try
        {
            openOrCreateRMS();
            byte[] bajtyKlice = ByteConverter.stringToByte(inKlic);
            // The key record is read and rewritten at id 1 only. A second call adds id 2, which
            // vratKlic never reads.
            int id = rsn.addRecord(bajtyKlice, 0, bajtyKlice.length);
            closeRMS();
            return id;

        }
        catch (RecordStoreException e)
        {
            return -1;
        }
    }

    /** Vrať klíč databáze */
    public String vratKlic()
    {
        try
        {
            openOrCreateRMS();
            // An exception returns its message plus a suffix, so callers get text instead of a key
            // on failure.
            byte[] data = rsn.getRecord(1);
            closeRMS();
            String vystup = ByteConverter.byteToString(data);
            return vystup;
        }
        catch (Exception e)
        {
            return e.getMessage() + " db.vratKlic";
        }
    }

    /** Uprav specialní záznam - klíč */
    public int upravKlic(String nKlic)
    {
        try
        {
            openOrCreateRMS();
            byte[] nData = ByteConverter.stringToByte(nKlic);
            int index = 1;
            rsn.setRecord(index, nData, 0, nData.length);
            closeRMS();
            return index;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** existuje klic databaze? */
    public boolean existujeKlic()
    {
        try
        {
            openOrCreateRMS();
            // Any record in the settings store counts as a key being present.
            int pocet = rsn.getNumRecords();
            closeRMS();
            if (pocet == 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }


/*  *** Manipulace se záznamem pristupu do aplikace :)  *** */

    /** Vrátí "convertovaný" ZaznamMPM, uložený v byte[] */
    public ZaznamMPM vratPristupZaznam()
    {
        try
        {
            ZaznamMPM pristZaz = new ZaznamMPM();
            openOrCreateRMS();
            // The access record is expected at record id 1 of the data store, which holds only if
            // nastavPristupZaznam ran on an empty store.
            byte[] bData = rs.getRecord(1);
            pristZaz = ByteConverter.byteToZaznam(bData);
            closeRMS();
            return pristZaz;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /** Nastaví záznam pristupu, opačná metoda k vratPristupZaznam() */
    public int nastavPristupZaznam(String inLogin, String inHeslo)
    {
        ZaznamMPM pristZaz = new ZaznamMPM();
        // The name starts with "!" so matches excludes this record from every listing and search.
        pristZaz.setKlic(1);
        pristZaz.setNazev("!LogPass");
        pristZaz.setLogin(inLogin);
        pristZaz.setHeslo(inHeslo);
        Date datum = new Date();
        // The change date is stored as milliseconds since the epoch.
        long lDatum = datum.getTime();
        pristZaz.setDatumZmeny(lDatum);
        try
        {
            openOrCreateRMS();
            byte[] bajtyZaznamu = ByteConverter.zaznamToByte(pristZaz);
            int id = rs.addRecord(bajtyZaznamu, 0, bajtyZaznamu.length);
            closeRMS();
            return id;

        }
        catch (RecordStoreException e)
        {
            // Failure returns 0 here, unlike the -1 of nastavKlic.
            return 0;
        }
    }

    /** Uprav záznam přístup do aplikace */
    public String upravPristupZaznam(ZaznamMPM nZaznam)
    {
        try
        {
            openOrCreateRMS();
            ZaznamMPM puvZaz = vratPristupZaznam();
            if (puvZaz.getLogin().equals(nZaznam.getLogin())
                && puvZaz.getHeslo().equals(nZaznam.getHeslo()))
            {
                return "Není nutné upravovat - nový záznam je stejný.";
            }
            else
            {
                // The access record is overwritten at id 1 regardless of the key inside nZaznam.
                boolean vysledek = upravZaznam(1, nZaznam);
                closeRMS();
                if (!vysledek)
                {
                    return "Neupraveno";
                }
                else
                {
                    return "Přístupový záznam změněn: " + nZaznam.getLogin();
                }
            }
        }
        catch (Exception e)
        {
            return e.getMessage() + " db.upravPristZaznam";
        }
    }

/*  *** Manipulace s dalšámi záznamy *** */

    /** Vrátí "convertovaný" ZaznamMPM, uložený v byte[].
     * @param: id - identifikační číslo záznamu v databázi */
    public ZaznamMPM vratZaznam(int id)
    {
        if (this.existujeRMS())
        {
            ZaznamMPM navratZazn = null;
            try
            {
                openOrCreateRMS();
                byte[] poleBajtu = rs.getRecord(id);
                navratZazn = ByteConverter.byteToZaznam(poleBajtu);
            }
            catch (RecordStoreNotOpenException ex1)
            {
                return null;
            }
            catch (InvalidRecordIDException ex2)
            {
                return null;
            }
            catch (RecordStoreException ex3)
            {
                return null;
            }
            return navratZazn;
        }

        else
        {
            return null;
        }
    }

    /** ! Pres record id prepise existujici zaznam */
    public boolean upravZaznam(int zazId, ZaznamMPM uprZaz)
    {
        try
        {
            if (!existujeRMS())
            {
                return false;
            }
            openOrCreateRMS();
            byte[] nPoleBajtu = ByteConverter.zaznamToByte(uprZaz);
            rs.setRecord(zazId, nPoleBajtu, 0, nPoleBajtu.length);
            closeRMS();
            return true;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

    /** Vlozi zaznam do RMS, RECID prideli RMS - pro novy zaznam */
    public boolean vlozZaznam(int zazId, ZaznamMPM vklZaz)
    {
        try
        {
            // zazId is not used; RMS assigns the record id.
            if (!existujeRMS())
            {
                return false;
            }
            openOrCreateRMS();
            byte[] poleBajtuZaz = ByteConverter.zaznamToByte(vklZaz);
            rs.addRecord(poleBajtuZaz, 0, poleBajtuZaz.length);
            closeRMS();
            return true;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

    /** Smaže zaznam podle zadaněho ID
     * @param zazId - identifikační číslo záznamu k odebrání
     * @return ZaznamMPM odebraneho zaznamu */
    public ZaznamMPM odeberZaznam(int zazId)
    {
        try
        {
            if (!existujeRMS())
            {
                return null;
            }

            openOrCreateRMS();
            // The record is read before deletion so it can be returned; a missing id throws and
            // yields null.
            ZaznamMPM odebrany = vratZaznam(zazId);
            rs.deleteRecord(zazId);
            closeRMS();
            return odebrany;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Vrátí ID pro další záznam v RMS */
    public int vratIdProDalsi()
    {
        int navrat;
        try
        {
            // Requires rs to be open; callers wrap this call in openOrCreateRMS and closeRMS. Any
            // failure gives 0.
            navrat = rs.getNextRecordID();
        }
        catch (Exception e)
        {
            navrat = 0;
        }
        return navrat;
    }

    /** Vrátí aktuální počet záznamu. */
    public int vratPocetZaznamu()
    {
        openOrCreateRMS();
        int navrat;
        try
        {
            if (existujeRMS())
            {
                // Counts every record, including the access record that listings hide.
                navrat = rs.getNumRecords();
            }
            else
            {
                navrat = 0;
            }
        }
        catch (Exception e)
        {
            navrat = 0;
        }
        closeRMS();
        return navrat;
    }

    /** Vrátí pole s vsemi platnymi ZaznamMPM v RMS. */
    public ZaznamMPM[] vratVsechnyZaznamy()
    {
        // An empty prefix lets matches pass every record whose name does not start with "!".
        // Without a comparator the order is not defined.
        setPrefixLowerCase("");
        try
        {
            openOrCreateRMS();
            RecordEnumeration rEnum = rs.enumerateRecords(this, null, false);
            // The array is sized from numRecords, so it holds exactly the filtered records.
            int pocetPlatnych = rEnum.numRecords();
            ZaznamMPM[] navratPole = new ZaznamMPM[pocetPlatnych];
            int index = 0;
            while (rEnum.hasNextElement())
            {
                byte[] poleBajtuZaz = rEnum.nextRecord();
                ZaznamMPM zaz = ByteConverter.byteToZaznam(poleBajtuZaz);
                navratPole[index] = zaz;
                index++;
            }
            rEnum.destroy();
            closeRMS();
            return navratPole;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /** Vrátí pole s vyhledanými ZaznamMPM podle jména přes Record Filter. */
    public ZaznamMPM[] vratHledaneZaznamy(String inHledany)
    {
        // The search is a case-insensitive "name starts with" match, sorted by compare.
        setPrefixLowerCase(inHledany);
        try
        {
            openOrCreateRMS();
            RecordEnumeration rhEnum = rs.enumerateRecords(this, this, false);
            int pocetPlatnych = rhEnum.numRecords();
            ZaznamMPM[] vystPole = new ZaznamMPM[pocetPlatnych];
            int index = 0;
            while (rhEnum.hasNextElement())
            {
                byte[] poleBajtuZaz = rhEnum.nextRecord();
				ZaznamMPM zaz = ByteConverter.byteToZaznam(poleBajtuZaz);
                vystPole[index] = zaz;
                index++;
            }
            rhEnum.destroy();
            closeRMS();
            // The prefix is reset afterwards because later enumerations read the same field.
            setPrefixLowerCase("");
            return vystPole;
        }
        catch (Exception e)
        {
            setPrefixLowerCase("");
            return null;
        }
    }

    /** Vrátí "serazene" vysledky pristupu do RMS. v rozmezí definovaném prefix... */
    public ZaznamMPM[] vratSerazeneZaznamy()
    {
        // Uses whatever prefix was last set. The enumeration is kept updated, unlike the other two
        // listings.
        setPrefixLowerCase(prefix);
        try
        {
            openOrCreateRMS();
            RecordEnumeration rEnum = rs.enumerateRecords(this, this, true);
            int pocetPlatnych = rEnum.numRecords();
            ZaznamMPM[] navratPole = new ZaznamMPM[pocetPlatnych];
            int index = 0;
            while (rEnum.hasNextElement())
            {
                byte[] poleBajtuZaz = rEnum.nextRecord();
				ZaznamMPM zaz = ByteConverter.byteToZaznam(poleBajtuZaz);
                navratPole[index] = zaz;
                index++;
            }
            rEnum.destroy();
            closeRMS();
            return navratPole;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** --DEBUG- vrací statistiky: verze, velikost, volné místo */
    public int[] vratStavDat()
    {
        int[] out = new int[3];
        openOrCreateRMS();
        try
        {
            int v = rs.getVersion();
            int o = rs.getSize();
            int z = rs.getSizeAvailable();
            // out[0] is the store version, out[1] its size in bytes, and out[2] the free space in
            // bytes.
            out[0] = v;
            out[1] = o;
            out[2] = z;
        }
        catch (RecordStoreNotOpenException ex)
        {
            return null;
        }
        closeRMS();
        return out;
    }


    //////////////////////////// XML ///////////////////////////////////////////////

	/* Vytvoření xml exportního souboru ze všech záznamů */
	public String vytvorXmlProExport(CrypterBC cr) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException,
			DataLengthException, IllegalStateException,
			InvalidCipherTextException
	{
		// získáme data z datové vrstvy
		ZaznamMPM[] pole = vratVsechnyZaznamy();
		if (pole == null) return null;
		String newXml = xo.CreateXmlFile(pole, cr);
		xo.SaveExport(newXml, "Ph2Pc.xml");
		return newXml;

	}


    /** načtení importních dat z xml souboru do databáze */
    public String nactiDataXml(CrypterBC cr)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException, DataLengthException, IllegalStateException,
            InvalidCipherTextException
    {

        // načte data z importního xml souboru do pole s importními daty
        ZaznamMPM[] out = xo.LoadImport("Pc2Ph.xml");

        // můžeme importovat :)
        /* 1) Importovaná a exportovaná data nejsou nijak rozlišována
         * 2) Kontroluj dle nazvu, loginu, a kdy naposled editovány. */

        int pocet = out.length;  // pocet importem nactenych
        int vlozenych = 0;  // pocet vlozenych
        int editovanych = 0; // pocet editovanych
        // Updatování dat -
        // 1) mám duplikovaný nazev, login
        // 2) mám sadu nových dat.
        // Vektory zaznamů k editaci a k přidání

        Vector kEditaci = new Vector();
        Vector kPridani = new Vector();

        try
        {

            for (int i = 0; i < pocet; i++)
            {
                // následují operace nad jedním záznamem z importu
                // získá záznam z pole a z něj údaje
                ZaznamMPM n = out[i];
                // Imported records carry plaintext login and password. Stored ones are encrypted,
                // so stored logins are decrypted before comparing.
                String nn = n.getNazev();
                String nl = n.getLogin();
                long nd = n.getDatumZmeny();

                // vyhledává v databazi dle názvu ZaznamMPM co v sobě má nn
                ZaznamMPM[] hpole = vratHledaneZaznamy(nn);
                boolean shoda = false; // název i login už v databázi jsou

                if (hpole.length > 0)
                {
                    // existuje alespon jedna shoda
                    // porovnat název, login, datum
                    for (int j = 0; j < hpole.length; j++)
                    {
                        // získej data z libovolného hledaného
                        String hn = hpole[j].getNazev();
                        String hl = hpole[j].getLogin();
                        hl = cr.decryptStringWithAes(hl);
                        long hd = hpole[j].getDatumZmeny();
                        // porovnej je. pokud vyhovuji, přidej záznam k editaci
                        if (nn.equals(hn) && nl.equals(hl) && (nd > hd))
                        {
                            n.setKlic(hpole[j].getKlic()); // edituje se nalezený záznam
                            kEditaci.addElement(n);
                        }
                        // Any exact name and login match prevents adding, even when the stored
                        // record is newer or equally old.
                        if (nn.equals(hn) && nl.equals(hl))
                        {
                            shoda = true;
                        }
                    }
                }
                if (!shoda)
                {
                    // pokud je budto prázdná databáze nebo to je novej zaznam...
                    kPridani.addElement(n);
                }
            }

            // přidání nových záznamů do databáze
            if (!kPridani.isEmpty())
            {
                for(int i = 0; i < kPridani.size(); i++)
                {
                    ZaznamMPM p = (ZaznamMPM) kPridani.elementAt(i);
                    openOrCreateRMS();
                    // The key is taken as the next RMS id, so the stored key matches the id
                    // addRecord assigns, provided nothing is added in between.
                    int klic = vratIdProDalsi();
                    closeRMS();
                    // kryptovat login a heslo
                    String pl = p.getLogin();
                    String nl = cr.encryptStringWithAes(pl);
                    String ph = p.getHeslo();
                    String nh = cr.encryptStringWithAes(ph);
                    p.setKlic(klic);
                    // přidat do databáze
                    p.setLogin(nl); // upraveny
                    p.setHeslo(nh); // upraveny
                    // Login and password are encrypted only just before storing, so the plaintext
                    // used for matching is not kept.
                    vlozZaznam(klic, p);
                    vlozenych++;
                }
            }

            // editace existujících záznamů
            if (!kEditaci.isEmpty())
            {
                for(int i = 0; i < kEditaci.size(); i++)
                {
                    // získej zaznam, který má být editovan
                    ZaznamMPM nac = (ZaznamMPM) kEditaci.elementAt(i);
                    int klic = nac.getKlic();
                    // získej zaznam z databaze
                    ZaznamMPM hled = vratZaznam(klic);
                    String hn = hled.getNazev();
                    String hl = cr.decryptStringWithAes(hled.getLogin());
                    // porovnej je. pokud vyhovuji, záznam uprav
                    String nn = nac.getNazev();
                    String nl = nac.getLogin();
                    long nd = nac.getDatumZmeny();
                    long hd = hled.getDatumZmeny();
                    if (nn.equals(hn) && nl.equals(hl) && (nd > hd))
                    {
                        nac.setLogin(cr.encryptStringWithAes(nl));
                        String nh = nac.getHeslo();
                        nac.setHeslo(cr.encryptStringWithAes(nh));
                        upravZaznam(klic, nac);
                        editovanych++;
                    }
                }
            }
            // smazání importního souboru
            xo.DropImportFile("Pc2Ph.xml");
            return "vložených + editovaných " + vlozenych + " : " + editovanych;
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }


    //////////////////////////// IMPLEMNTACE FILTERŮ RECORDFILTER A RECORDCOMPARATOR//////////////////////////////////////////////
    // prefix pro filtrování dle názvu
    public void setPrefixLowerCase(String inPrefix)
    {
        // Lowercasing here pairs with lowercasing the name in matches, making the prefix test
        // case-insensitive.
        prefix = inPrefix.toLowerCase();
    }

    /** Implementace metody z RecordFilter - umožnuj filtrovat (matches) */
    public boolean matches(byte[] data)
    {
        try
        {
            openOrCreateRMS();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // načítejme data, ale v pořadí v jakém byly tlačeny data...
            dis.readInt();
            String naz = dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            dis.readLong();
            // musíme zavírat "dobre pripadne roury" :-)
            dis.close();
            bais.close();
            closeRMS();

            // Names starting with "!" mark internal records and are always excluded. A record that
            // fails to parse is also excluded.
            if (naz.toLowerCase().startsWith(prefix) && !naz.toLowerCase().startsWith("!"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Implementace metody z RecordComparator - porovnává */
    public int compare(byte[] rec1, byte[] rec2)
    {
        // polozky obou proudů
        String nazev1, nazev2;
        String login1, login2;

        ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
        DataInputStream dis1 = new DataInputStream(bais1);

        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dis2 = new DataInputStream(bais2);

        try
        {
            // načítejme data, ale v pořadí v jakém byly tlačeny data...
            dis1.readInt();
            nazev1 = dis1.readUTF();
            login1 = dis1.readUTF();
            dis1.readUTF();
            dis1.readLong();
            // načítejme data, ale v pořadí v jakém byly tlačeny data...
            dis2.readInt();
            nazev2 = dis2.readUTF();
            login2 = dis2.readUTF();
            dis2.readUTF();
            dis2.readLong();

            // porovnávej dle názvu, pak z loginu

            int compn = nazev1.compareTo(nazev2);

            if (compn == 0)
            {
                // jsou stejné část, porovnat dle loginu
                int compl = login1.compareTo(login2);
                if (compl == 0)
                {
                    return RecordComparator.EQUIVALENT;
                }
                else if (compl < 0)
                {
                    return RecordComparator.PRECEDES;
                }
                else
                {
                    return RecordComparator.FOLLOWS;
                }
            }
            else if (compn < 0)
            {
                return RecordComparator.PRECEDES;
            }
            else
            {
                return RecordComparator.FOLLOWS;
            }

        }
        catch (Exception e)
        {
            return -2;
        }
    }




}
