/*
 * Reads, writes and deletes XML files through FileConnection, in the directory named by the
 * fileconn.dir.memorycard property, and maps <zaznam> blocks to ZaznamMPM entries. LoadXmlRecords
 * gets a flat list of element texts from parsekXML via LoadXmlFileStrings and cuts it into groups
 * of five. CreateXmlFile builds the same markup as PasswordRecordStore.exportXml but writes no
 * file.
 */
package DalroTra;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import nanoxml.kXMLElement;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

public class XmlOperator {
    
    /**
     * Directory URL taken from the system property. File names are appended to it as they are,
     * with no separator added.
     */
    private String path;
    private String card = "fileconn.dir.memorycard";
    
    public XmlOperator() {
        path = System.getProperty(card);
    }
    
    /**
     * Deletes the file, then writes through SaveXmlFile, which also deletes any existing file, so
     * only the new content remains.
     */
    public void SaveExport(String inXml, String name){
        DropXmlFile(path, name);
        SaveXmlFile(inXml, path, name);     
    }
    
    public ZaznamMPM[] LoadImport(String name){
        return LoadXmlRecords(path, name);
    }
    
    public void DropImportFile(String name){
        DropXmlFile(path, name);
    }
    
    public void DropExportFile(String name){
        DropXmlFile(path,name);
    }
    
    /**
     * The existing file is deleted first because FileConnection.create fails on a file that
     * already exists. IOException and SecurityException are only printed, so callers get no sign
     * of failure.
     */
    public void SaveXmlFile(String inXml, String path, String name){
        try {
            String url = path + name;
            byte[] data = inXml.getBytes("UTF-8");
            
            FileConnection fconn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if(fconn.exists()) {
                fconn.delete();
            }
            fconn.create();
            OutputStream os =  fconn.openOutputStream();
            os.write(data);
            os.close();
            fconn.close();
        } 
        catch (IOException ioe) {
            System.out.println("IOException: " + ioe.getMessage());
        } 
        catch (SecurityException se) {
            System.out.println("Security exception:" + se.getMessage());
        }
    }
    
