/*
 * Converts between raw bytes and text that spells each byte as two hex digits. The ReadBin methods
 * decode hex text into characters kept in m_strText, while ReadTextFile and ReadInputStream encode
 * bytes into lowercase hex kept in m_strBin. The writer methods save one of those strings, and
 * main decodes a hex config file into a plain text file.
 */
package com.quadefen.Jnpc.utl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class  FileConverter
{
	byte[]  	m_textData  	= null;
	byte[]  	m_binData;
	String  	m_strBin;
	String  	m_strText;

	public FileConverter()
	{
		m_binData 	= null;
		m_strBin 	= "";
		m_strText 	= "";
	}

	/**
	 * Decodes digit pairs. getNumericValue maps 'a' to 'f' in either case to 10 to 15, so "4A"
	 * becomes (4 << 4) + 10 = 74, the character 'J'. An odd length throws on the last pair and
	 * returns false.
	 */
	public boolean ReadBinByte(byte[] binData)
	{
		try
		{
			m_binData = binData;
			String str = new String(m_binData);
			m_strText = "";
			int value = 0;
			for (int i = 0; i < str.length(); i += 2)
			{
				value = Character.getNumericValue(str.charAt(i)) << 4;
				value += Character.getNumericValue(str.charAt(i + 1));
				m_strText += (char)value;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return	false;
		}

		return	true;
	}

	public boolean ReadBinFile(String filename)
	{
		FileInputStream in;
		try
		{

			in 			= new FileInputStream(filename);
			// The buffer size comes from available() and is filled by a single read.
			int length 	= in.available();
			m_binData   = new byte[length];

			in.read(m_binData);
			in.close();
			String str = new String(m_binData);
			m_strText = "";
			int value = 0;

			for (int i = 0; i < str.length(); i += 2)
			{
				value = Character.getNumericValue(str.charAt(i)) << 4;
				value += Character.getNumericValue(str.charAt(i + 1));

				m_strText += (char)value;
			}
		}
		catch (FileNotFoundException fnf)
		{
			System.out.println("Cannot find config file, use default value to instead.");
			return	false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return	false;
		}

		return	true;
	}
	
	public boolean ReadInputStream(InputStream in)
	{
		try
		{
			int length = in.available();
			m_textData = new byte[length];
			// mark and reset rewind the stream so the caller can read it again. Errors other than
			// FileNotFoundException are only printed, and true is still returned.
			in.mark(0);
			
			in.read(m_textData);
			m_strText = new String(m_textData);
			m_strBin = "";
			for (int i = 0; i < m_textData.length; i++)
			{
				// A byte 0x4A yields "4" then "a", so m_strBin holds two lowercase hex digits per
				// byte.
				m_strBin = m_strBin + Integer.toHexString((m_textData[i] & 0xF0) >> 4);
				m_strBin = m_strBin + Integer.toHexString((m_textData[i] & 0x0F));
			}
			in.reset();
		}
		catch (FileNotFoundException fnf)
		{
			System.out.println("Cannot find file");
			return	false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return	true;
	}	
	
	public boolean ReadTextFile(String filename)
	{
		FileInputStream in;
		try
		{

			in          = new FileInputStream(filename);
			int length   = in.available();
			m_textData = new byte[length];

			in.read(m_textData);
			m_strText = new String(m_textData);
			m_strBin = "";
			// to convert the text data into binary string
			for (int i = 0; i < m_textData.length; i++)
			{
				m_strBin += Integer.toHexString((m_textData[i] & 0xF0) >> 4);
				m_strBin += Integer.toHexString((m_textData[i] & 0x0F));
			}

			in.close();
		}
		catch (FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			return	false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return	true;
	}

	public boolean Write2BinaryFile(String filename)
	{
		FileOutputStream out;
		try
		{
			out = new FileOutputStream(filename);
			// Writes the hex text in upper case.
			out.write(m_strBin.toUpperCase().getBytes());
			out.close();
		}
		catch (FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			return	false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return	true;
	}

	public boolean Write2TextFile(String  filename)
	{
		FileOutputStream out;
		try
		{
			out = new FileOutputStream(filename);
			out.write(m_strText.getBytes());
			out.close();
			return true;
		}
		catch (FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public	String  getBinString()
	{
		return m_strBin;
	}

	public  String  getTextString()
	{
		return m_strText;
	}

	/**
	 * Defaults to decoding ./config into ./config.ini, and takes the source and destination from
	 * the first two arguments when both are given.
	 */
	public	static  void main(String[] argv)
	{
		FileConverter pro = new FileConverter();
		String  		src 	= "./config";
		String  		dest 	= "./config.ini";
		
		if (argv.length >= 2)
		{
			src = argv[0];
			dest = argv[1];
		}
		pro.ReadBinFile(src);
		pro.Write2TextFile(dest);
	}
}
