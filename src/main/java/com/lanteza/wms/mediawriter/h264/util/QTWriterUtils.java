/*
 * Writes an MP4/QuickTime file atom by atom through a RandomAccessFile, and prepares an existing
 * file for appending. Each atom is written by reserving an 8-byte header with startAtom, writing
 * the payload, then filling in size and type with stopAtom. Containers (moov, trak, mdia, minf,
 * stbl, mdat) stay open across calls by pushing their payload start on the context's
 * start-location stack, so their Start and Stop methods must nest. A new file gets ftyp, an empty
 * wide atom and an open mdat from writeNewFileHeader, and writeMOOVAtom emits the movie header and
 * the per-track sample tables held in the context. For appending, loadForAppend copies the old
 * moov into a temp file, reads it in PARSETEMP_OPEN mode and truncates the input after its mdat;
 * flushForAppend then re-sizes that mdat and re-reads each copied trak in PARSETEMP_CLOSE mode, so
 * the table writers can emit the original entries, located by temp-file offset, ahead of the new
 * ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils
{
	/**
	 * Mode for the first pass over a copied moov, made from loadForAppend. In this mode the mvhd,
	 * tkhd, mdhd, hdlr, stts, stsd and stsc atoms are read into the context and its tracks.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Mode for the second pass, made from flushForAppend on each copied trak. In this mode only
	 * stss, stsz, ctts and stco/co64 are registered as blocks.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Chunk size used when loadForAppend copies the moov into the temp file: 3 * 16384 = 49152
	 * bytes. A 100000-byte moov therefore takes three reads of 49152, 49152 and 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 3 * 16384;
	
	public QTWriterUtils()
	{
	}
	
	/**
	 * Fills in the header of an atom whose payload began at loc, which is the value startAtom
	 * returned, and leaves the pointer at the end of the payload so the next atom follows
	 * directly. The atom type comes from atomName, and the size is taken from how far the pointer
	 * has moved since loc.
	 */
	public static void stopAtom(RandomAccessFile randomFile, QTWriterContext context, String atomName, long loc)
	{
		try
		{
			// size counts only the payload; the 8-byte placeholder written by startAtom lies just
			// before loc.
			long size = randomFile.getFilePointer() - loc;
			byte[] buf = context.getWorkBuffer();
			
			// A 32-bit size field can hold at most 0xFFFFFFFF, and that includes the 8 header
			// bytes. Larger atoms need the 16-byte form (size field 1, type, 64-bit size), which
			// is 8 bytes more than the placeholder provides.
			if(size + 8 > 0xFFFFFFFFL)
			{
				// write out long header
				randomFile.seek(randomFile.getFilePointer() - size - 16 + 4);
				
				// The pointer now sits at loc - 12, which is the type field of any 8-byte atom
				// ending right where the placeholder starts. Reading those 4 bytes shows whether
				// that atom can be overwritten.
				byte[] tmpbuf = new byte[4];
				randomFile.read(tmpbuf,0,4);
				String tmptype = "unkn";
				try
				{
					tmptype = new String(tmpbuf,"UTF-8");
				}
				catch (Exception e){}

				// After the read the pointer is at loc - 8. Stepping back 8 more lands on loc -
				// 16, where a preceding 8-byte atom, and so the new 16-byte header, would begin.
				randomFile.seek(randomFile.getFilePointer() - 8);
				
				// Only an empty "wide" or "skip" atom is taken over; writeNewFileHeader places a
				// "wide" directly before the mdat placeholder. In any other case the pointer goes
				// back to the payload end (loc - 16 + size + 16), and the header stays all zero.
				if(!tmptype.equals("wide") && !tmptype.equals("skip"))
				{
					randomFile.seek(randomFile.getFilePointer() + size + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.stopAtom["+context.getOutPath()+"]: Can't write long atom header. Missing 'wide' or 'skip' atom to overwrite: "+tmptype);
				}
				else
				{
					// Extended layout: a 32-bit size of 1 means a 64-bit size follows the type,
					// and that 64-bit size counts the whole 16-byte header plus the payload. The
					// context work buffer must hold at least 16 bytes.
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(atomName.getBytes(), 0, buf, 4, 4);
					BufferUtils.longToByteArray(size + 16, buf, 8, 8);
					randomFile.write(buf, 0, 16);
					// After the 16-byte write the pointer is back at loc, so skipping size bytes
					// leaves it at the payload end.
					randomFile.seek(randomFile.getFilePointer() + size);
				}
			}
			else
			{
				// Normal case: rewrite the placeholder at loc - 8. For example, with loc 1000 and
				// the pointer at 1100 (a payload of 100), the code seeks to 992, writes size 108
				// and the type, and ends back at 1100.
				randomFile.seek(randomFile.getFilePointer() - size - 8);
				BufferUtils.intToByteArray((int) (size + 8), buf, 0, 4);
				// Only the first four bytes of atomName are copied, and there must be at least
				// four; this is why "url " carries a trailing space.
				System.arraycopy(atomName.getBytes(), 0, buf, 4, 4);
				randomFile.write(buf, 0, 8);
				randomFile.seek(randomFile.getFilePointer() + size);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown. The caller keeps writing, and the pointer may
			// not be at the payload end.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.stopAtom["+context.getOutPath()+"]: "+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves an 8-byte zero header at the current pointer and returns the offset just past it.
	 * That offset is where the payload starts and is the loc that stopAtom expects. On an I/O
	 * error the method logs it and returns 0.
	 */
	public static long startAtom(RandomAccessFile randomFile, QTWriterContext context)
	{
		long loc = 0;
		try
		{
			randomFile.writeLong(0);
			loc = randomFile.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.startAtom["+context.getOutPath()+"]: "+e.toString());
			e.printStackTrace();
		}
		return loc;
	}
	
	public static void writeAtomFTYP(RandomAccessFile randomFile, QTWriterContext context)
	{ 
		try
		{
			long loc = startAtom(randomFile, context); 
			
			String majorBrand = context.getMajorBrand();
			int minorBrandVersion = context.getMajorBrandVersion();
			
			// The major brand and each compatible brand are written as raw bytes with no length or
			// padding, so each is expected to be four characters; the 4-byte version number sits
			// between the major brand and the list.
			randomFile.write(majorBrand.getBytes());
			randomFile.write(BufferUtils.intToByteArray(minorBrandVersion));
			
			String[] compatibleBrands = context.getCompatibleBrands();
			for(int i=0; i < compatibleBrands.length; i++)
				randomFile.write(compatibleBrands[i].getBytes());
			
			stopAtom(randomFile, context, "ftyp", loc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomFTYP["+context.getOutPath()+"]: "+e.toString());
		}	
	}
	
	/**
	 * Writes an empty 8-byte "wide" atom. If the atom right after it later outgrows 32 bits,
	 * stopAtom or writeAppendMDAT overwrite the wide atom and that atom's own header with one
	 * 16-byte extended header.
	 */
	public static void writeAtomWIDE(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			long loc = startAtom(randomFile, context); 
			stopAtom(randomFile, context, "wide", loc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomWIDE["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	public static void writeStartMDAT(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// The payload start is pushed for writeStopMDAT to pop. The same value is stored as
			// the mdat location, since startAtom leaves the pointer there.
			context.pushStartLoc(startAtom(randomFile, context));
			context.setMdatLocation(randomFile.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStartMDAT["+context.getOutPath()+"]: "+e.toString());
		}		
	}
	
	public static void writeAppendMDAT(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// The current pointer, the end of the media written so far, becomes the end of the
			// mdat carried over from the original file. The pointer is restored to it before the
			// method returns.
			long fullMdatSize = randomFile.getFilePointer(); 
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if(mdatAppendAtom != null)
			{
				
				// The atom offset recorded in loadForAppend is the start of the atom's header, so
				// dataSize is the full atom size including that header.
				long dataSize = fullMdatSize - mdatAppendAtom.getOffset();
				// An existing 16-byte header already has a 64-bit size at offset + 8; only that
				// field is replaced, and the 32-bit field stays 1.
				if(mdatAppendAtom.getHeaderSize() > 8)
				{
					// extended atom header
					randomFile.seek(mdatAppendAtom.getOffset()+8);
					byte[] outbuf = new byte[8];
					BufferUtils.longToByteArray(dataSize, outbuf, 0, 8);
					randomFile.write(outbuf);
				}
				else
				{
					// A compact header can only grow into an extended one by taking over an 8-byte
					// "wide" or "skip" atom just in front of it.
					if(dataSize > 0xFFFFFFFFL)
					{				
						// The 4 bytes before the atom offset are the type field of such an 8-byte
						// atom, if one is there.
						randomFile.seek(mdatAppendAtom.getOffset()-4);
						byte[] tmpbuf = new byte[4];
						randomFile.read(tmpbuf,0,4);
						String tmptype = "unkn";
						try
						{
							tmptype = new String(tmpbuf,"UTF-8");
						}
						catch (Exception e){}
		
						byte[] buf = new byte[16];
						
						// Moving back to offset - 8 puts the new 16-byte header where the
						// preceding atom began. The atom then starts 8 bytes earlier, hence
						// dataSize + 8. Example: mdat at offset 0x28 ending at 0x100000028 gives
						// dataSize 0x100000000, and the header at 0x20 gets the 64-bit size
						// 0x100000008.
						randomFile.seek(randomFile.getFilePointer() - 8);
						if(!tmptype.equals("wide") && !tmptype.equals("skip"))
						{
							// If no such atom is present, the old 32-bit size is left unchanged.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.stopAtom["+context.getOutPath()+"]: Can't write long atom header. Missing 'wide' or 'skip' atom to overwrite: "+tmptype);
						}
						else
						{
							BufferUtils.intToByteArray(1, buf, 0, 4);
							System.arraycopy("mdat".getBytes(), 0, buf, 4, 4);
							BufferUtils.longToByteArray(dataSize + 8, buf, 8, 8);
							randomFile.write(buf, 0, 16);
						}					
					}
					else
					{
						// Compact case: only the 32-bit size at the atom offset is rewritten, and
						// the type after it stays as it was.
						randomFile.seek(mdatAppendAtom.getOffset());				
						byte[] outbuf = new byte[4];
						BufferUtils.longToByteArray(dataSize, outbuf, 0, 4);
						randomFile.write(outbuf);
					}
				}
			}
			
			randomFile.seek(fullMdatSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAppendMDAT["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	
	public static void writeStopMDAT(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// Pops the payload start pushed by writeStartMDAT. Any later Start call whose Stop has
			// not run would be popped here instead, so every inner container must already be
			// closed.
			stopAtom(randomFile, context, "mdat", context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStopMDAT["+context.getOutPath()+"]: "+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void writeStartMOOV(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// All atoms written until writeStopMOOV pops this entry become children of moov.
			context.pushStartLoc(startAtom(randomFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStartMOOV["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	public static void writeStopMOOV(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// Closes the container opened by writeStartMOOV, so every container opened inside moov
			// must already be closed.
			stopAtom(randomFile, context, "moov", context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStopMOOV["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes an mvhd of version 0. Its payload is 100 bytes: 4 version/flags, two 4-byte times,
	 * timescale, duration, rate, 2 volume, 10 reserved, 36 matrix, 24 pre_defined and 4 next track
	 * id. The atom is therefore 108 bytes.
	 */
	public static void writeAtomMVHD(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// mvhd atom
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0, 3));	// flags
			
			// Creation and modification time both take the context time. That time, and the
			// duration in the movie timescale, are cast to int, so values above 2^31 - 1 wrap.
			long time = context.getTime();
			randomFile.write(BufferUtils.intToByteArray((int) time));	// time			
			randomFile.write(BufferUtils.intToByteArray((int) time));	// time
			randomFile.write(BufferUtils.intToByteArray((int) context.getTimescale()));				
			randomFile.write(BufferUtils.intToByteArray((int) context.getDuration()));				

			randomFile.write(BufferUtils.intToByteArray(0x00010000));	// play rate	- FIXED-POINT
			// 0x0100 is a volume of 1.0 in 8.8 fixed point, just as the 0x00010000 rate above is
			// 1.0 in 16.16.
			randomFile.write(BufferUtils.intToByteArray(0x00000100,2));	// volume
			randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved

			// Identity matrix: 0x00010000 is 1.0 in 16.16 for the first two diagonal entries, and
			// 0x40000000 is 1.0 in 2.30 for the last one.
			randomFile.write(BufferUtils.intToByteArray(0x00010000));	// matrix	- FIXED-POINT
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0x00010000));	// matrix	- FIXED-POINT
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0x40000000));	// matrix	- FIXED-POINT

			randomFile.write(BufferUtils.intToByteArray(0));	// pre_defined
			randomFile.write(BufferUtils.intToByteArray(0));	// pre_defined
			randomFile.write(BufferUtils.intToByteArray(0));	// pre_defined
			randomFile.write(BufferUtils.intToByteArray(0));	// pre_defined
			randomFile.write(BufferUtils.intToByteArray(0));	// pre_defined
			randomFile.write(BufferUtils.intToByteArray(0));	// pre_defined
			
			// The next track id comes from the context, so it reflects the track count as the
			// context sees it, not only the tracks writeMOOVAtom writes.
			randomFile.write(BufferUtils.intToByteArray(context.getNextTrackId()));	// next track id
			
			stopAtom(randomFile, context, "mvhd", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMVHD["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	public static void writeStartTRAK(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens a trak on the shared stack; writeStopTRAK closes it after its tkhd and mdia
			// children.
			context.pushStartLoc(startAtom(randomFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStartTRAK["+context.getOutPath()+"]: "+e.toString());
		}
	}

	public static void writeStopTRAK(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(randomFile, context, "trak", context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStopTRAK["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes a tkhd of version 0 with an 84-byte payload. The track ID is trackNumIndex + 1, so
	 * the first written track has ID 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track, int trackNumIndex)
	{
		try
		{
			// tkhd atom
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			
			// Flag 1 marks the track enabled. Video (0) and audio (1) also get the in-movie and
			// in-preview bits, giving 0x7, while data tracks keep 0x1.
			int flags = 0x00000001;
			if(track.getTrackType() == 0 || track.getTrackType() == 1)	// video or audio
			{
				flags |= 0x000006;		// track is in movie and in preview
			}
			randomFile.write(BufferUtils.intToByteArray(flags, 3));	// flags
			
			long time = context.getTime();
			randomFile.write(BufferUtils.intToByteArray((int) time));	// time			
			randomFile.write(BufferUtils.intToByteArray((int) time));	// time
			randomFile.write(BufferUtils.intToByteArray(trackNumIndex+1));			

			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			// The track converts its duration into the movie timescale it is given, so it uses the
			// same units as the mvhd duration.
			randomFile.write(BufferUtils.intToByteArray((int) track.getDuration(context.getTimescale())));			


			// These 12 bytes cover 8 reserved bytes plus the layer and alternate group fields, all
			// zero.
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved


			// A volume of 1.0 is written for every track type, not only audio.
			randomFile.write(BufferUtils.intToByteArray(0x00000100,2));	// volume			
			randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
	
			randomFile.write(BufferUtils.intToByteArray(0x00010000));	// matrix	- FIXED-POINT
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0x00010000));	// matrix	- FIXED-POINT
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0));
			randomFile.write(BufferUtils.intToByteArray(0x40000000));	// matrix	- FIXED-POINT
			// Video size in 16.16 fixed point: 1280 x 720 becomes 0x05000000 and 0x02D00000. Other
			// tracks get 0 x 0, and loadForAppendParseTRAK ignores a zero size when reading it
			// back.
			if(track.getTrackType() == 0)	// video
			{
				int width = track.getWidth();
				int height = track.getHeight();
				randomFile.write(BufferUtils.intToByteArray(width << 16));	// width	- FIXED-POINT
				randomFile.write(BufferUtils.intToByteArray(height << 16));	// height	- FIXED-POINT
			}
			else
			{
				randomFile.write(BufferUtils.intToByteArray(0));	// width	- FIXED-POINT
				randomFile.write(BufferUtils.intToByteArray(0));	// height	- FIXED-POINT			
			}
			
			stopAtom(randomFile, context, "tkhd", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomTKHD["+context.getOutPath()+"]: "+e.toString());
		}
	}

	
	public static void writeStartMDIA(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens mdia; writeStopMDIA closes it after mdhd, hdlr and minf.
			context.pushStartLoc(startAtom(randomFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStartMDIA["+context.getOutPath()+"]: "+e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(randomFile, context, "mdia", context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStopMDIA["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes the mdhd with the track's own timescale and duration, unlike the movie-timescale
	 * duration in tkhd. Both values are cast to int.
	 */
	public static void writeAtomMDHD(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// mdhd
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0, 3));	// flags

			long time = context.getTime();
			randomFile.write(BufferUtils.intToByteArray((int) time));	// time			
			randomFile.write(BufferUtils.intToByteArray((int) time));	// time
			randomFile.write(BufferUtils.intToByteArray((int) track.getTimescale()));				
			randomFile.write(BufferUtils.intToByteArray((int) track.getDuration()));				

			randomFile.write(BufferUtils.intToByteArray(5575, 2));	// language ("eng" packed)
			
			randomFile.write(BufferUtils.intToByteArray(0, 2));	// pre_defined
			
			stopAtom(randomFile, context, "mdhd", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMDHD["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	/**
	 * Writes the handler atom. The track type sets the handler: 0 gives "vide", 1 gives "soun",
	 * and anything else gives "meta". loadForAppendParseMDIA maps these names back to the same
	 * numbers.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// hdlr
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0, 3));	// flags
			// This 4-byte pre_defined field comes before the handler type, which is why
			// loadForAppendParseMDIA skips 8 bytes to reach the type.
			randomFile.write(BufferUtils.intToByteArray(0));	// Quicktime Type
			switch(track.getTrackType())
			{
			case 0:	// video
				randomFile.write("vide".getBytes());	// handler type
				break;
			case 1:	// audio
				randomFile.write("soun".getBytes());	// handler type				
				break;
			default:
				randomFile.write("meta".getBytes());	// handler type				
				break;
			}
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			randomFile.write(BufferUtils.intToByteArray(0));	// reserved
			// The handler name is a fixed string ended by the single zero byte after it.
			randomFile.write("WowzaMediaServerPro".getBytes());
			randomFile.write(0);
			
			stopAtom(randomFile, context, "hdlr", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMDIAHDLR["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	
	public static void writeStartMINF(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens minf; writeStopMINF closes it after the media header, dinf and stbl.
			context.pushStartLoc(startAtom(randomFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStartMINF["+context.getOutPath()+"]: "+e.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(randomFile, context, "minf", context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStopMINF["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes the sound media header for audio tracks. A balance of 0 is centered in 8.8 fixed
	 * point.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// smhd
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0, 3));	// flags

			randomFile.write(BufferUtils.intToByteArray(0,2));	// balance
			randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
			
			stopAtom(randomFile, context, "smhd", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMINFSMHD["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes the video media header. Its flags field is 1, and graphics mode 0 (copy) takes an
	 * all-zero opcolor.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// vmhd
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(1, 3));	// flags
			
			randomFile.write(BufferUtils.intToByteArray(0,2));	// graphics mode
			randomFile.write(BufferUtils.intToByteArray(0,2));	// opcolor[0]
			randomFile.write(BufferUtils.intToByteArray(0,2));	// opcolor[1]
			randomFile.write(BufferUtils.intToByteArray(0,2));	// opcolor[2]
			
			stopAtom(randomFile, context, "vmhd", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMINFVMHD["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes the null media header for data tracks: only version and flags.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// nmhd
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0, 3));	// flags
			
			stopAtom(randomFile, context, "nmhd", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMINFNMHD["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes dinf, which holds a dref with a single "url " entry. Flag 1 on that entry says the
	 * media data is in this same file, so no URL string follows. The three atoms close innermost
	 * first; each stopAtom leaves the pointer at its payload end, ready for the enclosing one.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// dinf
			long tmploc1 = startAtom(randomFile, context);
				// dref
				long tmploc2 = startAtom(randomFile, context);
			
				randomFile.write(0);	// version
				randomFile.write(BufferUtils.intToByteArray(0,3));	// flags
				// This entry count of 1 matches the single url entry, which is the
				// data_reference_index that writeAtomSTSD refers to.
				randomFile.write(BufferUtils.intToByteArray(1));	// entry count
				
					long tmploc3 = startAtom(randomFile, context);
		
					randomFile.write(0);	// version
					randomFile.write(BufferUtils.intToByteArray(1,3));	// flags
							
					stopAtom(randomFile, context, "url ", tmploc3);
				stopAtom(randomFile, context, "dref", tmploc2);
			stopAtom(randomFile, context, "dinf", tmploc1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomMINFDINF["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	
	public static void writeStartSTBL(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		// stbl
		try
		{
			// Opens stbl; writeStopSTBL closes it after the sample tables.
			context.pushStartLoc(startAtom(randomFile, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStartSTBL["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(randomFile, context, "stbl", context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeStopSTBL["+context.getOutPath()+"]: "+e.toString());
		}	
	}


	/**
	 * Writes one sample entry per codec config on the track. Pre-formatted configs are complete
	 * entries copied from the file being appended to (see the stsd branch of
	 * loadForAppendParseSTBL) and are written verbatim. Other entries are built from the sample
	 * type: 0 gives avc1 with avcC, 1 gives mp4a with esds, 2 gives ".mp3". Any other type gets an
	 * "unkn" entry holding only the 8 common bytes.
	 */
	public static void writeAtomSTSD(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track, int trackNumIndex)
	{
		try
		{
			long tmpLoc = startAtom(randomFile, context);
			
				randomFile.write(0);	// version
				randomFile.write(BufferUtils.intToByteArray(0,3));	// flags
				
				int numDesc = track.getCodecConfigCount();
				randomFile.write(BufferUtils.intToByteArray(numDesc));	// entry count
				
				for(int i=0; i<numDesc; i++)
				{
					QTWriterContextTrackCodecConfig codecConfig = track.getCodecConfig(i);
					// A missing config is skipped, so nothing is written for it.
					if(codecConfig == null)
						continue;
					
					if(codecConfig.isPreFormatted())
					{
						byte[] formattedCodecConfigData = codecConfig.getBytes();
						randomFile.write(formattedCodecConfigData);
					}
					else
					{
						String sampleTypeName = "unkn";
						
						// Each built entry is its own atom, named at the end once the branch has
						// chosen sampleTypeName.
						long tmpLoc2 = startAtom(randomFile, context);	
							
							randomFile.write(BufferUtils.intToByteArray(0));	// reserved
							randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
							randomFile.write(BufferUtils.intToByteArray(1,2));	// data_reference_index -- the one dref entry written in dinf
							
							if(track.getSampleType() == 0)	// avc1
							{
								sampleTypeName = "avc1";
								
								// The video entry begins with 16 bytes of pre_defined and reserved
								// zeros before width and height.
								randomFile.write(BufferUtils.intToByteArray(0,2));	// version (and reserved short)
								randomFile.write(BufferUtils.intToByteArray(0,2));	// version (and reserved short)
								randomFile.write(BufferUtils.intToByteArray(0));	// version (and reserved long)
								randomFile.write(BufferUtils.intToByteArray(0));
								randomFile.write(BufferUtils.intToByteArray(0));
								// Width and height are written as 2 bytes each, so values above
								// 65535 lose their high bits.
								randomFile.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(),2));	// width (and reserved short)
								randomFile.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(),2));	// height (and reserved short)
								// Horizontal and vertical resolution are 72 dpi in 16.16 fixed
								// point (0x00480000). A reserved int and a frame count of 1
								// follow.
								randomFile.write(BufferUtils.intToByteArray(72 << 16));
								randomFile.write(BufferUtils.intToByteArray(72 << 16));
								randomFile.write(BufferUtils.intToByteArray(0));
								randomFile.write(BufferUtils.intToByteArray(1,2));								
								// write output encoder name (as pascal string)
								String encoderString = "WowzaMediaServerPro";
								// The 32-byte compressor name field holds a length byte, then the
								// characters, then zero padding. The string must be at most 31
								// bytes to fit.
								byte[] arrEncoderString = new byte[32];
								arrEncoderString[0] = (byte)(encoderString.length()&0xFF);
								System.arraycopy(encoderString.getBytes(), 0, arrEncoderString, 1, encoderString.length());
								randomFile.write(arrEncoderString);
								// A depth of 24 follows, then pre_defined as 65535, which is -1 in
								// 16 bits.
								randomFile.write(BufferUtils.intToByteArray(24,2));	// depth
								randomFile.write(BufferUtils.intToByteArray(65535,2));	// color table index
								
								// The avcC child holds the raw decoder configuration record taken
								// from the stream's config packet.
								long tmpLoc3 = startAtom(randomFile, context);	
								
									// h264 codec configuration data
									randomFile.write(codecConfig.getH264CodecConfig());
									
								stopAtom(randomFile, context, "avcC", tmpLoc3);						
							}
							else if(track.getSampleType() == 1)	// aac
							{
								sampleTypeName = "mp4a";
								
								// The audio entry has 8 reserved bytes, then channel count, a
								// sample size of 16 and 4 zero bytes. Next comes the sample rate
								// in 16.16: the track timescale in the top 16 bits and zero below,
								// so 44100 becomes 0xAC44 0x0000.
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
								randomFile.write(BufferUtils.intToByteArray(0));	// reserved
								randomFile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(),2));	// num_channels
								randomFile.write(BufferUtils.intToByteArray(16,2));			// sample size
								randomFile.write(BufferUtils.intToByteArray(0,2));			// compression id (pre_defined)
								randomFile.write(BufferUtils.intToByteArray(0,2));			// reserved
								
								randomFile.write(BufferUtils.intToByteArray((int)track.getTimescale(),2));	// sample rate
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
							
								// esds is a full atom: 4 zero bytes of version/flags, then the
								// nested descriptors.
								long tmpLoc3 = startAtom(randomFile, context);	
								
								randomFile.write(BufferUtils.intToByteArray(0));	// reserved
									
								byte[] audioConfig = codecConfig.getAACCodecConfig();
								int audioConfigSize = 0;
								// audioConfigSize counts the whole decoder-specific-info
								// descriptor (tag, size bytes and data). For 2 config bytes,
								// descrLength(2) = 2 + 1 + 1 = 4. Without a config it stays 0, and
								// no descriptor is written.
								if(audioConfig != null)
									audioConfigSize = descrLength(audioConfig.length);
								
								// -- make TLV
								//				es descr
								int totalCodecDataSize = 3;		// trackID + this TLV
								// Worked sizes for 2 config bytes: 3, plus descrLength(17) = 19,
								// plus descrLength(1) = 3, gives a total of 25 as the ES
								// descriptor's size.
								totalCodecDataSize += descrLength(13 + audioConfigSize);		//decoder config + this TLV
								totalCodecDataSize += descrLength(1);			// sl config + this TLV
								
									// The ES descriptor (tag 3) holds the ES ID, equal to the
									// track ID, and then a zero flags byte. Its size excludes its
									// own tag and size bytes.
									putDescr(randomFile, 0x03, totalCodecDataSize);
									randomFile.write(BufferUtils.intToByteArray(trackNumIndex+1, 2));	// trackID			
									randomFile.write(0);


									//				decoder config (val part = 13 bytes + audio bytes)
									int dataConfigSize = 13+audioConfigSize;
									// The decoder config descriptor (tag 4) has 13 fixed bytes:
									// object type, stream type byte, 3-byte buffer size, and
									// 4-byte max and average bitrate.
									putDescr(randomFile, 0x04, dataConfigSize);
									// 0x40 is the MPEG-4 Audio object type. 0x15 is stream type 5
									// (audio) shifted left 2, plus the reserved bit 1.
									randomFile.write(0x40);
									randomFile.write(0x15);
									randomFile.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));
									randomFile.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));
									randomFile.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
									
									// decoder specific info
									if(audioConfig != null)
									{
										// The decoder-specific-info descriptor (tag 5) carries the
										// AAC config bytes unchanged.
										putDescr(randomFile, 0x05, audioConfig.length);
										randomFile.write(audioConfig);
									}

									//				sl config (val part = 1 byte)
									putDescr(randomFile, 0x06, 1);
									// An SL config value of 2 is the predefined setting for MP4
									// files.
									randomFile.write(2);
								
								stopAtom(randomFile, context, "esds", tmpLoc3);
							}
							else if(track.getSampleType() == 2)	// mp3
							{
								// The ".mp3" entry uses the same audio layout, but with a sample
								// size of 0 and the rate from the codec config. It has no child
								// atom.
								sampleTypeName = ".mp3";

								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
								randomFile.write(BufferUtils.intToByteArray(0));	// reserved
								randomFile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(),2));	// num_channels
								randomFile.write(BufferUtils.intToByteArray(0,2));	// sample size
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved			
								randomFile.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(),2));	// sample rate
								randomFile.write(BufferUtils.intToByteArray(0,2));	// reserved													
							}
						
						stopAtom(randomFile, context, sampleTypeName, tmpLoc2);
					}
				}
			
			stopAtom(randomFile, context, "stsd", tmpLoc);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomSTSD["+context.getOutPath()+"]: "+e.toString());
			e.printStackTrace();
		}
	}

	
	// -- compute descriptor size
	static int descrLength(int size)
	{
		// Returns the full length of a descriptor: size, plus 1 tag byte, plus i size bytes, where
		// i is the number of 7-bit groups needed for size. So 17 gives 19, and 200 gives 203 (200
		// >> 7 is 1, so two size bytes).
		int i = 1;
		while(size >> (i * 7) > 0)
			i++;
		return size + 1 + i;
	}

	// -- write descriptor
	static void putDescr(RandomAccessFile randomFile, int tag, int size)
	{
		try
		{
			// sizeOfs is the number of size bytes minus one, which is the number of continuation
			// bytes before the last byte.
			int sizeOfs = descrLength(size) - size - 1 - 1;
			randomFile.write(tag);
			// The groups go out most significant first, each with bit 7 set. write keeps only the
			// low 8 bits and bit 7 is forced to 1 anyway, so higher bits never spill into a byte.
			// So 200 is written as 0x81 then 0x48.
			for(int i=sizeOfs; i>0; i--)
		 	   randomFile.write(((size >> (7*i)) | 0x80));
			// The last size byte has bit 7 clear, which ends the size.
			randomFile.write(size & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.putDescr: "+e.toString());
		}
	}

	
	/**
	 * Writes the time-to-sample table of 8-byte entries (sample count, delta) from the track's
	 * blocks. When appending, it may first lengthen the last sample of the original file so the
	 * original part ends at the old movie duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0,3));	// flags
	
	
			QTWriterContextTrackSTTS stts = track.getSTTS();
			
			// duration adjust code		
			long t = 0;
			int numBlocks = 0;
			byte[] blockOverride = null;
			
			// The adjustment applies only when appending, when the original track had samples, and
			// when its stts was registered as at least one block.
			if(context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				// get total for original file
				// build a new block override
				long originalDuration = track.getAppendDuration();
				// The old mvhd duration is converted to the track timescale. For example, 10000 at
				// timescale 1000 with a track timescale of 90000 gives 900000. An mdhd duration of
				// 897000 then leaves 3000 to add.
				long trackDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long duration = trackDuration - originalDuration;
				if(duration < 0)
					duration = 0;

				// override last stts block
				if(duration > 0)
				{
					// This is the last block taken from the original file. curCount is its number
					// of 8-byte entries, and the last entry is read as (sampleCount, t).
					blockOverride = stts.getBlock(stts.getAppendBlockCount()-1);
					int curCount = blockOverride.length/8;
					
					long sampleCount = BufferUtils.byteArrayToLong(blockOverride, (curCount-1)*8, 4);				
					t = BufferUtils.byteArrayToLong(blockOverride, ((curCount-1)*8)+4, 4);				
					
					// With more than one sample in that entry, only the final sample is
					// lengthened. For example, (50, 3000) becomes (49, 3000) followed by (1,
					// 6000), and numBlocks records the extra entry.
					if(sampleCount > 1)
					{
						// split last block
						numBlocks++;
						
						// The copy has room for one more 8-byte entry at the end.
						byte[] tmpBlock = new byte[blockOverride.length+8];
						System.arraycopy(blockOverride, 0, tmpBlock, 0, blockOverride.length);
						blockOverride = tmpBlock;
		
						// update current block
						BufferUtils.longToByteArray(sampleCount-1, blockOverride, (curCount-1)*8+0, 4);
						
						// add new block
						BufferUtils.longToByteArray(1, blockOverride, curCount*8+0, 4);
						BufferUtils.longToByteArray(t+duration, blockOverride, curCount*8+4, 4);
					}
					else
					{
						// update last block
						BufferUtils.longToByteArray(t+duration, blockOverride, (curCount-1)*8+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.durationAdjust["+context.getOutPath()+"]: "+originalDuration+":"+trackDuration+":"+duration+":"+track.getTrackType());
			}
			
			// The entry count covers new entries, original entries and the one extra entry created
			// by a split.
			int itemCount = stts.getItemCount()+stts.getAppendCount()+numBlocks;
			if(itemCount > 0)
			{
				randomFile.write(BufferUtils.intToByteArray(itemCount));	// entry count
				
				int numTotalBlocks = stts.getBlockCount();
				int numFirstFileBlocks = stts.getAppendBlockCount();
	
				// The parser inserted the original blocks from index 0 upward, so index
				// numFirstFileBlocks - 1 is the last original block; that block alone is replaced
				// by the override.
				for(int i=0; i<numTotalBlocks; i++)
				{
					byte[] block = stts.getBlock(i);
					if(block != null)
					{
						if(blockOverride != null && i == numFirstFileBlocks-1)
							randomFile.write(blockOverride);
						else
							randomFile.write(block);
					}
				}
			}
			else
				randomFile.write(BufferUtils.intToByteArray(0));	// entry count
	
			stopAtom(randomFile, context, "stts", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomSTTS["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table of 12-byte entries (first chunk, samples per chunk,
	 * description index). The original blocks and the new blocks are written in order, without
	 * change.
	 */
	public static void writeAtomSTSC(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmploc = startAtom(randomFile, context);

			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0,3));	// flags
	
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int itemCount = stsc.getItemCount() + stsc.getAppendCount();				
			randomFile.write(BufferUtils.intToByteArray(itemCount));	// entry count
			if(itemCount > 0)
			{
				int numTotalBlocks = stsc.getBlockCount();
				for(int i=0; i<numTotalBlocks; i++)
				{
					byte[] block = stsc.getBlock(i);
					if(block != null)
						randomFile.write(block);
				}
			}
	
			stopAtom(randomFile, context, "stsc", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomSTSC["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	/**
	 * Writes the sample-size table. If the original file used one fixed size for all its samples,
	 * that size is expanded into one entry per original sample, followed by the new blocks.
	 * Otherwise the original and new blocks are written as stored.
	 */
	public static void writeAtomSTSZ(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmploc = startAtom(randomFile, context);
	
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0,3));	// flags
	
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			if(stsz.isAppendNeedToExpand())
			{
				// the append file has some sample sizes that are not the same as the rest
				// so we will expand the whole thing to compensate for this
				track.getSTTS();

				// The entry count is the new item count plus the original sample count summed from
				// stts. For example, 1000 original samples of fixed size 417 plus 50 new samples
				// gives 1050 entries, the first 1000 all 417.
				int itemCount = (int) (stsz.getItemCount() + track.getAppendSampleCount());
				long fixedSize = 0;
				
				// A sample size of 0 tells readers that a per-sample table follows.
				randomFile.write(BufferUtils.intToByteArray((int) fixedSize));	// sample size (fixed size)
				randomFile.write(BufferUtils.intToByteArray(itemCount));		// entry count
	
				long remItems = track.getAppendSampleCount();
				long sampleSize = stsz.getAppendSampleSize();
				
				// A buffer of 4096 entries (16384 bytes) is filled once with the fixed size and
				// reused for every chunk.
				int arrSize = 4*4096;
				byte[] tmpBuf = new byte[arrSize];
				for(int i=0; i<arrSize/4; i++)
				{
					BufferUtils.longToByteArray(sampleSize, tmpBuf, i*4, 4);
				}
				
				long numWritten = 0;
				// The entries are written in chunks of at most 4096: 10000 original samples go out
				// as 4096, 4096 and 1808.
				do
				{
					long numToWrite = remItems;
					if(numToWrite > arrSize/4)
						numToWrite = arrSize/4;
					
					// long write
					randomFile.write(tmpBuf, 0, (int) (numToWrite * 4));						

					// book keeping
					numWritten += numToWrite;
					remItems -= numToWrite;
				}
				while(remItems > 0);
								
				int numTotalBlocks = stsz.getBlockCount();
		
				int startBlock = 0;
				
				// The blocks written after the expanded part are the new samples' sizes, since no
				// original blocks were registered for a fixed-size table.
				for(int i=startBlock; i<numTotalBlocks; i++)
				{
					byte[] block = stsz.getBlock(i);
					if(block != null)
						randomFile.write(block);
				}
				
			}
			else
			{
				int useFixed = 0;
				// The count covers the new entries plus the original file's entries, and all the
				// blocks follow a sample size of 0.
				int itemCount = stsz.getItemCount()+stsz.getAppendCount();
				long fixedSize = 0;
				
				if(useFixed != 0)
				{
					itemCount = 0;
					fixedSize = stsz.getFixedSize();
				}	
				
				randomFile.write(BufferUtils.intToByteArray((int) fixedSize));	// sample size (fixed size)
				randomFile.write(BufferUtils.intToByteArray(itemCount));		// entry count
				
				if(itemCount > 0)
				{
					int numTotalBlocks = stsz.getBlockCount();
			
					int startBlock = 0;
					
					for(int i=startBlock; i<numTotalBlocks; i++)
					{
						byte[] block = stsz.getBlock(i);
						if(block != null)
							randomFile.write(block);
					}
				}
			}
			
			stopAtom(randomFile, context, "stsz", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomSTSZ["+context.getOutPath()+"]: "+e.toString());
		}
	}

	/**
	 * Writes chunk offsets as a co64 atom with 8-byte entries, from the original blocks followed
	 * by the new ones.
	 */
	public static void writeAtomSTCO(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean appendSize64Bit = true;
			
			long tmploc = 0;
			
			String atomType;

			if(!appendSize64Bit)
			{
				atomType = "stco";
			}
			else
			{
				atomType = "co64";
			}
			
			tmploc = startAtom(randomFile, context);
			
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0,3));	// flags

			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// 32-bit offsets from the original file are widened to 64-bit
			boolean fix = false;
			// When appending from a file whose table was stco, the original blocks hold 4-byte
			// entries. These must be widened to fit the co64 layout.
			if(context.isAppend())
			{
				if(!stco.isAppend64Bit())
					fix = true;
			}
			
			int itemCount = stco.getItemCount()+stco.getAppendCount();
			
			randomFile.write(BufferUtils.intToByteArray(itemCount));	// entry count
	
			if(itemCount > 0)
			{
				int numTotalBlocks = stco.getBlockCount();
				
				for(int i=0; i<numTotalBlocks; i++)
				{
					byte[] block = stco.getBlock(i);
					if(block != null)
					{
						// Only the first getAppendBlockCount blocks come from the original file;
						// every later block is written as it is.
						if(fix && i < stco.getAppendBlockCount())
						{
							// Each 4-byte offset becomes 8 bytes with zero high bytes: 00001234
							// becomes 0000000000001234. The output block is twice the input
							// length.
							int curCount = block.length/4;
							byte[] outBlock = new byte[curCount*8];
							for(int j=0; j<curCount; j++)
							{
								long dataItem = BufferUtils.byteArrayToLong(block, j*4, 4);
								BufferUtils.longToByteArray(dataItem, outBlock, j*8, 8);
							}
							randomFile.write(outBlock);
						}
						else
							randomFile.write(block);
					}
				}			
			}
			
			stopAtom(randomFile, context, atomType, tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomSTCO["+context.getOutPath()+"]: "+e.toString());
		}		
	}


	/**
	 * Writes the sync-sample table of 4-byte sample numbers; writeMOOVAtom calls it only for video
	 * tracks. The original and new blocks are written in order.
	 */
	public static void writeAtomSTSS(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long tmploc = startAtom(randomFile, context);
			
			randomFile.write(0);	// version
			randomFile.write(BufferUtils.intToByteArray(0,3));	// flags
	
			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			int itemCount = stss.getItemCount()+stss.getAppendCount();
			
			randomFile.write(BufferUtils.intToByteArray(itemCount));	// entry count
	
			if(itemCount > 0)
			{
				int numTotalBlocks = stss.getBlockCount();
					
				for(int i=0; i<numTotalBlocks; i++)
				{
					byte[] block = stss.getBlock(i);
					if(block != null)
						randomFile.write(block);
				}			
			}
			
			stopAtom(randomFile, context, "stss", tmploc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomSTSS["+context.getOutPath()+"]: "+e.toString());
		}		
	}


	public static void writeAtomCTTS(RandomAccessFile randomFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the composition-offset table only when it carries information. The entries
			// are 8 bytes (sample count, offset).
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			
			// check if all of the entries are '0'
			if(ctts.getAppendCount() != 0 || !ctts.isAllZero()) 
			{
				long tmploc = startAtom(randomFile, context);
	
				int itemCount = ctts.getItemCount()+ctts.getAppendCount();
				QTWriterContextTrackSTTS stts = track.getSTTS();
				boolean addFirstEntry = false;
				// If the original file had samples but no ctts, those samples need an entry of
				// their own, or the new offsets would apply to them.
				if(context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
					addFirstEntry = true;
				if(addFirstEntry)
					itemCount++;
				
				// 8 bytes: version/flags (zero) followed by the entry count
				randomFile.write(BufferUtils.longToByteArray(itemCount));
				
				if(itemCount > 0)
				{
					if(addFirstEntry)
					{
						// The leading entry covers all original samples with offset 0: 300
						// original samples give (300, 0). The 4 offset bytes stay zero.
						byte[] outbuf = new byte[8];
						BufferUtils.longToByteArray(track.getAppendSampleCount(), outbuf, 0, 4);
						randomFile.write(outbuf);
					}
					
					int numTotalBlocks = ctts.getBlockCount();
					
					for(int i=0; i<numTotalBlocks; i++)
					{
						byte[] block = ctts.getBlock(i);
						if(block != null)
						{
							randomFile.write(block);
						}
					}			
				}
				
				stopAtom(randomFile, context, "ctts", tmploc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeAtomCTTS["+context.getOutPath()+"]: "+e.toString());
		}		
	}

	
	/**
	 * Walks the children of an stbl for totalLength bytes, starting at the current pointer in the
	 * temp file. The original tables are registered as blocks by file offset in chunks of 4096
	 * entries, along with counts the writers need. Each handled atom saves the pointer after its
	 * header, skips 4 bytes of version/flags, reads the entry count and restores the pointer, so
	 * the common skip at the bottom always lands on the next sibling. An exception gives false.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile randomFile, long totalLength, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long curOffset = 0;
			do
			{
				// read in atom
				QTAtom qtAtom = QTUtils.readAtomHeader(randomFile);
				if(qtAtom == null)
					break;
				// curOffset adds header and data sizes, so the loop ends after exactly totalLength
				// bytes of children, or when no header can be read.
				curOffset += qtAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.durationAdjust["+track.getContext().getOutPath()+"]: qtAtom.moov.trak.mdia.minf.stbl: "+qtAtom.toString());
				if(qtAtom.getType().equals("stts"))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long filePointerStart = randomFile.getFilePointer();
						randomFile.seek(filePointerStart+4);
						
						byte[] tmpBuf = new byte[4];
						randomFile.readFully(tmpBuf);
						long numAppendEntries = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries);

						QTWriterContextTrackSTTS stts = track.getSTTS();
						
						int curBlockNum = 0;
						long curItem = 0;
						long remItems = numAppendEntries;
						// The entries start right after the count, so block n begins at
						// fileBlockStart + n * 4096 * 8.
						long fileBlockStart = randomFile.getFilePointer();
						int arrSize = 8*4096;
						byte[] tmpArr = new byte[arrSize];
						// read in all stts data
						
						long t = 0;
						
						do
						{
							long itemsToRead = remItems;
							if(itemsToRead > 4096)
								itemsToRead = 4096;

							// Each block covers at most 4096 eight-byte entries of the original
							// table. Because the loop is a do-while, a count of zero still
							// registers one zero-length block.
							stts.insertBlock(curBlockNum++, "stts", fileBlockStart+curItem*8, (int)(itemsToRead*8));

							// -- sum up stts info
							randomFile.readFully(tmpArr, 0, (int)(itemsToRead*8));
							int curLoc = 0;
							for(int i=0; i<itemsToRead; i++)
							{
								long sampleCount = BufferUtils.byteArrayToLong(tmpArr, curLoc, 4);
								// Adding up the sample counts gives the original sample count:
								// entries (100, 3000) and (1, 6000) give 101.
								t += sampleCount;
								curLoc += 8;
							}
							// -- end sum up stts info

							curItem += itemsToRead;
							remItems -= itemsToRead;
						}
						while(remItems > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendSampleCount["+track.getContext().getOutPath()+"]: "+t);
						// The total feeds the stts duration adjustment, the stsz expansion, the
						// ctts leading entry and the chunk count in loadForAppendParseMOOV.
						track.setAppendSampleCount(t);
						
						stts.setAppendCount((int)curItem);
						stts.setAppendBlockCount(curBlockNum);					
						
						randomFile.seek(filePointerStart);
					}
				}
				else if(qtAtom.getType().equals("stss"))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						long filePointerStart = randomFile.getFilePointer();
						randomFile.seek(filePointerStart+4);
						
						byte[] tmpBuf = new byte[4];
						
						randomFile.readFully(tmpBuf);
						long numAppendEntries = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries);
						
						QTWriterContextTrackSTSS stss = track.getSTSS();
						
						int curBlockNum = 0;
						long curItem = 0;
						long remItems = numAppendEntries;
						long fileBlockStart = randomFile.getFilePointer();

						do
						{
							long itemsToRead = remItems;
							if(itemsToRead > 4096)
								itemsToRead = 4096;
							
							// stss entries are 4-byte sample numbers.
							stss.insertBlock(curBlockNum++, "stss", fileBlockStart+curItem*4, (int)(itemsToRead*4));

							curItem += itemsToRead;
							remItems -= itemsToRead;
						}
						while(remItems > 0);
						
						stss.setAppendCount((int)curItem);
						stss.setAppendBlockCount(curBlockNum);
						
						randomFile.seek(filePointerStart);
					}
				}
				else if(qtAtom.getType().equals("stsd"))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long filePointerStart = randomFile.getFilePointer();

						// readOffset counts the bytes consumed inside stsd: version/flags, the
						// entry count, then each entry's header and data.
						int readOffset = 0;
						
						randomFile.seek(filePointerStart+4);
						readOffset += 4;
						
						byte[] tmpBuf = new byte[4];
						
						// read in number of entries
						randomFile.readFully(tmpBuf);
						readOffset += 4;
						int numAppendEntries = BufferUtils.byteArrayToInt(tmpBuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries);
						
						// -- read in all entries
						for(int i=0; i<numAppendEntries; i++)
						{
							
							QTAtom stsdQtAtom = QTUtils.readAtomHeader(randomFile);
							if(stsdQtAtom == null)
								break;
							readOffset += (int) (stsdQtAtom.getHeaderSize());
							// Only the first entry decides the track's sample type, using the same
							// numbers writeAtomSTSD uses to build entries.
							if(i == 0)
							{
								String atomName = stsdQtAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.sampleType["+track.getContext().getOutPath()+"]: "+atomName);										
								if(atomName.equals("avc1"))
									track.setSampleType(0);
								else if(atomName.equals("mp4a"))
									track.setSampleType(1);
								else if(atomName.equals(".mp3"))
									track.setSampleType(2);
								else if(atomName.equals("amf0"))
									track.setSampleType(3);
								else if(atomName.equals("amf3"))
									track.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("writeAtomSTTS.sampleType["+track.getContext().getOutPath()+"]: Unrecognized sample type: "+atomName);
							}
							
							int dataSize = (int)stsdQtAtom.getDataSize();
							// An entry claiming more data than the whole stsd holds ends the loop,
							// so no oversized buffer is allocated.
							if(dataSize > qtAtom.getDataSize())
								break;
							
							// The entry is rebuilt with a compact 8-byte header (size dataSize +
							// 8, then type), followed by its data. It is stored as a pre-formatted
							// config that writeAtomSTSD writes back verbatim.
							byte[] outbuf = new byte[dataSize+8];
							BufferUtils.longToByteArray(dataSize+8, outbuf, 0, 4);
							System.arraycopy(stsdQtAtom.getType().getBytes(), 0, outbuf, 4, 4);
							
							randomFile.readFully(outbuf, 8, dataSize);						

							readOffset += dataSize;
							
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(outbuf);
							track.addCodecConfig(codecConfig);
							
							// Stops once the bytes consumed reach the stsd data size, even if the
							// count promises more entries.
							if(readOffset >= qtAtom.getDataSize())
								break;
						}
						
						randomFile.seek(filePointerStart);
					}					
				}
				else if(qtAtom.getType().equals("stsz"))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						long filePointerStart = randomFile.getFilePointer();
						randomFile.seek(filePointerStart+4);

						byte[] tmpBuf = new byte[4];
						long fixedSize = 0;
						long numAppendEntries = 0;

						randomFile.readFully(tmpBuf);			
						fixedSize = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

						// The entry count is read only when the fixed size is 0. With a fixed
						// size, writeAtomSTSZ takes the count from the stts sum instead.
						if(fixedSize == 0)
						{
							randomFile.readFully(tmpBuf);
							numAppendEntries += BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries+":"+fixedSize);
						
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						
						// a fixed size in the append file is expanded to one entry per sample: sizes are written as a table
						if(fixedSize != 0)
						{
							stsz.setAppendSampleSize(fixedSize);
							stsz.setAppendNeedToExpand(true);
							stsz.setIsAllSameSize(false);
						}
						else
						{
							stsz.setIsAllSameSize(false);
							
							int curBlockNum = 0;
							long curItem = 0;
							long remItems = numAppendEntries;
							long fileBlockStart = randomFile.getFilePointer();

							do
							{
								long itemsToRead = remItems;
								if(itemsToRead > 4096)
									itemsToRead = 4096;
								
								// stsz entries are 4-byte sample sizes.
								stsz.insertBlock(curBlockNum++, "stsz", fileBlockStart+curItem*4, (int)(itemsToRead*4));

								curItem += itemsToRead;
								remItems -= itemsToRead;
							}
							while(remItems > 0);
							
							stsz.setAppendCount((int)curItem);
							stsz.setAppendBlockCount(curBlockNum);
						}
						
						randomFile.seek(filePointerStart);
					}					
				}
				else if(qtAtom.getType().equals("ctts")) 
				{
					if(mode == PARSETEMP_CLOSE)
					{
						long filePointerStart = randomFile.getFilePointer();					
						randomFile.seek(filePointerStart+4);
						
						byte[] tmpBuf = new byte[4];					
						
						randomFile.readFully(tmpBuf);
						long numAppendEntries = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						
						int curBlockNum = 0;
						long curItem = 0;
						long remItems = numAppendEntries;
						long fileBlockStart = randomFile.getFilePointer();

						do
						{
							long itemsToRead = remItems;
							if(itemsToRead > 4096)
								itemsToRead = 4096;
							
							// ctts entries are 8 bytes: a sample count and an offset.
							ctts.insertBlock(curBlockNum++, "ctts", fileBlockStart+curItem*8, (int)(itemsToRead*8));

							curItem += itemsToRead;
							remItems -= itemsToRead;
						}
						while(remItems > 0);
						ctts.setAppendCount((int)curItem);
						ctts.setAppendBlockCount(curBlockNum);
						
						randomFile.seek(filePointerStart);
					}
				}														
				else if(qtAtom.getType().equals("stsc"))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long filePointerStart = randomFile.getFilePointer();					
						randomFile.seek(filePointerStart+4);
						
						byte[] tmpBuf = new byte[4];					
						
						randomFile.readFully(tmpBuf);
						long numAppendEntries = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries);						
						
						QTWriterContextTrackSTSC stsc = track.getSTSC();
		
						int curBlockNum = 0;
						long curItem = 0;
						long remItems = numAppendEntries;
						long fileBlockStart = randomFile.getFilePointer();
						// The read buffer holds one chunk of 4096 twelve-byte stsc entries.
						byte[] tmpBuf2 = new byte[12*4096];
						
						long totalFrames = 0;
						long lastSamplesPerChunk = -1;
						long lastFirstChunk = -1;

						do
						{
							long itemsToRead = remItems;
							if(itemsToRead > 4096)
								itemsToRead = 4096;
							
							stsc.insertBlock(curBlockNum++, "stsc", fileBlockStart+curItem*12, (int)(itemsToRead*12));

							// -- find total frame count
							randomFile.readFully(tmpBuf2, 0, (int)(itemsToRead*12));
							
							int pos = 0;
							for(int i=0; i<itemsToRead; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(tmpBuf2, pos, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(tmpBuf2, pos+4, 4);

								// Each entry's samples are counted only when the next entry
								// reveals how many chunks it spans; the final entry's run stays
								// open. Entries (1, 10), (5, 7), (9, 3) give (5-1)*10 + (9-5)*7 =
								// 68, with 3 samples per chunk from chunk 9.
								if(lastFirstChunk != -1)
								{
									totalFrames += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								}

								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
								pos += 12;
							}
							// end -- find total frame count
							
							curItem += itemsToRead;
							remItems -= itemsToRead;
						}
						while(remItems > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.totalSamplesAccountedFor["+track.getContext().getOutPath()+"]: "+totalFrames);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.lastSamplesPerChunk["+track.getContext().getOutPath()+"]: "+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.lastFirstChunk["+track.getContext().getOutPath()+"]: "+lastFirstChunk);

						stsc.setAppendCount((int)curItem);
						stsc.setAppendBlockCount(curBlockNum);
						stsc.setAppendSamplesAccountedFor(totalFrames);

						// The open run of the last entry is resolved in loadForAppendParseMOOV
						// once the stts sample total is known.
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
						
						randomFile.seek(filePointerStart);
					}
				}
				
				else if(qtAtom.getType().equals("stco") || qtAtom.getType().equals("co64"))
				{
					// co64 entries are 8 bytes and stco entries are 4. The flag read here tells
					// writeAtomSTCO whether to widen the original blocks.
					boolean appendSize64Bit = qtAtom.getType().equals("co64");
					if(mode == PARSETEMP_CLOSE)
					{
						long filePointerStart = randomFile.getFilePointer();					
						randomFile.seek(filePointerStart+4);
						
						byte[] tmpBuf = new byte[4];					
						
						randomFile.readFully(tmpBuf);
						long numAppendEntries = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("writeAtomSTTS.appendEntries["+track.getContext().getOutPath()+"]: "+numAppendEntries);						
						
						QTWriterContextTrackSTCO stco = track.getSTCO();
		
						int curBlockNum = 0;
						long curItem = 0;
						long remItems = numAppendEntries;
						long fileBlockStart = randomFile.getFilePointer();
						
						do
						{
							long itemsToRead = remItems;
							if(itemsToRead > 4096)
								itemsToRead = 4096;
							
							stco.insertBlock(curBlockNum++, "stsc", fileBlockStart+curItem*(appendSize64Bit?8:4), (int)(itemsToRead*(appendSize64Bit?8:4)));

							curItem += itemsToRead;
							remItems -= itemsToRead;
						}
						while(remItems > 0);

						stco.setAppendCount((int)curItem);
						stco.setAppendBlockCount(curBlockNum);
						stco.setAppend64Bit(appendSize64Bit);
						
						randomFile.seek(filePointerStart);
					}
				}
				
				// Every branch has put the pointer back at the start of the atom's data, so
				// skipping dataSize reaches the next sibling.
				QTUtils.skipBytesLong(randomFile,qtAtom.getDataSize());
				curOffset += qtAtom.getDataSize(); 
			}
			while(curOffset < totalLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppendParseSTBL["+track.getContext().getOutPath()+"]: "+e.toString());
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the children of a minf for totalLength bytes and recurses only into stbl. The pointer
	 * is saved and restored around the recursion so the shared skip moves past stbl. The result is
	 * the AND of the nested results, or false on an exception.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile randomFile, long totalLength, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long curOffset = 0;
			do
			{
				// read in atom
				QTAtom qtAtom = QTUtils.readAtomHeader(randomFile);
				if(qtAtom == null)
					break;
				curOffset += qtAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMINF["+track.getContext().getOutPath()+"]: qtAtom.moov.trak.mdia.minf: "+qtAtom.toString());
				if(qtAtom.getType().equals("vmhd"))
				{
				}	
				else if(qtAtom.getType().equals("smhd"))
				{
				}
				else if(qtAtom.getType().equals("nmhd"))
				{
				}
				else if(qtAtom.getType().equals("stbl"))
				{
					long filePointerStart = randomFile.getFilePointer();
					ret &= loadForAppendParseSTBL(mode, randomFile, qtAtom.getDataSize(), track);
					randomFile.seek(filePointerStart);
				}
				
				QTUtils.skipBytesLong(randomFile,qtAtom.getDataSize());
				curOffset += qtAtom.getDataSize(); 
			}
			while(curOffset < totalLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppendParseMINF["+track.getContext().getOutPath()+"]: "+e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Walks the children of an mdia. In open mode it reads mdhd for the timescale and duration and
	 * hdlr for the track type, and in both modes it recurses into minf, restoring the pointer
	 * afterward.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile randomFile, long totalLength, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long curOffset = 0;
			do
			{
				// read in atom
				QTAtom qtAtom = QTUtils.readAtomHeader(randomFile);
				if(qtAtom == null)
					break;
				curOffset += qtAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: qtAtom.moov.trak.mdia: "+qtAtom.toString());
				if(qtAtom.getType().equals("mdhd"))
				{
					if(mode == PARSETEMP_OPEN)
					{					
						long filePointerStart = randomFile.getFilePointer();
											
						byte[] tmpBuf = new byte[8];
						long timescale = 0;
						long duration = 0;
						
						int version = randomFile.read()&0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: version: "+version);
						if(version == 0)
						{
							// Version 0 layout: 4 bytes of version/flags and two 4-byte times,
							// then a 4-byte timescale and a 4-byte duration.
							randomFile.seek(filePointerStart + 4 + 8);
							
							randomFile.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

							randomFile.readFully(tmpBuf, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						}
						else
						{
							// Version 1 uses 8-byte times and an 8-byte duration, so the timescale
							// is at offset 20.
							randomFile.seek(filePointerStart + 4 + 16);
							
							randomFile.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

							randomFile.readFully(tmpBuf, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: timescale: "+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: duration: "+duration);
						// The track timescale and original duration are used by writeAtomMDHD and
						// by the stts duration adjustment.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						
						randomFile.seek(filePointerStart);				
					}
				}
				else if(qtAtom.getType().equals("hdlr"))
				{
					if(mode == PARSETEMP_OPEN)
					{					
						long filePointerStart = randomFile.getFilePointer();
						// Skips version/flags and the 4-byte pre_defined field to reach the
						// handler type.
						randomFile.seek(filePointerStart+8);
						
						byte[] tmpBuf = new byte[4];
						randomFile.readFully(tmpBuf);
						String trackType = BufferUtils.byteArrayToString(tmpBuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: Track type: "+trackType);
						
						// The handler maps back to the track type written by writeAtomMDIAHDLR:
						// "soun" is 1, "vide" is 0 and "meta" is 2. Any other handler leaves the
						// type unset.
						if(trackType.equals("soun"))
						{
							track.setTrackType(1);
						}
						else if(trackType.equals("vide"))
						{
							track.setTrackType(0);
						}
						else if(trackType.equals("meta"))
						{
							track.setTrackType(2);
						}
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: Unrecognized track type: "+trackType);
							
						randomFile.seek(filePointerStart);
					}
				}
				else if(qtAtom.getType().equals("hdlr"))
				{
				}
				else if(qtAtom.getType().equals("minf"))
				{
					long filePointerStart = randomFile.getFilePointer();
					ret &= loadForAppendParseMINF(mode, randomFile, qtAtom.getDataSize(), track);
					randomFile.seek(filePointerStart);
				}
				
				QTUtils.skipBytesLong(randomFile,qtAtom.getDataSize());
				curOffset += qtAtom.getDataSize(); 
			}
			while(curOffset < totalLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppendParseMDIA["+track.getContext().getOutPath()+"]: "+e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Walks the children of a trak. In open mode it reads the tkhd width and height, and in both
	 * modes it recurses into mdia.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile randomFile, long totalLength, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long curOffset = 0;
			do
			{
				// read in atom
				QTAtom qtAtom = QTUtils.readAtomHeader(randomFile);
				if(qtAtom == null)
					break;
				curOffset += qtAtom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseTRAK["+track.getContext().getOutPath()+"]: qtAtom.moov.trak: "+qtAtom.toString());
				if(qtAtom.getType().equals("tkhd"))
				{	
					if(mode == PARSETEMP_OPEN)
					{					
						long filePointerStart = randomFile.getFilePointer();

						int version = randomFile.read()&0xFF;
						if(version == 0) // version
						{
							// The seek skips the fields before layer: 40 bytes for version 0 and
							// 52 for version 1. Adding the 36-byte matrix below reaches width at
							// 76 or 88.
							randomFile.seek(filePointerStart + 4 + 8 + 8 + 4 + 8 + 8);
						}
						else
						{
							randomFile.seek(filePointerStart + 4 + 16 + 8 + 8 + 8 + 8);
						}
							
						randomFile.seek(randomFile.getFilePointer() + 36);
						
						byte[] tmpBuf = new byte[4];			
						randomFile.readFully(tmpBuf);
						long trackWidth = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						// Width and height are 16.16 fixed point; shifting right 16 keeps the
						// integer part, so 0x05000000 becomes 1280.
						trackWidth >>= 16;
						
						randomFile.readFully(tmpBuf);
						long trackHeight = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						trackHeight >>= 16;				

						// A zero size, as written for audio and data tracks, leaves the track's
						// width and height unchanged.
						if(trackWidth > 0 && trackHeight > 0)
						{
							track.setWidth((int)trackWidth);
							track.setHeight((int)trackHeight);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseTRAK["+track.getContext().getOutPath()+"]: width: "+trackWidth);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseTRAK["+track.getContext().getOutPath()+"]: height: "+trackHeight);
						
						randomFile.seek(filePointerStart);
					}
				}
				else if(qtAtom.getType().equals("mdia"))
				{
					long filePointerStart = randomFile.getFilePointer();
					ret &= loadForAppendParseMDIA(mode, randomFile, qtAtom.getDataSize(), track);
					randomFile.seek(filePointerStart);
				}
				
				QTUtils.skipBytesLong(randomFile,qtAtom.getDataSize());
				curOffset += qtAtom.getDataSize(); 
			}
			while(curOffset < totalLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppendParseTRAK["+track.getContext().getOutPath()+"]: "+e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Walks the children of a copied moov. In open mode it reads mvhd into the context and turns
	 * each trak with a recognized type into a new track. In close mode this method reads nothing;
	 * flushForAppend parses each trak itself.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile randomFile, long totalLength, QTWriterContext context)
	{
		boolean ret = true;
		
		try
		{
			long curOffset = 0;
			do
			{
				// read in atom
				long startOffset = randomFile.getFilePointer();
				QTAtom qtAtom = QTUtils.readAtomHeader(randomFile);
				if(qtAtom == null)
					break;
				curOffset += qtAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: qtAtom.moov: "+qtAtom.toString());
				if(qtAtom.getType().equals("mvhd"))
				{
					if(mode == PARSETEMP_OPEN)
					{					
						long filePointerStart = randomFile.getFilePointer();

						byte[] tmpBuf = new byte[8];
						long timescale = 0;
						long duration = 0;
						
						int version = randomFile.read()&0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: version: "+version);
						if(version == 0)
						{
							// The version 0 timescale sits after 4 bytes of version/flags and two
							// 4-byte times, with version 1 using 8-byte times.
							randomFile.seek(filePointerStart + 4 + 8);
							
							randomFile.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

							randomFile.readFully(tmpBuf, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);
						}
						else
						{
							randomFile.seek(filePointerStart + 4 + 16);
							
							randomFile.readFully(tmpBuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuf, 0, 4);

							randomFile.readFully(tmpBuf, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuf, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: timescale: "+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: duration: "+duration);
						// The movie timescale and old duration are the basis for the stts duration
						// adjustment and for the mvhd written later.
						context.setTimescale(timescale);
						context.setAppendDuration(duration);
						
						randomFile.seek(filePointerStart);
					}
				}
				else if(qtAtom.getType().equals("trak"))
				{
					if(mode == PARSETEMP_OPEN)
					{					
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						
						// Records where this trak lies in the temp file, for flushForAppend to
						// seek back to and re-parse in close mode.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem("trak", startOffset, (int) (qtAtom.getSize()));
						tmpItem.setHeaderSize((int) (qtAtom.getHeaderSize()));
						track.setTrakAtomTmpItem(tmpItem);
						
						long filePointerStart = randomFile.getFilePointer();					
						ret &= loadForAppendParseTRAK(mode, randomFile, qtAtom.getDataSize(), track);
						randomFile.seek(filePointerStart);
	
						// Only tracks whose type is not -1 after parsing are added to the context.
						if(track.getTrackType() != -1)
						{
							// calculate current chunk count from the total sample count
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long totalSampleCount = track.getAppendSampleCount();
							
							// The samples not yet assigned to chunks all belong to the last stsc
							// entry's open run of chunks.
							long samplesMissing = totalSampleCount - stsc.getAppendSamplesAccountedFor();
							
							// check for an integer multiple
							
							long lastCount = samplesMissing / stsc.getAppendLastSamplesPerChunk();
							if(samplesMissing != (lastCount * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: "+"WARNING: Append: The 'stsc' atom has incorrect sample count information: missingSampleCount:"+samplesMissing+" lastChunkCount:"+lastCount+" lastSamplesPerChunk:"+stsc.getAppendLastSamplesPerChunk()+" totalSampleCount:"+totalSampleCount+" samplesAccountedFor:"+stsc.getAppendSamplesAccountedFor());
							}
							
							// The last run starts at its first chunk, so the original chunk count
							// is 9 + 4 - 1 = 12 in the example above.
							long chunkCount = (stsc.getAppendLastFirstChunk() + lastCount) - 1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: appendChunkCount: "+chunkCount);							
							track.setAppendChunkCount(chunkCount);
							
							context.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(randomFile,qtAtom.getDataSize());
				curOffset += qtAtom.getDataSize(); 
			}
			while(curOffset < totalLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppendParseMOOV["+context.getOutPath()+"]: "+e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	
	public static boolean flush(RandomAccessFile randomFile, RandomAccessFile tmpFile, QTWriterContext context)
	{
		// Appending needs the original mdat header re-sized and the copied traks re-read; a new
		// file only needs its open mdat closed.
		if(context.isAppend())
			return flushForAppend(randomFile, tmpFile, context);
		
		return flushForNew(randomFile, tmpFile, context);
	}
	
	public static boolean flushForNew(RandomAccessFile randomFile, RandomAccessFile tmpFile, QTWriterContext context)
	{
		// flush the last queue to the output file
		context.flush(randomFile);

		// write the mdat
		writeStopMDAT(randomFile, context);

		return true;
	}

	public static boolean flushForAppend(RandomAccessFile randomFile, RandomAccessFile tmpFile, QTWriterContext context)
	{
		// flush the last queue to the output file 
		context.flush(randomFile);
		
		// write the first mdat atom
		writeAppendMDAT(randomFile, context);

		// -- update sample counts
		Iterator<QTWriterContextTrack> trackIter = context.getTracks().iterator();
		int curTrackIndex = 0;
		
		while(trackIter.hasNext())
		{
			QTWriterContextTrack curTrack = trackIter.next();
			QTWriterTmpItem qtWriterTmpItem = curTrack.getTrakAtomTmpItem();
			// Only tracks copied from the original file carry a trak temp item; new tracks have
			// none and are skipped.
			if(qtWriterTmpItem != null)
			{
				try
				{
					// Seeks past the trak header in the temp file and parses only the trak's data
					// in close mode, which registers the stss, stsz, ctts and stco blocks.
					tmpFile.seek(qtWriterTmpItem.getOffset()+qtWriterTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpFile, qtWriterTmpItem.getSize()-qtWriterTmpItem.getHeaderSize(), curTrack);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.flushForAppend["+context.getOutPath()+"]: "+e.toString());
				}
			}
		}
		// -- end of update sample counts

		
		return true;
	}
	
	
	/**
	 * Prepares an existing file for appending. It indexes the top-level atoms, copies the moov
	 * into the temp file and parses it, then truncates the input right after its mdat so new media
	 * extends that mdat. It returns true only if every step succeeds, and only then sets the
	 * append flag on the context.
	 */
	public static boolean loadForAppend(RandomAccessFile randomFile, RandomAccessFile tmpFile, QTWriterContext context)
	{
		boolean appendSuccess = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			// -- store important atoms
			long fileLength = randomFile.length();
			if(fileLength == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppend["+context.getOutPath()+"][length]: Input file is empty.");
				return appendSuccess;
			}
			
			//
			// index the file
			//
			
			randomFile.seek(0);
			
			// read quicktime atom tree
			QTAtom qtAtom;					
			int index = 0;		
			do
			{
				// Top-level atoms are scanned header by header. If several atoms have the same
				// type, the last one read is kept.
				qtAtom = QTUtils.readAtomHeader(randomFile);
				if(qtAtom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils.loadForAppend["+context.getOutPath()+"]: qtAtom: "+qtAtom.toString());
				if(qtAtom.getType().equals("mdat"))
				{
					context.setMdatAppendOffset(qtAtom.getOffset());
					context.setMdatAppendAtom(qtAtom);
					mdatAtom = qtAtom;
				}
				else if(qtAtom.getType().equals("moov"))
				{
					context.setMoovAppendOffset(qtAtom.getOffset());
					moovAtom = qtAtom;
				}
						
				// A negative data size means the header cannot be trusted, so scanning stops and
				// only atoms already found are kept.
				if(qtAtom.getDataSize() < 0)	
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppend["+context.getOutPath()+"][index]: Bad atom length: "+qtAtom.getDataSize());
					break;
				}
				
				// At most 100 top-level atoms are scanned before giving up.
				if(++index > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppend["+context.getOutPath()+"][index]: Too many top level atom: "+index);
					break;
				}

				QTUtils.skipBytesLong(randomFile, qtAtom.getDataSize());
			}
			while(randomFile.getFilePointer()<fileLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppend["+context.getOutPath()+"][index]: "+e.toString());
		}
		
		//
		// make sure we have both mdat and moov
		//
		if(mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppend["+context.getOutPath()+"][index]: MDAT Atom is missing");
			return appendSuccess;
		}

		if(moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppend["+context.getOutPath()+"][index]: MOOV Atom is missing");
			return appendSuccess;
		}
		
		// When moov lies before mdat, truncating after mdat would not remove it, so appending is
		// refused.
		if(context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppend["+context.getOutPath()+"][index]: MOOV Atom is at top of file (above MDAT atom). Cannot append.");
			return appendSuccess;
		}
		
		//
		// copy the moov atom from input to the temp output
		//
		long totalSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();	 
		// totalSize covers the whole moov, header included. After the copy loop it should reach 0,
		// which is checked later.
		try
		{
			// copy from input to temp (read section into memory write section out to file)
			randomFile.seek(moovAtom.getOffset());
			// The copy goes at the end of the temp file, so anything already there is kept.
			tmpFile.seek(tmpFile.length());
			
			// temp marker: type followed by length
			byte[] tmpbuf = new byte[8];
			// The temp marker puts the type before the length, the reverse of an atom header. The
			// length is 32 bits, so a moov larger than that would be cut.
			System.arraycopy("moov".getBytes(),0,tmpbuf,0,4);
			BufferUtils.intToByteArray((int) totalSize, tmpbuf, 4, 4);
			tmpFile.write(tmpbuf);

			// copy the rest of the MOOV headers
			long outOffset = tmpFile.getFilePointer();
			// outOffset is where the copied moov header begins; the moov temp item records it.
			int copied = 0;
			byte[] copyBuf = new byte[MOOVCOPYBUFFERSIZE];
			do
			{
				// Each pass copies at most MOOVCOPYBUFFERSIZE bytes. readFully throws if the input
				// ends early, leaving totalSize non-zero.
				int toRead = (int) totalSize;					
				if(toRead > copyBuf.length)
					toRead = copyBuf.length;

				randomFile.readFully(copyBuf, 0, toRead);
				tmpFile.write(copyBuf, 0, toRead);					
				totalSize -= toRead;					
				copied += toRead;
			}
			while(totalSize > 0);
			QTWriterTmpItem tmpItem = new QTWriterTmpItem("moov",outOffset, copied);
			tmpItem.setHeaderSize((int) (moovAtom.getHeaderSize()));
			context.setMoovAtomTmpItem(tmpItem);
			
			// -- open up MOOV atom
			tmpFile.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
			// Parsing starts after the copied moov header and covers only its data size.
			if (!loadForAppendParseMOOV(PARSETEMP_OPEN, tmpFile, moovAtom.getDataSize(), context))
				return appendSuccess;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppend["+context.getOutPath()+"][moov]: "+e.toString());
		}

		// fix up OPEN'ed file
		try
		{
			// Leaves the temp file's pointer at its end.
			tmpFile.seek(tmpFile.length());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppend["+context.getOutPath()+"][tmpf.seek]: "+e.toString());
		}
		
		// A non-zero remainder means the copy stopped early, so the file is left unchanged.
		if(totalSize != 0)
		{
			// we either failed to read the MOOV data to memory or failed to write it to disk
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppend["+context.getOutPath()+"][moov]: Problem copying MOOV atom.");
			return appendSuccess;
		}
		
		
		//
		// truncate the input file by removing the MOOV atom
		//
		long newFileSize = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize(); 
		
		// The new size is the end of mdat; the moov and anything else after mdat are cut off.
		// resultFileSize stays 0 if truncation throws.
		long resultFileSize = 0;
		try
		{
			randomFile.seek(newFileSize);
			randomFile.setLength(newFileSize);
			resultFileSize = randomFile.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.loadForAppend["+context.getOutPath()+"][truncate]: "+e.toString());
		}
		// Comparing lengths catches a truncation that did not take effect.
		if(resultFileSize != newFileSize)
		{
			// we either failed to write markup to the input file or the input file is locked/read only
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn("QTWriterUtils.loadForAppend["+context.getOutPath()+"][truncate]: File could not be truncated.");
			return appendSuccess;
		}
		
		// Appending is set only after both the copy and the truncation succeed. The flush and
		// table writers rely on this flag.
		context.setIsAppend(true);
		appendSuccess = true;
		
		return appendSuccess;
	}


	public static void writeNewFileHeader(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// write header atoms
			writeAtomFTYP(randomFile, context);
			// The empty wide atom goes right before the mdat placeholder, so stopAtom can grow
			// mdat's header to 16 bytes if the media exceeds 4 GB.
			writeAtomWIDE(randomFile, context);
			
			// write first MDAT atom
			writeStartMDAT(randomFile, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeNewFileHeader["+context.getOutPath()+"]: "+e.toString());
		}
	}
	
	public static void writeMOOVAtom(RandomAccessFile randomFile, QTWriterContext context)
	{
		try
		{
			// Nests mvhd and each track's atoms inside moov, opening and closing every container
			// through the shared stack in strict inner-first order.
			writeStartMOOV(randomFile, context);
			writeAtomMVHD(randomFile, context);

			Iterator<QTWriterContextTrack> trackIter = context.getTracks().iterator();
			int curTrackIndex = 0;
			
			while(trackIter.hasNext())
			{
				QTWriterContextTrack curTrack = trackIter.next();
				// Tracks without samples are not written, and the index only counts written ones,
				// so track IDs (index + 1) run from 1 without gaps.
				if(curTrack.getTotalSampleCount() > 0)
				{
					writeStartTRAK(randomFile, context, curTrack);
					{
						writeAtomTKHD(randomFile, context, curTrack, curTrackIndex);

						writeStartMDIA(randomFile, context, curTrack);
						{
							writeAtomMDHD(randomFile, context, curTrack);
							writeAtomMDIAHDLR(randomFile, context, curTrack);
							writeStartMINF(randomFile, context, curTrack);
							{
								// The media header depends on the type: vmhd for video, smhd for
								// audio, nmhd for data. Other types get none.
								switch(curTrack.getTrackType())
								{
								case 0:	// video
									writeAtomMINFVMHD(randomFile, context, curTrack);
									break;
								case 1:	// audio
									writeAtomMINFSMHD(randomFile, context, curTrack);
									break;
								case 2:	// data
									writeAtomMINFNMHD(randomFile, context, curTrack);
									break;
								}

								writeAtomMINFDINF(randomFile, context, curTrack);							
								writeStartSTBL(randomFile, context, curTrack);
								{
									// The tables go out in order stsd, stts, ctts, stsc, stsz,
									// co64; stss is added last, for video only.
									writeAtomSTSD(randomFile, context, curTrack, curTrackIndex);
									writeAtomSTTS(randomFile, context, curTrack);
									writeAtomCTTS(randomFile, context, curTrack);
									writeAtomSTSC(randomFile, context, curTrack);									
									writeAtomSTSZ(randomFile, context, curTrack);
									writeAtomSTCO(randomFile, context, curTrack);

									if(curTrack.isVideo())
									{
										writeAtomSTSS(randomFile, context, curTrack);
									}									
								}

								writeStopSTBL(randomFile, context, curTrack);
							}
							writeStopMINF(randomFile, context, curTrack);
						}
						writeStopMDIA(randomFile, context, curTrack);
					}
					writeStopTRAK(randomFile, context, curTrack);

					// only tracks that were written are counted
					curTrackIndex++;
				}
			}

			writeStopMOOV(randomFile, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeMOOVAtom["+context.getOutPath()+"]: "+e.toString());
		}
	}	
	
	public static void extractMP3CodecInfoFromPacket(byte[] inData, QTWriterContextTrack track)
	{
		try
		{
			// Drops the first byte, a one-byte tag header, and parses the rest as an MP3 frame for
			// sample rate and channels. An empty input gives a negative array size, which the
			// catch logs.
			int inpos = 1;
			int inlen = inData.length-inpos;
			byte[] newAudioPacketData = new byte[inlen];
			System.arraycopy(inData, inpos, newAudioPacketData, 0, newAudioPacketData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(newAudioPacketData);
			track.addCodecConfig(codecConfig);
			
			// Sample type 2 makes writeAtomSTSD build a ".mp3" entry.
			track.setSampleType(2);	// mp3

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils: MP3: audioCodecStreamRate:"+codecConfig.getAudioSampleRate()+" audioCodecChannels:"+codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.extractAACCodecInfoFromStream["+track.getContext().getOutPath()+"]: "+e.toString());
		}		
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long lastMillisecondsInOutput)
	{
		try
		{
			int audioTagHeaderLength = 2;

			AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(lastMillisecondsInOutput);
			// The packet is the audio config in effect at lastMillisecondsInOutput. It must hold
			// the 2-byte tag header plus at least 2 config bytes, and otherwise nothing is added.
			if(audioConfigPacket != null && audioConfigPacket.getSize() >= audioTagHeaderLength+2)
			{
				byte[] audioPacketData = audioConfigPacket.getData();
				byte[] newAudioPacketData = new byte[audioPacketData.length-audioTagHeaderLength];
				// The bytes after the tag header are stored as the AAC config that writeAtomSTSD
				// places in the esds decoder-specific info.
				System.arraycopy(audioPacketData, audioTagHeaderLength, newAudioPacketData, 0, newAudioPacketData.length);

				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(newAudioPacketData);
				track.addCodecConfig(codecConfig);
				
				track.setSampleType(1);	// aac

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils: AAC: audioCodecStreamRate:"+codecConfig.getAudioSampleRate()+" audioCodecChannels:"+codecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.extractAACCodecInfoFromStream["+track.getContext().getOutPath()+"]: "+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long lastMillisecondsInOutput)
	{
		try
		{
			int videoTagHeaderLength = 5;

			AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(lastMillisecondsInOutput);
			// The packet is the video config in effect at lastMillisecondsInOutput. It must be at
			// least as long as the 5-byte tag header; exactly 5 bytes gives an empty config.
			if(videoConfigPacket != null && videoConfigPacket.getSize() >= videoTagHeaderLength)
			{
				byte[] videoPacketData = videoConfigPacket.getData();
				byte[] newVideoPacketData = new byte[videoPacketData.length-videoTagHeaderLength];
				System.arraycopy(videoPacketData, videoTagHeaderLength, newVideoPacketData, 0, newVideoPacketData.length);

				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				// The bytes after the tag header become the avcC payload written by writeAtomSTSD,
				// and sample type 0 selects the avc1 entry.
				codecConfig.setH264CodecConfig(newVideoPacketData);
				track.addCodecConfig(codecConfig);
				
				track.setSampleType(0);	// avc1
				
				H264CodecConfigInfo h264CodecConfigInfo = codecConfig.getH264CodecConfigInfo();
				if(h264CodecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug("QTWriterUtils: H264: "+h264CodecConfigInfo.toString());
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.extractH264CodecInfoFromStream["+track.getContext().getOutPath()+"]: "+e.toString());
		}
	}	
}