    /**
     * Returns null both when the file is missing and when parsing yields no strings. Otherwise it
     * returns the element texts in document order.
     */
    public String[] LoadXmlFileStrings(String path, String name){
        try {
            String[] out = null;
            InputStream is = null;
            InputStreamReader isr = null;
            String url = path + name;
            
            FileConnection fconn =
                    (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if (fconn.exists() == false) { fconn.close(); return null ; }
            
            is = fconn.openInputStream();
            isr = new InputStreamReader(is, "UTF-8");
            Vector pars = parsekXML(isr);
            isr.close();
            fconn.close();
            if(!pars.isEmpty()){
                out = new String[pars.size()];
                for(int i=0;i<pars.size();i++){
                    out[i] = (String)pars.elementAt(i);
                }
            }
            return out;
        }
        catch(IOException ex){
            // chybu hlásí volajícím (import), ne jako data
            throw new IllegalStateException(ex.getMessage());
        }
    }
    
    /**
     * A missing file is left alone. Any exception, including one from a bad URL, is printed and
     * not passed on.
     */
    public void DropXmlFile(String path, String name){
        try {
            String url = path + name;
            FileConnection fconn = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            
            if(fconn.exists()) {
                fconn.delete();
            }
            fconn.close();
        } catch (Exception e) {
            System.out.println("e " + e.getMessage());
        }
    }

     /**
      * Emits the same five-child <zaznam> layout as exportXml, with login and heslo passed through
      * decryptStringWithAes, but only returns the text.
      */
     public String CreateXmlFile(ZaznamMPM[] poleZaznamu, CrypterBC cryp) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException{
        int pocet = poleZaznamu.length;
        StringBuffer sb = new StringBuffer( pocet );
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"); sb.append("\n");
  
        for (int i = 0 ;i <pocet; i++){
            kXMLElement element = new kXMLElement();
            element.setTagName("zaznam");
            ZaznamMPM zaz = poleZaznamu[i];
            kXMLElement klic = new kXMLElement();
            kXMLElement nazev = new kXMLElement();
            kXMLElement login = new kXMLElement();
            kXMLElement heslo = new kXMLElement();
            kXMLElement datum = new kXMLElement();

            klic.setTagName("klic");
            klic.setContent(String.valueOf(zaz.getKlic()));

            nazev.setTagName("nazev");
            nazev.setContent(zaz.getNazev());

            login.setTagName("login");
            String log = cryp.decryptStringWithAes(zaz.getLogin());
            login.setContent(log);

            heslo.setTagName("heslo");
            String hes = cryp.decryptStringWithAes(zaz.getHeslo());
            heslo.setContent(hes);

            datum.setTagName("datumZmeny");
            datum.setContent(String.valueOf(zaz.getDatumZmeny()));

            element.addChild(klic);
            element.addChild(nazev);
            element.addChild(login);
            element.addChild(heslo);
            element.addChild(datum);

            sb.append(element);
        }     
        return sb.toString();
    }

    /**
     * Expects a string count that is a multiple of five, in the order klic, nazev, login, heslo,
     * datumZmeny. Example: 10 strings make 2 entries, with strings 5 to 9 filling out[1]. A
     * missing file gives an empty array; klic and datumZmeny must parse as numbers.
     */
    public ZaznamMPM[] LoadXmlRecords(String path, String name){
        String[] poleRetezcu = LoadXmlFileStrings(path, name);
        if(poleRetezcu == null) return new ZaznamMPM[0];
        int pocet = poleRetezcu.length/5;
        ZaznamMPM[] out = new ZaznamMPM[pocet];
            
       for(int i = 0; i< poleRetezcu.length; i = i+5){
           int k = Integer.parseInt(poleRetezcu[i]);
           String n = poleRetezcu[i+1];
           String l = poleRetezcu[i+2];
           String h = poleRetezcu[i+3];
           long d = Long.parseLong(poleRetezcu[i+4]);
           ZaznamMPM p = new ZaznamMPM(k,n,l,h,d);
           out[i/5] = p;
       }
        return out;
    }
    
    /**
     * Lists each entry's nazev on its own line; an empty or missing file gives "".
     */
    public String ViewRecords(String path, String name){
        String out = "";
        ZaznamMPM[] p = LoadXmlRecords(path, name);
        StringBuffer sb = new StringBuffer();
        for(int i =0; i<p.length; i++ ){
            sb.append(p[i].getNazev());
            sb.append("\n");
        }
        out = sb.toString();
        return out;
    }

    // collects the text of every element inside <zaznam> blocks
    private Vector parsekXML(InputStreamReader reader){
    XmlParser parser;
    ParseEvent ev;
    String name;
    boolean inItem = false;
    boolean perform = true;
    Vector items = new Vector();
    // Holds items.size() as of the most recent start tag, so the matching end tag can tell whether
    // the element produced any text.
    int pocetPred = 0;
    
        try {
    		parser = new XmlParser(reader);

            while(perform){
                ev = parser.read();

		        switch(ev.getType()) {
			        case XmlParser.START_TAG:
				        name = ev.getName();
				        if ( name.equals("zaznam") ){
                            inItem = true;
				        }
                        // Example: <login></login> emits no TEXT, so at its end tag the size still
                        // equals pocetPred and "" is added, keeping five strings per record.
                        pocetPred = items.size();
			        break;

			        case XmlParser.TEXT:
                        if(inItem){
                            items.addElement(ev.getText());
                        }
			        break;
                    case XmlParser.END_TAG:
                        name = ev.getName();
				        if ( name.equals("zaznam") ){
                            inItem = false;
				        }
                        else if (inItem && items.size() == pocetPred) items.addElement(""); // prázdný prvek drží své místo
                    break;

                    // The loop ends only at END_DOCUMENT. An IOException stops it early, and the
                    // strings gathered so far are returned.
                    case XmlParser.END_DOCUMENT:
                            perform=false;

                }
            }
        
        } catch (IOException ioe) {
        }
        return items;
    }
}
