/*
 * Reads, writes and inspects a tagged media stream. The stream is a 13-byte file header followed
 * by tags, and each tag is an 11-byte header, a payload and a 4-byte trailing size equal to the
 * payload size plus 11. Readers and writers come in InputStream/OutputStream and
 * DataInput/DataOutput pairs that use the same byte layout, and the RandomAccessFile helpers use
 * the trailing sizes to step backwards from a tag boundary. The packet writers merge separate
 * audio, video and data queues into one timecode-ordered stream, keeping running per-kind offsets
 * in a three-slot array that the caller owns and passes from one call to the next. The other
 * helpers decode codec, frame-type and sequence-header bits from the first payload bytes and patch
 * duration or cue-point time values inside AMF script data.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static helpers and constants; no method keeps state between calls except through the
 * arrays and lists the caller passes in.
 */
public final class FLVUtils {

	/**
	 * Only stream codec 0 has a label; every other value yields "UNKNOWN".
	 */
	public static String streamCodecToString(int val) {
		String type = "UNKNOWN";
		switch (val) {
			case 0:
				type = "MP2T";
				break;
		}
		return type;
	}
	
	/**
	 * Maps the 4-bit audio codec id from getAudioCodec to a label; ids 12 to 14 and anything
	 * outside 0-15 fall through to "UNKNOWN".
	 */
	public static String audioCodecToString(int val) {
		String type = "UNKNOWN";
		switch (val) {
			case 0:
				type = "PCM_BE";
				break;
			case 1:
				type = "PCM_SWF";
				break;
			case 2:
				type = "MP3";
				break;
			case 3:
				type = "PCM_LE";
				break;
			case 4:
				type = "NELLYMOSER_16MONO";
				break;
			case 5:
				type = "NELLYMOSER_8MONO";
				break;
			case 6:
				type = "NELLYMOSER";
				break;
			case 7:
				type = "G711_ALAW";
				break;
			case 8:
				type = "G711_MULAW";
				break;
			case 9:
				type = "VORBIS";
				break;
			case 10:
				type = "AAC";
				break;
			case 11:
				type = "SPEEX";
				break;
			case 15:
				type = "MP3_8";
				break;
		}
		return type;
	}
	  
	/**
	 * Maps the 4-bit video codec id from getVideoCodec to a label; 0, 1 and 9-15 give "UNKNOWN".
	 * Example: a first payload byte of 0x17 gives id 7, which maps to "H264".
	 */
	public static String videoCodecToString(int val) {
		
		String type = "UNKNOWN";
		switch (val) {
			case 2:
				type = "SPARK";
				break;
			case 3:
				type = "SCREEN";
				break;
			case 4:
				type = "VP6";
				break;
			case 5:
				type = "VP6A";
				break;
			case 6:
				type = "SCREEN2";
				break;
			case 7:
				type = "H264";
				break;
			case 8:
				type = "VP8";
				break;
		}
		
		return type;		
	}
	
	/**
	 * Turns a frame type from getFrameType into one letter; 0 and any unlisted value give "U". The
	 * FLV_*FRAME constants below use the same numbers, so FLV_DFRAME (3) is shown as "B".
	 */
	public static String frameTypeToString(int val) {
		
		String type = "U";

		switch (val) {
		case 1: type = "I"; break; //keyframe
		case 2: type = "P"; break; //pframe
		case 3: type = "B"; break; //bframe
		}

		return type;

	}
	

	/**
	 * Reads the frame type from a header array filled by readChunkHeader, where index 3 is
	 * FLV_CHUNKHEADER_FIRSTBYTE, the first payload byte.
	 */
	public static int getFrameType(int header[]) {
		return ((header[FLV_CHUNKHEADER_FIRSTBYTE]>>4)&0x03);
	}

	/**
	 * Keeps only two bits of the upper nibble, so the result is always 0-3; 0x27 gives 2, which is
	 * FLV_PFRAME.
	 */
	public static int getFrameType(int header) {
		return ((header>>4)&0x03);
	}

	/**
	 * The audio codec id is the whole upper nibble of the first audio payload byte, so 0xAF gives
	 * 10.
	 */
	public static int getAudioCodec(int header) {
		return ((header>>4)&0x0f);
	}

	/**
	 * The video codec id is the lower nibble of the first video payload byte, so 0x27 gives 7.
	 */
	public static int getVideoCodec(int header) {
		return (header&0x0f);
	}

    /**
     * The byte is sign-extended before the shift, but the 0x03 mask drops the extra ones. For
     * example, (byte)0x97 is -105, shifting gives -7, and -7 & 3 is 1, which is the same result
     * the int overload gives for 0x97.
     */
    public static int getFrameType(byte header) {
        return ((header>>4)&0x03);
    }

	/**
	 * These are the slots of the int[] that readChunkHeader and readPrevChunkHeader fill; such
	 * arrays need FLV_CHUNKHEADER_VALUESIZE (5) entries.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE       = 0;
	public static final int FLV_CHUNKHEADER_ISIZE       = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE   = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE   = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE  = 4;

	/**
	 * A tag header is 11 bytes. BUFFERSIZE adds the first two payload bytes, so a header read
	 * needs a 13-byte scratch buffer, and VALUESIZE is the length of the decoded int[].
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE  = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE  = 13;
	public static final int FLV_CHUNKHEADER_VALUESIZE   =  5;

	/**
	 * These frame type values are what getFrameType returns and what the isVideoKeyFrame overloads
	 * compare against.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;

	//typeCounters index
	public static final int FLV_TCINDEXAUDIO = 0;
	/**
	 * Audio, video and data use slots 0, 1 and 2, the same order the timeCodeOffsets arrays of
	 * interleavePackets and writePackets use.
	 */
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2; 	
	
    /**
     *
     * @param ds
     * @return
     */
	
