package DalroTra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record layout shared with Database.matches and Database.compare: int key, then name, login and
 * password as writeUTF strings (each with a 2-byte length prefix), then the change date as a long.
 */
public class ByteConverter
{


/* *** Převody zázanmu záznam < - > byteArray *** */
	
	/* Vrací objekt třídy ZaznamMPM uloženém v byte[] */
	public static ZaznamMPM byteToZaznam(byte[] inByteData)
	{
		// vstup pro byte data
		ByteArrayInputStream bais = new ByteArrayInputStream(inByteData);
		
		// vstup pro celkový obsah z bain
		DataInputStream dis = new DataInputStream(bais);
		ZaznamMPM zaz = new ZaznamMPM();
		
		try
		{
			// načítejme data, ale v pořadí v jakém byly tlačeny data...
			int kl = dis.readInt();
			String naz = dis.readUTF();
			String log = dis.readUTF();
			String hes = dis.readUTF();
			long dat = dis.readLong();
			
			// musíme zavírat "dobre pripadne roury" :-)
			dis.close();
			bais.close();
			
			// uložíme do obecinho classu ZaznamMPM
			zaz.setKlic(kl);
			zaz.setNazev(naz);
			zaz.setLogin(log);
			zaz.setHeslo(hes);
			zaz.setDatumZmeny(dat);
			return zaz;
		}
		catch(IOException ex)
		{
	
			return null;
		}

	}



	/* Vrací byte[] z předaného objektu ZaznamMPM	 */
	public static byte[] zaznamToByte(ZaznamMPM inZaznam)
	{
		// výstup pro byte data
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// výstup, který "bude tlačit" data
		DataOutputStream dos = new DataOutputStream(baos);					
		
		try
		{
			// utlačme do záznamu jednotlivé věci
			dos.writeInt(inZaznam.getKlic());
			// writeUTF throws on a string whose encoded form exceeds 65535 bytes, which gives null
			// here. A null field throws NullPointerException, which is not caught.
			dos.writeUTF(inZaznam.getNazev());
			dos.writeUTF(inZaznam.getLogin());
			dos.writeUTF(inZaznam.getHeslo());
			long ldat = inZaznam.getDatumZmeny();
			dos.writeLong(ldat);
			
			// vytvoření pole na základě dat v ByteArrayOutputStream
			byte[] outData = baos.toByteArray();
			
			// musíme zavírat "dobre pripadne roury" :-)
			dos.close();
			baos.close();		
			return outData;
		}
		catch(IOException ex)
		{
			return null;
		}
	}



/* *** Převody string <-> byteArray *** */
	
	/* Vrací byte[] z předaného řetězce */
	public static byte[] stringToByte(String inRetezec)
	{
		// Uses the platform default charset, so byteToString must decode with the same one.
		byte[] pole  = inRetezec.getBytes();
		return pole;

	}
	
	

	/* Vrací řetězec z předaného byte[] */
	public static String byteToString(byte[] inPole)
	{
			String ret = new String(inPole);
			return ret;
	}


}
