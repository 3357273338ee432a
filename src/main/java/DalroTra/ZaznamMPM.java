/*
 * Holds one entry as an int klic, three strings (nazev, login and heslo) and a long datumZmeny.
 * Two display helpers run the stored login, and in one case heslo, through
 * CrypterBC.decryptStringWithAes. Each helper turns a thrown exception into a short tag plus its
 * message instead of passing it on.
 */
package DalroTra;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class ZaznamMPM {

    /**
     * PasswordRecordStore.syncXml sets this and uses it as the entry's record ID.
     */
    private int klic;
    private String nazev;
    private String login;
    private String heslo;
    /**
     * Milliseconds as returned by Date.getTime; syncXml compares these values to decide which side
     * is newer.
     */
    private long datumZmeny;
    
    public ZaznamMPM(){
    }
 
    /**
     * Stores the five values as given, in the order LoadXmlRecords reads them from the file.
     */
    public ZaznamMPM(int inK, String inN, String inL, String inH, long inD){
        klic = inK;
        nazev = inN;
        login = inL;
        heslo = inH;
        datumZmeny = inD;
    }
    /**
     * Gives "nazev : login". On failure, the tag before the colon, such as "bpe:" for
     * BadPaddingException, shows which exception was thrown.
     */
    protected String ToString(CrypterBC cr){
        
        try {
            String log = cr.decryptStringWithAes(login);
            return nazev + " : " + log;
        }
        catch(ShortBufferException sbe){
            return "sbe:"+sbe.getMessage();
        }
        catch(IllegalBlockSizeException ibse){
            return "ibse:"+ibse.getMessage();
        }
        catch(BadPaddingException bpe){
            return "bpe:"+bpe.getMessage();
        }
        catch(DataLengthException dle){
            return "dle:"+dle.getMessage();
        }
        catch(IllegalStateException ise){
            return "ise:"+ise.getMessage();
        }
        catch(InvalidCipherTextException icte){
            return "icte:"+icte.getMessage();
        }
        
    }
    
    /**
     * Puts name, login and heslo on one line, with datumZmeny formatted by DateConverter on a
     * second line.
     */
    protected String ToStringLong(CrypterBC cr){
        try {   
            String log = cr.decryptStringWithAes(login);
            String pas = cr.decryptStringWithAes(heslo);
            return "Název: "+ nazev + "  Login: "+ log + "  Heslo: " + pas + " \n" + DateConverter.timeDateToString(datumZmeny);
        }
        catch(ShortBufferException sbe){
            return "sbe:"+sbe.getMessage();
        }
        catch(IllegalBlockSizeException ibse){
            return "ibse:"+ibse.getMessage();
        }
        catch(BadPaddingException bpe){
            return "bpe:"+bpe.getMessage();
        }
        catch(DataLengthException dle){
            return "dle:"+dle.getMessage();
        }
        catch(IllegalStateException ise){
            return "ise:"+ise.getMessage();
        }
        catch(InvalidCipherTextException icte){
            return "icte:"+icte.getMessage();
        }
    }
    
    
    public int getKlic() {
        return klic;
    }

    public void setKlic(int klic) {
        this.klic = klic;
    }

    public String getNazev() {
        return nazev;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getHeslo() {
        return heslo;
    }

    public void setHeslo(String heslo) {
        this.heslo = heslo;
    }

    public long getDatumZmeny() {
        return datumZmeny;
    }

    public void setDatumZmeny(long datumZmeny) {
        this.datumZmeny = datumZmeny;
    }
}