    public static AMFPacket readChunk(InputStream ds) {

        // Reads one tag in the layout writeChunk writes and returns it as a packet. Returns null
        // when the stream is null or when any read below reports end of stream with -1. On an
        // exception the error is logged and whatever chunk was built so far is returned.
        AMFPacket chunk = null;

        byte buffer[] = new byte[4];
        if (ds == null)
            return null;

        try {
            long timecode;
            int recv;
            int type,size;
            // read the type
            recv = ds.read(buffer, 0, 1);
            // The type byte is masked to 0-255 so that values above 127 do not come out negative.
            if(recv!=-1) { type = 0xff&buffer[0];
            // read the size of the data
            recv = ds.read(buffer, 0, 3);
            // Size and timecode are 3-byte fields, which writeChunk stores most significant byte
            // first.
            if(recv!=-1) { size = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
            // read the timecode
            recv = ds.read(buffer, 0, 3);
            if(recv!=-1) { timecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
            // read the rest out
            recv = ds.read(buffer, 0, 4);
            // The first of the four bytes after the 3-byte timecode holds timecode bits 24-31; the
            // other three are the stream id, which is not used.
            if(recv!=-1) { timecode |= (long)(buffer[0] & 0xff) << 24;
            chunk = new AMFPacket(type, 0, size);
            chunk.setTimecode(timecode);
            // The payload buffer is sized from the header, so size must be the exact payload
            // length. The read after it consumes the 4-byte trailing size, which leaves the stream
            // on the next tag's type byte.
            byte[] data = new byte[size];
            recv = ds.read(data);
            if (recv != -1) {
                chunk.addData(data, 0, size);
                recv = ds.read(buffer, 0, 4);
            } } } } }
            // An end-of-stream result at any step, including the trailing size, discards the
            // chunk.
            if(recv == -1) chunk = null;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("readChunk: " + e.toString());
        }
        return chunk;
    }

    /**
     *
     * @param ds
     * @return
     */
    public static AMFPacket readChunk(DataInput ds) {
        // Uses the same layout as the InputStream overload, but readFully throws on a short read.
        // A truncated tag or any other exception therefore gives null instead of a partial packet.
        AMFPacket chunk = null;
        byte buffer[] = new byte[4];
        if (ds == null)
            return null;

        try {
            long timecode;
            int type,size;
            // read the type
            ds.readFully(buffer, 0, 1); type = 0xff&buffer[0];
            // read the size of the data
            ds.readFully(buffer, 0, 3); size = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
            // read the timecode
            ds.readFully(buffer, 0, 3); timecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
            // read the rest out
            ds.readFully(buffer, 0, 4); timecode |= (long)(buffer[0] & 0xff) << 24;
            chunk = new AMFPacket(type, 0, size);
            chunk.setTimecode(timecode);
            // The payload length comes from the 24-bit size field, so a payload can never exceed
            // 16777215 bytes here.
            byte[] data = new byte[size];
            ds.readFully(data);
            chunk.addData(data, 0, size);
            ds.readFully(buffer, 0, 4);
        } catch (Exception e) {
            chunk = null;
        }
        return chunk;
    }

