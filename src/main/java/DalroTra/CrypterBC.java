/*
 * Encrypts and decrypts strings with AES through Bouncy Castle's padded buffered block cipher.
 * Each constructor sets the key bytes and then calls Inicialization, which builds one encrypting
 * and one decrypting cipher. Both ciphers are kept as fields and reused on every call. Encryption
 * sends the string's UTF-8 bytes through the cipher in 16-byte chunks and maps the ciphertext
 * bytes to characters with ISO-8859-1; decryption undoes both steps. The shared iBuffer and
 * oBuffer fields mean that calls on one instance must not overlap.
 */
package DalroTra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class CrypterBC
{
	// polička na data pro ci/de
	byte[] iBuffer = new byte[16];
	/**
	 * One input chunk of at most 16 bytes, or one doFinal, yields at most two AES blocks, so this
	 * buffer is always large enough.
	 */
	byte[] oBuffer = new byte[512];
		byte[] key = null;
		PaddedBufferedBlockCipher encCipher;
		PaddedBufferedBlockCipher decCipher;
		
		public CrypterBC()
		{
				key = "KEY_PLACEHOLDER!".getBytes();
				Inicialization();

		}

		/* predefinice klicu pro cryptovani */
		public CrypterBC(String inKey)
		{
				// The key comes from the default platform charset, and the resulting byte count
				// must be 16, 24 or 32 for AES.
				key = inKey.getBytes();
				Inicialization();

		}

		/* Predefinice storage klicu pro cryptovani. */
		public CrypterBC(byte[] keyBytes)
		{
				// The key is copied, so later changes to the caller's array do not affect it.
				key = new byte[keyBytes.length];
				System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
				Inicialization();

		}

		private void Inicialization()
		{
				// inicializace ci/de
				encCipher = new PaddedBufferedBlockCipher(new AESEngine());
				// KeyParameter throws IllegalArgumentException here if the key length is not a
				// valid AES key size.
				encCipher.init(true, new KeyParameter(key));

				decCipher = new PaddedBufferedBlockCipher(new AESEngine());
				decCipher.init(false, new KeyParameter(key));

		}

		/* Resetovani vnitrnich ci i de ciperu */
		public void Reset()
		{
				if(this.encCipher!=null)
						this.encCipher.reset();
				if(this.decCipher!=null)
						this.decCipher.reset();
		}

		
		/* 
		 * Vstup: String s daty k převedení na proud
		 * Výstup: InputStream s daty řetězce
		 */
		private InputStream convertStringToStream(String inRetezec)
		{
				try{
						InputStream vystup = new ByteArrayInputStream(inRetezec.getBytes("UTF-8"));
						return vystup;
				} catch (Exception e) 
				{
						return null;
				}
		}

		/* 
		 * Vstup: OutputStream s daty
		 * Vystup: String s daty streamu
		 */
		private String convertStreamToString(OutputStream inOs)
		{
				try{
						String vystup = inOs.toString();
						return vystup;
				} catch (Exception e)
				{
						return e.getMessage();
				}
		}


		/* Metoda pro šifrování dat ve String pomocí AES algoritmu. */
		public String encryptStringWithAes(String inRetezec) throws
				ShortBufferException, IllegalBlockSizeException,
				BadPaddingException, DataLengthException,
				IllegalStateException, InvalidCipherTextException
		{
				
				int pvb = 0;
				int pzb = 0;
				InputStream is = convertStringToStream(inRetezec);
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				try
				{
						// read returns -1 at end of input, which ends the loop; the last chunk may
						// be shorter than 16 bytes.
						while ((pvb = is.read(iBuffer)) >= 0)
						{
							pzb = encCipher.processBytes(iBuffer, 0, pvb, oBuffer, 0);
								os.write(oBuffer, 0, pzb);
								
						}
						// doFinal adds PKCS7 padding, so a 16-byte input produces 32 bytes of
						// ciphertext and a 20-byte input also produces 32.
						pzb = encCipher.doFinal(oBuffer, 0);
						os.write(oBuffer, 0, pzb);
						// ISO-8859-1 turns each byte into exactly one char, so decryption can get
						// the same bytes back.
						os.flush();
						
						// převod data proudu do Stringu
						String vystup = new String(os.toByteArray(), "ISO-8859-1");
						return vystup;
						
				} catch (IOException e)
				{
						return e.getMessage();
				}
		}


		/* Metoda pro deifrování dat ve String pomocí AES algoritmu. */
		public String decryptStringWithAes(String inRetezec) throws
				ShortBufferException, IllegalBlockSizeException,
				BadPaddingException, DataLengthException,
				IllegalStateException, InvalidCipherTextException
		{
				
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				try
				{
						// This reverses the ISO-8859-1 mapping; any char above 255 would not
						// round-trip.
						InputStream is = new ByteArrayInputStream(inRetezec.getBytes("ISO-8859-1"));
						int pvb = 0;
						int pzb = 0;
						while ((pvb = is.read(iBuffer)) >= 0)
						{
								pzb = decCipher.processBytes(iBuffer, 0, pvb, oBuffer, 0);
								os.write(oBuffer, 0, pzb);
						}
						// doFinal throws InvalidCipherTextException when the padding is corrupt or
						// the length is not a whole number of blocks.
						pzb = decCipher.doFinal(oBuffer, 0);
						os.write(oBuffer, 0, pzb);
						os.flush();
						
						String vystup = new String(os.toByteArray(), "UTF-8");
						return vystup;
						
				} catch (IOException e)
				{
						return e.getMessage();
				}
		}


}
