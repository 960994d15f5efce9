/*
 * Wraps a copy of one received message and reads its header fields through a table of field ids,
 * byte offsets and byte lengths. getValue and getValueL scan that table and decode the matching
 * byte span with Tool.getInt. checkHeaderCRC checks, in order, the length, the input size, two
 * magic bytes and a CRC32, and returns 350 when all pass or 351 on the first failure.
 */
package jaldero;

import java.util.zip.CRC32;

import tool.Tool;

public class InputMessage {
	/**
	 * Each field id is a distinct power of two, and the lookups match ids by equality.
	 */
	final int FD_MAGIC		=1;
	final int FD_OPCODE		=2;
	final int FD_PACKTYPE		=4;
	final int FD_REQUESTID		=8;
	final int FD_OUTPUTSIZE		=16;
	final int FD_INPUTSIZE		=32;
	final int FD_PROMAJOR		=64;
	final int FD_PROMINOR		=128;
	final int FD_REQUESTIP		=256;
	final int FD_DEVICEID		=512;
	final int FD_SINDEX		=1024;
	final int FD_PWDLEN		=2048;
	final int FD_FILEPOS		=4096;
	final int FD_DATALEN		=8192;
	final int FD_ACKINDEX		=16384;
	// field id, byte offset, byte length
	int[][] pattern={
			{FD_MAGIC,0,2},//0
			{FD_OPCODE,4,2},//1
			{FD_PACKTYPE,8,1},//2
			{FD_REQUESTID,12,4},//3
			{FD_OUTPUTSIZE,16,4},//4
			{FD_INPUTSIZE,20,4},//5
			{FD_PROMAJOR,42,1},//6
			{FD_PROMINOR,43,1},//7
			{FD_REQUESTIP,44,4},//8
			{FD_DEVICEID,40,4},//9
			{FD_SINDEX,44,4},//10
			{FD_PWDLEN,48,1},//11
			{FD_FILEPOS,52,4},//12
			{FD_DATALEN,56,4},//13
			{FD_ACKINDEX,44,4}//14
	};
	byte[] msg;

	/**
	 * Only the first size bytes of buf are kept, and later changes to buf do not affect this
	 * message; arraycopy throws if size exceeds buf.length.
	 */
	public InputMessage(byte[] buf,int size) {
	    super();
		msg=new byte[size];
		System.arraycopy(buf,0,msg,0,size);
	}
	
	public int checkHeaderCRC()
	{
	    int rc=350;
	    // Fewer than 44 bytes cannot hold the 40 header bytes plus the 4-byte CRC.
	    if(msg.length<44)
	    {
	        rc=351;
	        return rc;
	    }
	    int insize=getValue(FD_INPUTSIZE);
	    // The payload must fit beside the 40 header bytes and the 4-byte CRC, so a 100-byte message
	    // allows an input size of at most 56.
	    if(insize<0 || insize>msg.length-44)
	    {
	        rc=351;
	        return rc;
	    }
	    // Bytes are signed in Java, so each is masked with 0xff before it is compared with the
	    // unsigned magic values.
	    if((msg[0]&0xff)!=0xfa || (msg[1]&0xff)!=0xae)
	    {
	        rc=351;
	        return rc;
	    }
            CRC32 crc=new CRC32();
            // The sum covers every byte except the last four, and the stored value is read at
            // insize+40; in a 100-byte message with insize 56 these are the same bytes 96 to 99.
            crc.update(msg,0,msg.length-4);
            long checksum=crc.getValue();
            crc=null;
            System.out.println("CRC:"+checksum+" "+Tool.getLong(msg,insize+40,4));
	    if(checksum!=Tool.getLong(msg,insize+40,4))
	    {
	        rc=351;
	        return rc;
	    }
	    return rc;
	}

	/**
	 * The first table entry whose id equals fd wins, and -1 is returned when fd is not in the
	 * table.
	 */
	public int getValue(int fd)
	{
		int rc=-1;
		for(int i=0;i<pattern.length;i++)
		{
			if(pattern[i][0]==fd)
			{
				rc=Tool.getInt(this.msg,pattern[i][1],pattern[i][2]);
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Performs the same lookup as getValue, using the same int decoder, and widens the result to
	 * long.
	 */
	public long getValueL(int fd)
	{
		long rc=-1;
		for(int i=0;i<pattern.length;i++)
		{
			if(pattern[i][0]==fd)
			{
				rc=Tool.getInt(this.msg,pattern[i][1],pattern[i][2]);
				break;
			}
		}
		return rc;
	}

}