    /**
     *
     * @param ds
     * @param buffer
     * @param value
     */
    public static void readPrevChunkHeader(RandomAccessFile ds, byte buffer[], int value[]) {
        // The value 127 marks failure and stays in the type slot unless a previous header is
        // decoded: a null stream, a non-positive preceding size or an early exception all leave
        // it.
        value[FLV_CHUNKHEADER_ITYPE] = 127;
        if (ds == null)
            return;

        try {
            /* Step back to the prev tag size */
            long prevTagOffset = ds.getFilePointer();
            // The file pointer must sit on a tag boundary, just after a trailing size. The 4 bytes
            // before the pointer hold the previous tag's size, including its 11-byte header.
            ds.seek(prevTagOffset-4);

            /* Read the prev tag size */
            ds.readFully(buffer, 0, 4);
            int prev = BufferUtils.byteArrayToInt(buffer, 0, 4, false);

            /* Move the pointer back and read the prev tag header */
            if (prev > 0) {
                // Stepping back prev + 4 bytes from the boundary lands on the previous tag's type
                // byte. Example: a previous tag with a 100-byte payload has trailing size 111, so
                // with the pointer at 5000 its header starts at 5000 - 115 = 4885.
                ds.seek(prevTagOffset - (prev + 4));
                ds.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

                /* Return the values */
                value[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xff;
                // The size is the big-endian 24-bit value in bytes 1-3.
                value[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xff;
                value[FLV_CHUNKHEADER_ISIZE] <<= 8;
                value[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 0xff;
                value[FLV_CHUNKHEADER_ISIZE] <<= 8;
                value[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 0xff;
                // Bytes 4-6 hold the low 24 bits of the timecode and byte 7 holds the top 8 bits,
                // so 01 02 03 04 in bytes 4-7 decodes to 0x04010203.
                value[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xff;
                value[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                value[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 0xff;
                value[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                value[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 0xff;
                value[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                value[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 0xff;
                // Bytes 11 and 12 are the first two payload bytes, which the key-frame and codec
                // checks use.
                value[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[11] & 0xff;
                value[FLV_CHUNKHEADER_SECONDBYTE] = buffer[12] & 0xff;
                // After the 13-byte read, backing up 2 leaves the pointer on the previous tag's
                // payload, not on a tag boundary. A second call therefore needs the pointer moved
                // to that tag's start boundary first.
                ds.seek(ds.getFilePointer() - 2);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("readPrevChunkHeader: " + e.toString());
        }
    }

    /**
     *
     * @param ds
     * @param buffer
     * @param value
     */
    public static void readChunkHeader(RandomAccessFile ds, byte buffer[], int value[]) {
        // Decodes the tag header at the current position into value. The type slot holds 127 when
        // the stream is null or the read fails, for example at end of file.
        value[FLV_CHUNKHEADER_ITYPE] = 127;
        if (ds == null)
             return;
        try {
			long filePointer = ds.getFilePointer();
            // Reads 13 bytes so that the first two payload bytes come along with the 11-byte
            // header.
            ds.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
            value[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xff;
            value[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xff;
            value[FLV_CHUNKHEADER_ISIZE] <<= 8;
            value[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 0xff;
            value[FLV_CHUNKHEADER_ISIZE] <<= 8;
            value[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 0xff;
            // The timecode uses the same split as in readPrevChunkHeader: bytes 4-6 are the low
            // bits and byte 7 is the top byte.
            value[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xff;
            value[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            value[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 0xff;
            value[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            value[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 0xff;
            value[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            value[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 0xff;
            value[FLV_CHUNKHEADER_FIRSTBYTE]  = buffer[11];
            value[FLV_CHUNKHEADER_SECONDBYTE] = buffer[12];
            // Rewinding to filePointer + 11 leaves the pointer on the first payload byte, so a
            // following read of ISIZE bytes gets exactly the payload; writeDuration relies on
            // this.
            ds.seek(filePointer+FLV_CHUNKHEADER_HEADERSIZE);
        }
        catch (Exception e) {
            value[FLV_CHUNKHEADER_ITYPE] = 127;
        }
    }

    /**
     *
     * @param ds
     * @return  
     */
    public static boolean readHeader(InputStream ds) {
        // Consumes the 13 bytes writeShortHeader writes without checking their contents; returns
        // false for a null stream, when a read reports end of stream or when a read fails.
        byte buffer[] = new byte[4];
        if (ds == null)
            return false;

        try {
            int recv;
            // read first header
            recv = ds.read(buffer, 0, 4);
            if(recv!=-1)
            {
                // read the flags
                recv = ds.read(buffer, 0, 1);
                if(recv!=-1)
                {
                    // read the header size
                    recv = ds.read(buffer, 0, 4);
                    if(recv!=-1)
                    {
                        // read the prev tag size
                        recv = ds.read(buffer, 0, 4);
                    }
                }
            }
            if(recv==-1) return false;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("readHeader: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     *
     * @param ds
     * @return
     */
    public static boolean readHeader(DataInput ds) {
        // Does the same 13-byte skip with readFully, so a truncated header or any other exception
        // gives false.
        byte buffer[] = new byte[4];
        if (ds == null)
            return false;

        try {
            // read first header
            ds.readFully(buffer, 0, 4);
            // read the flags
            ds.readFully(buffer, 0, 1);
            // read the header size
            ds.readFully(buffer, 0, 4);
            // read the prev tag size
            ds.readFully(buffer, 0, 4);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("readHeader: " + e.toString());
            return false;
        }

        return true;
    }

    public static void writeShortHeader(OutputStream ds) {
        // Writes the 13-byte file header: four signature bytes, one flags byte, a 4-byte
        // big-endian header size and a zero first trailing size. The header size of 9 counts the
        // signature, flags and size field (4 + 1 + 4); the zero that follows fills the
        // trailing-size slot before the first tag.
        byte buff[] = new byte[4];
        if (ds == null) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeHeader: this.ds=null");
            return;
        }

        try {
            /* Write the header signature */
            buff[0] = 70; buff[1] = 76; buff[2] = 86; buff[3] = 1;
            ds.write(buff);

            /* Write the header extra */
            buff[0] = 5;
            ds.write(buff,0,1);

            /* header size */
            buff[0] = 0; buff[1] = 0; buff[2] = 0; buff[3] = 9;
            ds.write(buff);

            /* First tag size */
            buff[0] = 0; buff[1] = 0; buff[2] = 0; buff[3] = 0;
            ds.write(buff);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeHeader: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * This DataOutput version emits the same bytes as the OutputStream version, which is why
     * readHeader and writeDuration can assume the first tag starts at offset 13.
     */
    public static void writeShortHeader(DataOutput ds) {
        byte buff[] = new byte[4];
        if (ds == null) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeHeader: this.ds=null");
            return;
        }

        try {
            /* Write the header signature */
            buff[0] = 70; buff[1] = 76; buff[2] = 86; buff[3] = 1;
            ds.write(buff);

            /* Write the header extra */
            buff[0] = 5;
            ds.write(buff,0,1);

            /* header size */
            buff[0] = 0; buff[1] = 0; buff[2] = 0; buff[3] = 9;
            ds.write(buff);

            /* First tag size */
            buff[0] = 0; buff[1] = 0; buff[2] = 0; buff[3] = 0;
            ds.write(buff);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeHeader: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     *
     * @param ds
     * @param duration
     * @param metaData
     */
    public static void writeHeader(OutputStream ds, double duration, Map metaData) {
        // Writes the same 13-byte header as writeShortHeader, then one type 18 tag at timecode 0.
        // That tag holds the AMF list "onMetaData" followed by a mixed array of properties.
        byte buff[] = new byte[4];
        if (ds == null) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeHeader: this.ds=null");
            return;
        }

        try {
            /* Write the header signature */
            buff[0] = 70; buff[1] = 76; buff[2] = 86; buff[3] = 1;
            ds.write(buff);

            /* Write the header extra */
            buff[0] = 5;
            ds.write(buff,0,1);

            /* Header size */
            buff[0] = 0; buff[1] = 0; buff[2] = 0; buff[3] = 9;
            ds.write(buff);

            /* First tag size */
            buff[0] = 0; buff[1] = 0; buff[2] = 0; buff[3] = 0;
            ds.write(buff);

            int iType = 18;
            Date gmtDate = new Date();
            // creationdate is the current time formatted in SystemUtils' default zone and locale;
            // the pattern has no year.
            String createdAt = FastDateFormat.getInstance("EEE MMM d HH:mm:ss", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(gmtDate);

            AMFDataList amfList = new AMFDataList();
            AMFDataItem aitem;

            AMFDataMixedArray amdPropList = new AMFDataMixedArray();
            // onMetaData
            aitem = new AMFDataItem(duration);
            amdPropList.put("duration", aitem);
            aitem = new AMFDataItem(createdAt);
            amdPropList.put("creationdate", aitem);
            // Each map value is converted on its own through AMFUtils.convertParams, and a null
            // result leaves that key out. Entries follow duration and creationdate in map
            // iteration order. Keys are cast to String, so any other key type throws, and that
            // exception is logged after the header bytes have already been written.
            if (metaData != null) {
                Object[] arrParams = new Object[1];
                Iterator keys = metaData.keySet().iterator();
                while (keys.hasNext()) {
				    String key = (String)keys.next();
                    arrParams[0] = metaData.get(key);
                    AMFData[] convertParams = AMFUtils.convertParams(arrParams);
                    if (convertParams != null) {
                        AMFData amfData = convertParams[0];
                        amdPropList.put(key, amfData);
                    }
			    }
            }
            amfList.add(new AMFDataItem("onMetaData"));
            amfList.add(amdPropList);

            // The payload size is the serialized length, so the tag header and trailing size match
            // the bytes written.
            byte[] bMetaData = amfList.serialize();
            int dataSize = bMetaData.length;
            ByteBuffer data = ByteBuffer.wrap(bMetaData);
            writeChunk(ds, data, dataSize, 0, (byte)iType);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeHeader: " + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 *
	 * @param ds
	 * @param data
	 * @param size
	 * @param timecode
	 * @param type
	 */

    public static void writeChunk(OutputStream ds, ByteBuffer data, int size, long timecode, byte type)
	{
        // Writes one complete tag: the 11-byte header, size payload bytes and a 4-byte trailing
        // size. A null stream writes nothing.
        if (ds == null) return;
		byte[] buffer = new byte[4];

		try {
            // write the header in the buffer
			buffer[0] = type;
			ds.write(buffer,0,1);

			// The size is stored big-endian in 3 bytes, so it must stay below 16777216; any higher
			// bits are dropped from the header.
			buffer[0] = (byte)((size >> 16) & 0x000000ff);
			buffer[1] = (byte)((size >> 8)  & 0x000000ff);
			buffer[2] = (byte)(size & 0x000000ff);
			ds.write(buffer,0,3);

			// The timecode goes out as its low 24 bits first, then bits 24-31, so 0x01020304 is
			// written as 02 03 04 01. readChunkHeader reassembles it in that order.
			buffer[0] = (byte)((timecode >> 16) & 0x000000ff);
			buffer[1] = (byte)((timecode >> 8) & 0x000000ff);
			buffer[2] = (byte)((timecode) & 0x000000ff);
			buffer[3] = (byte)((timecode >> 24) & 0x000000ff);
			ds.write(buffer,0,4);

			// Three zero bytes complete the 11-byte header.
			buffer[0] = 0; buffer[1] = 0; buffer[2] = 0;
			ds.write(buffer,0,3);

			if (data != null)
			{
                // The payload comes straight from the backing array starting at arrayOffset,
                // regardless of the buffer's position, which is why callers pass the limit as
                // size. A buffer with no accessible array makes array() throw, and that ends in
                // the catch below.
                byte[] dataArr = data.array();
				int offset = data.arrayOffset();
                if (dataArr!=null)
                	ds.write(dataArr, offset, size);
                else
                    WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: dataArr=null: size: "+size);
			}

            // write the tag size
            int tagsize = size + FLV_CHUNKHEADER_HEADERSIZE;
			// The trailing size counts header plus payload: a 100-byte payload gives 111, written
			// big-endian as 00 00 00 6F. readPrevChunkHeader and getLastTC use this value to step
			// backwards.
			buffer[0] = (byte)((tagsize >> 24) & 0x000000ff);
			buffer[1] = (byte)((tagsize >> 16) & 0x000000ff);
			buffer[2] = (byte)((tagsize >> 8)  & 0x000000ff);
			buffer[3] = (byte)(tagsize & 0x000000ff);
			ds.write(buffer);
		}
		catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: " + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   type: " + type);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   data: " + data);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   timecode: " + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   size: " + size);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   buffer: " + buffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   ds: " + ds);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: " + e.toString());

            e.printStackTrace();
		}
	}

	/**
	 *
	 * @param ds
	 * @param data
	 * @param size
	 * @param timecode
	 * @param type
	 */

    public static void writeChunk(DataOutput ds, ByteBuffer data, int size, long timecode, byte type)
	{
        // Writes the same bytes as the OutputStream overload, through DataOutput, for example to a
        // RandomAccessFile.
        if (ds == null) return;
		byte[] buffer = new byte[4];

		try {
            // write the type
			buffer[0] = type;
			ds.write(buffer,0,1);

            // write the size
			buffer[0] = (byte)((size >> 16) & 0x000000ff);
			buffer[1] = (byte)((size >> 8)  & 0x000000ff);
			buffer[2] = (byte)(size & 0x000000ff);
			ds.write(buffer,0,3);

            // write the timecode
			buffer[0] = (byte)((timecode >> 16) & 0x000000ff);
			buffer[1] = (byte)((timecode >> 8) & 0x000000ff);
			buffer[2] = (byte)((timecode) & 0x000000ff);
			buffer[3] = (byte)((timecode >> 24) & 0x000000ff);
			ds.write(buffer,0,4);

            // write 000 stream id
			buffer[0] = 0; buffer[1] = 0; buffer[2] = 0;
			ds.write(buffer,0,3);

			if (data != null)
			{
				byte[] dataArr = data.array();
				int offset = data.arrayOffset();
				if (dataArr!=null)
                	ds.write(dataArr, offset , size);
                else
                    WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: dataArr=null: size: "+size);
			}

            // write the tag size
			int tagsize = size + FLV_CHUNKHEADER_HEADERSIZE;
			buffer[0] = (byte)((tagsize >> 24) & 0x000000ff);
			buffer[1] = (byte)((tagsize >> 16) & 0x000000ff);
			buffer[2] = (byte)((tagsize >> 8)  & 0x000000ff);
			buffer[3] = (byte)(tagsize & 0x000000ff);
			ds.write(buffer);
		}
		catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: " + e.toString());
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   type: " + type);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   data: " + data);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   timecode: " + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   size: " + size);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   buffer: " + buffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("   ds: " + ds);
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: " + e.toString());

            e.printStackTrace();
		}
	}

    /**
     * interleavePackets
     * 
     * @param audioQueue
     * @param videoQueue
     * @param dataQueue
     * @param audioTimecodes
     * @param videoTimecodes
     * @param dataTimecodes
     * @param timeCodeOffsets
     * @return
     */
    public static List interleavePackets(List audioQueue, List videoQueue, List dataQueue, List audioTimecodes, List videoTimecodes, List dataTimecodes, long[] timeCodeOffsets) {
    	// Delegates with no per-packet data types, so every data packet gets type 18.
    	return interleavePackets(audioQueue, videoQueue, dataQueue, audioTimecodes, videoTimecodes, dataTimecodes, null, timeCodeOffsets);
    }
    
    public static List<AMFPacket> interleavePackets(List audioQueue, List videoQueue, List dataQueue, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] timeCodeOffsets) {
		// Merges the three queues into one list ordered by absolute timecode, reading by index
		// without changing the input lists. Each timecode entry is a delta: its absolute time is
		// the entry plus the running offset for its kind, and that absolute time then becomes the
		// new offset. Each queue, and dataTypes if given, must run parallel to its timecode list.
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		try {
			// timeCodeOffsets holds the audio, video and data running offsets in slots 0-2. They
			// are read here and written back at the end, so the next batch continues from them.
			long bstccount = timeCodeOffsets[FLV_TCINDEXAUDIO];
			long vstccount = timeCodeOffsets[FLV_TCINDEXVIDEO];
			long dstccount = timeCodeOffsets[FLV_TCINDEXDATA];

			int aidx=0;
			int vidx=0;
			int didx=0;

			// Each pass takes exactly one packet, so the loop ends once every index has reached
			// its list's size.
			while (
					audioTimecodes.size()!=aidx ||
					videoTimecodes.size()!=vidx ||
					dataTimecodes.size()!=didx
					) {

				// A kind with nothing left keeps Long.MAX_VALUE, so it never wins the comparison
				// below while another kind still has entries.
				long bts1 = Long.MAX_VALUE;
				long bts2 = Long.MAX_VALUE;
				long bts3 = Long.MAX_VALUE;
				
				long atc = 0; // raw timecode of the next packet of each kind
				long vtc = 0;
				long dtc = 0;

				if (audioTimecodes.size()>aidx)
				{
					atc = ((Long) audioTimecodes.get(aidx)).longValue();
					// Example: an audio offset of 1000 and a next audio entry of 23 give an
					// absolute time of 1023.
					bts1 = atc+bstccount;
				}
    			if (videoTimecodes.size()>vidx)
	    		{
		    		vtc = ((Long) videoTimecodes.get(vidx)).longValue();
			    	bts2 = vtc+vstccount;
				}
				if (dataTimecodes.size()>didx)
				{
					dtc = ((Long) dataTimecodes.get(didx)).longValue();
					bts3 = dtc+dstccount;
				}
				AMFPacket packet = null;
				// Ties go to data first, then video, then audio. With video and audio both at 40
				// and no data left, the video packet is taken first.
				if (bts3 <= bts2 && bts3 <= bts1) {
					ByteBuffer data = (ByteBuffer) dataQueue.get(didx);
					byte type = 18; // data packet
					if (dataTypes != null)
						type = ((Integer) dataTypes.get(didx)).byteValue();
					packet = new AMFPacket();
					packet.setType(type);
					// The packet keeps the raw delta as its timecode and the computed value as its
					// abs timecode; writePackets(OutputStream, List, long) writes from the abs
					// timecode.
					packet.setTimecode(dtc);
					packet.setAbsTimecode(bts3);
					packet.setDataBuffer(data);
					didx++;
					// Advancing the offset to this packet's absolute time makes the next data
					// entry relative to it.
					dstccount = bts3;
				}
				else if (bts2 <= bts1 && bts2 <= bts3) {
					ByteBuffer data = (ByteBuffer) videoQueue.get(vidx);
					packet = new AMFPacket();
					packet.setType(9); // video packet
					packet.setTimecode(vtc);
					packet.setAbsTimecode(bts2);
					packet.setDataBuffer(data);
					vidx++;
					vstccount = bts2;
				}
				else {
					ByteBuffer data = (ByteBuffer) audioQueue.get(aidx);
					packet = new AMFPacket();
					packet.setType(8); // audio packet
					packet.setTimecode(atc);
					packet.setAbsTimecode(bts1);
					packet.setDataBuffer(data);
					aidx++;
					bstccount = bts1;
				}
				if (packet != null)
					list.add(packet);
			}
			// Offsets are written back only when the whole loop finishes. After an exception the
			// caller's array is unchanged and the partial list is returned.
			timeCodeOffsets[FLV_TCINDEXAUDIO] = bstccount;
			timeCodeOffsets[FLV_TCINDEXVIDEO] = vstccount;
			timeCodeOffsets[FLV_TCINDEXDATA] = dstccount;

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error("interleavePackets: audio:"+audioTimecodes.size()+" video:"+videoTimecodes.size()+" data:"+dataTimecodes.size()+" error:"+e.toString());
            e.printStackTrace();
		}
		return list;
	}

    /**
     * writePackets
     *
     * @param stream
     * @param packets
     * @param timeCodeOffset
     */
    public static void writePackets(OutputStream stream, List packets, long timeCodeOffset) {
		// Writes packets in list order. Each tag uses the packet's abs timecode minus
		// timeCodeOffset as its timecode and the buffer limit as its size.
		try {
			ListIterator iter = packets.listIterator();
			while(iter.hasNext()) {
				AMFPacket packet = (AMFPacket) iter.next();
    			ByteBuffer data = packet.getDataBuffer();
    			long timecode = packet.getAbsTimecode() - timeCodeOffset;
    			// Negative results are logged and written as 0, so an abs timecode of 90 with an
    			// offset of 100 is written as 0 rather than -10.
    			if (timecode < 0) {
    				WMSLoggerFactory.getLogger(FLVUtils.class).warn("writePackets: timecode less than zero: "+packet.getAbsTimecode()+":"+timeCodeOffset);
    				timecode = 0;
    			}
    			writeChunk(stream, data, data.limit(), timecode, (byte) packet.getType());
    		}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error("writePackets: " + e.toString());
            e.printStackTrace();
		}
    }    
    
    /**
     * writePackets
     * 
     * @param stream
     * @param audioQueue
     * @param videoQueue
     * @param dataQueue
     * @param audioTimecodes
     * @param videoTimecodes
     * @param dataTimecodes
     * @param timeCodeOffsets
     */
    public static void writePackets(OutputStream stream, List audioQueue, List videoQueue, List dataQueue, List audioTimecodes, List videoTimecodes, List dataTimecodes, long[] timeCodeOffsets) {
    	// Delegates with no data types, so data tags are written as type 18.
    	writePackets(stream, audioQueue, videoQueue, dataQueue, audioTimecodes, videoTimecodes, dataTimecodes, null, timeCodeOffsets);
    }
    
	 public static void writePackets(OutputStream stream, List audioQueue, List videoQueue, List dataQueue, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] timeCodeOffsets) {
		// Delegates with no timecode adjuster.
		writePackets(stream, audioQueue, videoQueue, dataQueue, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, timeCodeOffsets, null);
	 }
	
   /**
	* writePackets
	*
	* @param stream
	* @param audioQueue
	* @param videoQueue
	* @param dataQueue
	* @param audioTimecodes
	* @param videoTimecodes
	* @param dataTimecodes
	* @param timeCodeOffsets
	*/
	public static void writePackets(OutputStream stream, List audioQueue, List videoQueue, List dataQueue, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] timeCodeOffsets, IFLVWriterAdjustTimecode timecodeAdjuster) {

			// Uses the same ordering rule as interleavePackets, but writes each chosen packet at
			// once and consumes the lists. After writing, the head of the chosen queue, its
			// timecode list and dataTypes are removed, so the lists must be modifiable and kept
			// parallel.
			try {

				long bstccount = timeCodeOffsets[FLV_TCINDEXAUDIO];
				long vstccount = timeCodeOffsets[FLV_TCINDEXVIDEO];
				long dstccount = timeCodeOffsets[FLV_TCINDEXDATA];
				long bts1,bts2,bts3;

				// Runs until all three timecode lists are empty; each pass removes exactly one
				// head entry.
				while (audioTimecodes.size()!=0 || videoTimecodes.size()!=0 || dataTimecodes.size()!=0)
				{
	    			bts1 = Long.MAX_VALUE;
	    			bts2 = Long.MAX_VALUE;
	    			bts3 = Long.MAX_VALUE;
	    			// As in interleavePackets, timecodes are deltas added to the running offset
	    			// for their kind, and the sum is written as the tag timecode.
	    			if (audioTimecodes.size() > 0) bts1 = ((Long)audioTimecodes.get(0)).longValue() + bstccount;
	    			if (videoTimecodes.size() > 0) bts2 = ((Long)videoTimecodes.get(0)).longValue() + vstccount;
	    			if (dataTimecodes.size() > 0) bts3 = ((Long)dataTimecodes.get(0)).longValue() + dstccount;

	    			// Ties go to data, then video, then audio.
	    			if (bts3 <= bts2 && bts3 <= bts1)
	    			{
	    				ByteBuffer data = (ByteBuffer) dataQueue.get(0);
	    				byte type = 18; // data packet
	    				if (dataTypes != null)
	    					type = (byte) ((Integer) dataTypes.get(0)).intValue();
	    				
	    				// For data tags, an adjuster may return a replacement buffer, given the
	    				// tag type and absolute time; a null result keeps the original buffer.
	    				if (timecodeAdjuster != null) {
	    					ByteBuffer bb = timecodeAdjuster.adjustDataTimecode(data, type, bts3);
	    					if (bb != null)
	    						data = bb;
	    				}
	    				// The buffer's limit is used as size, and writeChunk reads from the start
	    				// of its backing array.
	    				writeChunk(stream, data, data.limit(), bts3, type);
	    				dstccount = bts3;
	    				if (dataTypes != null)
	    					dataTypes.remove(0);
	    				dataQueue.remove(0);
	    				dataTimecodes.remove(0);
	    			}
	    			else if (bts2 <= bts1 && bts2<=bts3)
	    			{
	    				ByteBuffer data = (ByteBuffer) videoQueue.get(0);
	    				writeChunk(stream, data, data.limit(), bts2, (byte)9); // video packet
	    				vstccount = bts2;
	    				videoQueue.remove(0);
	    				videoTimecodes.remove(0);
	    			}
	    			else
	    			{
	    				ByteBuffer data = (ByteBuffer) audioQueue.get(0);
	    				writeChunk(stream, data, data.limit(), bts1, (byte)8); // audio packet
	    				bstccount = bts1;
	    				audioQueue.remove(0);
	    				audioTimecodes.remove(0);
	    			}
	    		}
	            // On an exception, the entries already written stay removed but the offsets are
	            // not written back, so the caller's array lags behind what reached the stream.
	            timeCodeOffsets[FLV_TCINDEXAUDIO] = bstccount;
	            timeCodeOffsets[FLV_TCINDEXVIDEO] = vstccount;
	            timeCodeOffsets[FLV_TCINDEXDATA] = dstccount;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error("writePackets: audio:"+audioTimecodes.size()+" video:"+videoTimecodes.size()+" data:"+dataTimecodes.size()+" error:"+e.toString());
				e.printStackTrace();
			}
    }
	
    /**
     * adjustFirstPacketTCs
     * 
     * @param audioTimecodes
     * @param videoTimecodes
     * @param dataTimecodes
     * @return
     */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes) {
		
		// Finds the earliest first timecode among the three lists, subtracts it from each list's
		// first entry only, and returns it. Example: an audio first entry of 100 and a video first
		// entry of 80 give 80, leaving audio at 20 and video at 0. Later entries are untouched,
		// which fits their use as deltas in interleavePackets and writePackets. With all lists
		// empty nothing changes and Long.MAX_VALUE is returned.
		long bts1,bts2,bts3,bts4;
		bts1 = (audioTimecodes.size() > 0) ? ((Long) audioTimecodes.get(0)).longValue() : Long.MAX_VALUE;
		bts2 = (videoTimecodes.size() > 0) ? ((Long) videoTimecodes.get(0)).longValue() : Long.MAX_VALUE;
		bts3 = (dataTimecodes.size() > 0) ? ((Long) dataTimecodes.get(0)).longValue() : Long.MAX_VALUE;

		bts4 = Math.min(bts1, Math.min(bts2, bts3));

		if (audioTimecodes.size() > 0) {
			long val = ((Long) audioTimecodes.get(0)).longValue();
			// The lists must accept set(0, ...); an unmodifiable list throws here.
			audioTimecodes.set(0, new Long(val - bts4));
		}
		if (videoTimecodes.size() > 0) {
			long val = ((Long) videoTimecodes.get(0)).longValue();
			videoTimecodes.set(0, new Long(val - bts4));
		}
		if (dataTimecodes.size() > 0) {
			long val = ((Long) dataTimecodes.get(0)).longValue();
			dataTimecodes.set(0, new Long(val - bts4));
		}

		return bts4;
	}

    public static void writeDuration(File file, double duration) {
        RandomAccessFile rafile = null;
		try
		{
			// Opens the file read-write. It is closed in the separate try at the end whatever
			// happens here.
			rafile = new WowzaRandomAccessFile(file.toString(), "rw");			
			// Fast path: if the 8 bytes at offset 44 spell "duration", the name occupies bytes
			// 44-51 and the double is written at 53, skipping byte 52.
			rafile.seek(44);
			byte[] bB = new byte[8];
			rafile.read(bB);
			String sB="";

			try
			{
				// Decodes with the platform default charset; sB is only used for the comparison
				// below.
				sB = new String(bB);
			}
			catch(Exception e)
			{
		
			}

			boolean done = false;
			if (!done && sB!=null && sB.equals("duration")) {
				rafile.seek(53);
				// writeDouble stores the value big-endian in 8 bytes over the old value, so the
				// file length does not change.
				rafile.writeDouble(duration);
				done = true;
			}

			if (!done) {
				// Slow path: the first tag is taken to start at 13, straight after the header
				// writeShortHeader writes, and readChunkHeader leaves the pointer on its payload.
				rafile.seek(13);
				int[] fileHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				byte[] data = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
				FLVUtils.readChunkHeader(rafile, data, fileHeader);
				// Only tags of type 18 or 0x0f are searched; for any other type the file is left
				// unchanged.
				if (fileHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || fileHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 0x0f) {
					byte[] bBuffer = new byte[fileHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					// After this read the pointer sits just past the payload, and the seek below
					// accounts for that.
					rafile.read(bBuffer, 0, bBuffer.length);
					// look for the AMF "duration" key followed by its number marker
					for (int i = 0; i < bBuffer.length - 10; i++) {
						if (bBuffer[0 + i] == (byte)0x08 &&
							bBuffer[1 + i] == (byte)0x64 &&
							bBuffer[2 + i] == (byte)0x75 &&
							bBuffer[3 + i] == (byte)0x72 &&
							bBuffer[4 + i] == (byte)0x61 &&
							bBuffer[5 + i] == (byte)0x74 &&
							bBuffer[6 + i] == (byte)0x69 &&
							bBuffer[7 + i] == (byte)0x6f &&
							bBuffer[8 + i] == (byte)0x6e &&
							bBuffer[9 + i] == (byte)0x00) {
								// The pointer minus the payload size is the payload start, and
								// adding i + 10 lands just after the 10-byte match. Example: a
								// match at i = 20 writes the double at payload start + 30. Only
								// the first match is changed.
								rafile.seek(((rafile.getFilePointer() - fileHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]) + i + 10));
								rafile.writeDouble(duration);
								done = true;
								break;
						}
					}
				}
			}

		} catch(Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeDuration[1]: " + e.toString());
			e.printStackTrace();
		}

		// Closing runs even after a failure above, so the handle is released either way.
		try {
			if(rafile!=null) {
				rafile.close();
				rafile = null;
			}
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(FLVUtils.class).error("writeDuration[2]: " + e.toString());
			e.printStackTrace();
        }

    }    
	  
    /**
     * getLastTC 
     * 
     * @param file
     * @return
     */
	public static long getLastTC(File file) {
		// Returns a duration in milliseconds, or 0 when neither approach below finds one.
		long duration = 0;

		boolean done = false;
		/* try to parse header first */
		if (!done) {
			// First try: read the duration property from the script data in the first tag.
			BufferedInputStream ds = null;		
			try {
			    ds = new BufferedInputStream(new FileInputStream(file));
			    FLVUtils.readHeader(ds);
			    AMFPacket metaData = null;
			    // If the first chunk is missing, readChunk gives null and the type check then
			    // throws; the exception is logged and the fallback runs.
			    metaData = FLVUtils.readChunk(ds);
				if (metaData.getType() == 18)
				{
				    // This expects the list layout writeHeader produces, where item 1 is a mixed
				    // array (type 8).
				    AMFDataList metaObj = new AMFDataList(metaData.getData());
				    if (metaObj.size() > 1) {
				        AMFData obj = metaObj.get(1);
				        if (obj.getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {
				            AMFDataMixedArray amfArray = (AMFDataMixedArray) obj;
							if (amfArray.containsKey("duration")) {
				                // Seconds become rounded milliseconds, so 12.3456 gives 12346.
				                duration = Math.round(amfArray.getDouble("duration") * 1000);
								done = true;	        
				            }
				        }
				    }
				}
			} catch(Exception e) {
			    WMSLoggerFactory.getLogger(FLVUtils.class).error("getLastTC[1]: " + e.toString());

			}

			try
			{
				if(ds!=null)
				{
					ds.close();
					ds=null;
				}
			}
			catch (Exception e)
			{
            	WMSLoggerFactory.getLogger(FLVUtils.class).error("getLastTC[2]: " + e.toString());

			}
		}

		// Fallback: use the timecode of the last tag, found through the trailing size at the end
		// of the file. This is the last tag's start time, so that tag's own length is not counted.
		if (!done) {
			RandomAccessFile rafile = null;
			try {
				rafile = new WowzaRandomAccessFile(file.toString(), "r");
				long fileLength = rafile.length();
				// Files of 17 bytes or fewer are not read and give 0.
				if (fileLength > 17) {
				    rafile.seek(fileLength - 4);
				    int prevTagSize = rafile.readInt();
				    if (prevTagSize > 0) {
				        // Uses the same step back as readPrevChunkHeader: the file length minus
				        // the trailing size minus 4 is the last tag's type byte.
				        rafile.seek((fileLength - (prevTagSize + 4)));
				        int[] fileHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				        byte[] data = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
				        FLVUtils.readChunkHeader(rafile, data, fileHeader);
				        // The mask treats the 32-bit timecode as unsigned, so a stored 0xFFFFFFFF
				        // becomes 4294967295 rather than -1.
				        duration = 0x00000000ffffffffL & fileHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE];
				    }
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error("getLastTC[1]: " + e.toString());

			}

			try {
				if(rafile!=null) {
					rafile.close();
					rafile = null;
				} 
			} catch (Exception e) {
            	WMSLoggerFactory.getLogger(FLVUtils.class).error("getLastTC[2]: " + e.toString());
			}
		}

		return duration;
	}
	
    /**
     * isVideoKeyFrame 
     * @param packet
     * @return
     */
    public static boolean isVideoKeyFrame(AMFPacket packet) {
        // first check validity of data and its headers
        boolean r = false;
        // Only type 9 packets with at least two payload bytes and frame type FLV_KFRAME qualify.
        // For codec 7 the second byte must also be 1, so first bytes 17 01 give true while 17 00,
        // which isVideoCodecConfig reports, give false.
        if ((packet.getType() == 9))
        {
            if (packet.getSize() >= 2) {
	            int firstByte = packet.getFirstByte();
                r = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
                if (r) {
                    int secondByte = packet.getSecondByte();
                    // H264 keyframes count only for NALU packets
                    if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
                        r = false;
                    }
                }
            }
        }
        return r;
    }

    /**
     * isVideoCodecConfig 
     * @param packet
     * @return
     */
    public static boolean isVideoCodecConfig(AMFPacket packet) {
        // first check validity of data and its headers
        boolean r = false;
        // True only for type 9 packets of codec 7 whose second byte is 0, regardless of frame
        // type; first bytes 17 00 or 27 00 both qualify.
        if ((packet.getType() == 9))
        {
            if (packet.getSize() >= 2) {
	            int firstByte = packet.getFirstByte();
	            int secondByte = packet.getSecondByte();
	            // H264 sequence header
	            if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte == 0) {
	                r = true;
	            }
            }
        }
        return r;
    }
    
    /**
     * isAudioCodecConfig 
     * @param packet
     * @return
     */
    public static boolean isAudioCodecConfig(AMFPacket packet) {
        // first check validity of data and its headers
        boolean r = false;
        // True only for type 8 packets whose codec nibble is 10 and whose second byte is 0, so AF
        // 00 gives true and AF 01 gives false.
        if ((packet.getType() == 8))
        {
            if (packet.getSize() >= 2) {
	            int firstByte = packet.getFirstByte();
	            int secondByte = packet.getSecondByte();
	            // AAC sequence header
	            if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0) {
	                r = true;
	            }
            }
        }
        return r;
    }
    
    /**
     * getAudioCodec
     * @param packet
     * @return
     */
    public static int getAudioCodec(AMFPacket packet) {
        // Returns -1 for a non-audio packet or an empty payload.
        int codecid = -1;
        if ((packet.getType() == 8))
        {
        	if (packet.getSize() >= 1)
        		codecid = FLVUtils.getAudioCodec(packet.getFirstByte());
        }
        return codecid;
    }
    
    /**
     * getVideoCodec 
     * @param packet
     * @return
     */
    public static int getVideoCodec(AMFPacket packet) {
        // Returns -1 for a non-video packet or an empty payload.
        int codecid = -1;
        if ((packet.getType() == 9))
        {
        	if (packet.getSize() >= 1)
        		codecid = FLVUtils.getVideoCodec(packet.getFirstByte());
        }
        return codecid;
    }    
    
    /**
     * isVideoKeyFrame
     * @param data
     * @return
     */
    public static boolean isVideoKeyFrame(ByteBuffer data) {
        // Applies the same key-frame test to a raw video payload. It uses absolute gets at 0 and
        // 1, so the buffer's position is neither used nor moved, and no packet type is checked.
        boolean r = false;

        int dataLength = data.limit();
        if (dataLength >= 2) {
            int firstByte = data.get(0) & 0xff;
            r = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
            if (r) {
                int secondByte = data.get(1) & 0xff;
                if ((FLVUtils.getVideoCodec(firstByte) == 7) && (secondByte != 1)) {
                    r = false;
                }
            }
        }

        return r;
    }
    
    
    /**
     * isVideoKeyFrame
     * @param data
     * @return
     */
    public static boolean isVideoKeyFrame(byte[] data) {
        // Applies the same test to a payload array; arrays shorter than 2 give false.
        boolean r = false;

        int dataLength = data.length;
        if (dataLength >= 2) {
            int firstByte = data[0] & 0xff;
            r = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
            if (r) {
                int secondByte = data[1] & 0xff;
                if ((FLVUtils.getVideoCodec(firstByte) == 7) && (secondByte != 1)) {
                    r = false;
                }
            }
        }

        return r;
    }
    
    /**
     * isVideoKeyFrame
     * 
     * @param header
     * @return
     */
    public static boolean isVideoKeyFrame(int[] header) {
        // Works on the array filled by readChunkHeader or readPrevChunkHeader, so no payload read
        // is needed. A failed read leaves 127 in the type slot, which gives false.
        boolean r = false;
        if (header[FLV_CHUNKHEADER_ITYPE] == 9)
        {
            r = FLVUtils.getFrameType(header[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
            if (r) {
                
                // Masking with 0xff makes the second byte compare the same whether the slot holds
                // a signed or an unsigned byte value.
                int secondByte = header[FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
                if ((FLVUtils.getVideoCodec(header[FLV_CHUNKHEADER_FIRSTBYTE]) == 7) && (secondByte != 1)) {
                    r = false;
                }
            }
        }
        return r;
    }
    
    
    /**
     * updateOnCuePointTimecode
     *  
     * @param packet
     * @param tc
     * @return
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long tc) {
    	// Returns a new packet with the cue time rewritten, or null when the payload is empty, is
    	// not a matching cue point with a time entry, or fails to parse.
    	AMFPacket newPacket = null;
    	try {
    		if (packet.getSize() > 0) {
    			ByteBuffer data = packet.getDataBuffer();
    			if (data != null) {
    				ByteBuffer newData = updateOnCuePointTimecode(data, packet.getType(), tc);
    				if (newData != null) {
    					// Copies the rewritten bytes from position 0 up to the limit and restores
    					// the position afterwards.
    					byte[] newDataBytes = new byte[newData.limit()];
    					int pos = newData.position();
    					newData.get(newDataBytes);
    					newData.position(pos);
    					// Type, source, timecode and abs timecode are carried over, so only the
    					// payload differs.
    					newPacket = new AMFPacket(packet.getType(), packet.getSrc(), newDataBytes.length);
    					newPacket.setTimecode(packet.getTimecode());
    					newPacket.setAbsTimecode(packet.getAbsTimecode());
    					newPacket.addData(newDataBytes, 0, newDataBytes.length);
    				}
    			}
    		}
    	}
    	catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error("FLVUtils.updateOnCuePointTimecode: " + e.toString());
    	}
    	
    	return newPacket;
    }
    
    /**
     * updateOnCuePointTimecode
     * 
     * @param data
     * @param type
     * @param tc
     * @return
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer data, int type, long tc) {

    	// Returns a newly serialized payload, or null, which tells callers to keep the original
    	// bytes.
    	ByteBuffer newData = null;

    	try {

    		if (data != null && data.limit()>0) {

    			// Parses the whole payload as an AMF list; parse errors are logged and give null.
    			AMFDataList onMetaData = new AMFDataList(data);

    			// first item must be the "oncuepoint" string
    			if (onMetaData != null && onMetaData.size()>=2 && onMetaData.get(0).getType() == AMFData.DATA_TYPE_STRING && onMetaData.getString(0).equalsIgnoreCase("oncuepoint"))
    			{			
    				// Only an existing "time" entry is replaced; a cue point without one is left
    				// alone and gives null.
    				boolean isObjUpdated = false;
    				int type2 = onMetaData.get(1).getType();
    				if (type2 == AMFData.DATA_TYPE_MIXED_ARRAY || type2 == AMFData.DATA_TYPE_OBJECT)
    				{
    					switch (type2)
    					{
    					case AMFData.DATA_TYPE_MIXED_ARRAY:
    						AMFDataMixedArray oca = (AMFDataMixedArray) onMetaData.get(1);
    						if (oca.containsKey("time"))
    						{
    							// tc is in milliseconds and the cue time is in seconds, so a tc of
    							// 2500 stores 2.5.
    							oca.put("time",new AMFDataItem((double)tc/(double)1000));
    							isObjUpdated = true;
    						}    			
    						break;
    					case AMFData.DATA_TYPE_OBJECT:
    						AMFDataObj oo = (AMFDataObj) onMetaData.get(1);
    						if (oo.containsKey("time"))
    						{
    							oo.put("time",new AMFDataItem((double)tc/(double)1000));
    							isObjUpdated = true;
    						}    			
    						break;
    					}
    				}    			
    				if (isObjUpdated) {
    					int shift = 0;
    					// For type 15 the list is serialized with a shift of 3; every other type
    					// uses 0.
    					if (type == 15)
    						shift = 3;
    					byte[] arr = onMetaData.serialize(shift);
    					if (arr != null) {
    						newData = ByteBuffer.wrap(arr);
    					}	
    				}
    			}
    		}
    	} catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("FLVUtils.updateOnCuePointTimecode: " + e.toString());
    	}

    	return newData;
    	
    	
    }
   
    
}
