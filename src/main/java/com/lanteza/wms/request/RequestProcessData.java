/*
 * Parses a client's incoming bytes as a chunked message stream. Each chunk header picks one of
 * four header sizes from its top two bits and names a chunk stream id. A per-id AMFObj kept in the
 * client's list carries size, type, source and timecodes across chunks. Audio, video and data
 * payloads go to the client's own IMediaStream, chunk-size and control messages change client
 * state or queue replies, and function messages become RequestFunction objects. Bytes cut off
 * mid-chunk and unfinished functions are saved on the client so the next call resumes there.
 */
package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RequestProcessData
{
	/**
	 * Width, in timecode units, of the window on each side of the 24-bit rollover used by the
	 * backtrack check when a 12-byte header arrives.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;

	/**
	 * Logs the error, then removes the client from the vhost by id; removal is skipped when either
	 * argument is null.
	 */
	private static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error("Data format incorrect, killing client connection.");
		if (vhost != null && client != null)
			vhost.removeClient(client.getClientId());
	}

	/**
	 * byteBufferIndex is the first unread offset in the buffer's backing array and byteBufferLen
	 * the count of new bytes. functions receives the RequestFunctions found; ones still incomplete
	 * on return are moved onto the client instead.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuffer, int byteBufferIndex, int byteBufferLen, List functions)
	{
		boolean errFlag = false;
		try
		{
			int neededLen = 0;
			// Left-over state is read and cleared first, so it is stored again only if this call
			// also ends mid-chunk.
			byte left[] = client.getLeftOverData();
			neededLen = client.getLeftOverMissing();
			client.clearLeftOverData();
			byteBuffer.position(0);
			ContentChunk contentChunks[];
			int contentChunkIndex = byteBufferIndex;
			byte buffData[] = byteBuffer.array();
			// Builds one or two chunks to parse. Example: 5 left-over bytes, neededLen 20,
			// byteBufferLen 100 gives chunk 0 as a 25-byte copy holding the finished chunk, and
			// chunk 1 as a view of the buffer from byteBufferIndex+20 to byteBufferIndex+100.
			if(left != null)
			{
				if(neededLen > 0 && neededLen <= byteBufferLen)
				{
					contentChunks = new ContentChunk[neededLen >= byteBufferLen ? 1 : 2];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = left.length + neededLen;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(left, 0, contentChunks[0].myData, 0, left.length);
					System.arraycopy(buffData, contentChunkIndex, contentChunks[0].myData, left.length, neededLen);
					if(contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						// For views myDataLen is an end offset into the shared array, not a
						// length.
						contentChunks[1].myDataLen = byteBufferIndex + byteBufferLen;
						contentChunks[1].myData = buffData;
						contentChunks[1].index = contentChunkIndex + neededLen;
					}
				} else
				{
					// When neededLen is zero or more than the new bytes, everything is joined into
					// one copy starting at index 0 and parsed from the left-over header again.
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = left.length + byteBufferLen;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(left, 0, contentChunks[0].myData, 0, left.length);
					System.arraycopy(buffData, contentChunkIndex, contentChunks[0].myData, left.length, byteBufferLen);
				}

			} else
			{
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				// No left-over: the chunk is a view from byteBufferIndex to
				// byteBufferIndex+byteBufferLen.
				contentChunks[0].myDataLen = byteBufferIndex + byteBufferLen;
				contentChunks[0].myData = buffData;
				contentChunks[0].index = contentChunkIndex;
			}
			// Chunk id to the function still collecting payload during this call.
			Map pendingFunctions = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			Integer k;
			// Partial functions from the last call become pending again and are also put back in
			// functions, so their further data lands in the same object.
			for(Iterator keyIterator = partialFunctions.keySet().iterator(); keyIterator.hasNext(); functions.add(partialFunctions.get(k)))
			{
				k = (Integer)keyIterator.next();
				pendingFunctions.put(k, partialFunctions.get(k));
			}

			client.clearPartialFunctions();
			List amfObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = null;
			MediaStreamMap streams = null;
			appInstance = client.getAppInstance();
			if(appInstance != null)
				streams = appInstance.getStreams();
			// Caps how many payload bytes one chunk carries; a type 1 message can change it in the
			// middle of this call.
			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream stream = null;
			// Source of the last stream looked up, so getStream runs again only when the source
			// changes.
			int streamId = -1;
			AMFObj obj = null;
			int currentAMFObjId = -1;
			int currentAMFObjSrc = -1;
			long currentAMFObjTimecode = 0L;
        for(int currentChunk = 0; currentChunk < contentChunks.length && !errFlag; currentChunk++)
			{
				int index = contentChunks[currentChunk].index;
				byte rawData[] = contentChunks[currentChunk].myData;
				int rawDataLen = contentChunks[currentChunk].myDataLen;
				do
				{
					int dataStart = index;
					neededLen = 0;
					int baseHeaderSize = 1;
					int headerSize = 0;
					// Top two bits pick the header size: 0 gives 12, 0x40 gives 8, 0x80 gives 4,
					// 0xC0 gives 1 byte.
					switch(rawData[index] & 0xc0)
					{
					case 0:
						baseHeaderSize = headerSize = 12;
						break;

					case 64:
						baseHeaderSize = headerSize = 8;
						break;

					case 128:
						baseHeaderSize = headerSize = 4;
						break;

					case 192:
						baseHeaderSize = headerSize = 1;
						break;

					default:
						String verStr = client.getFlashVer();
						if(verStr == null)
							verStr = "unknown";
						String dataSnapshot = "";
						if(dataStart >= 0)
						{
							int dumpBufferLen = 128;
							if(dumpBufferLen > rawDataLen - dataStart)
								dumpBufferLen = rawDataLen - dataStart;
							if(dumpBufferLen > 0)
								dataSnapshot = BufferUtils.encodeHexString(rawData, dataStart, dumpBufferLen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error((new StringBuilder()).append("Bad header (client:").append(client.getClientId()).append(":").append(verStr).append("): (").append(rawData[index] & 0xc0).append(") ").append(dataSnapshot).toString());
						if(!errFlag)
							errFlag = true;
						killConnection(vhost, client);
					}
					// extra bytes of an extended chunk stream id
					int chunkIdHeaderSize = 0;
					// Low six bits are the chunk id; 0 or 1 means one or two more bytes follow,
					// whose value plus 64 is the id. index is left on the last extra byte so the
					// index++ below steps past it.
					int chunkId = rawData[index] & 0x3f;
					if(chunkId <= 1)
					{
						index++;
						int nChunkHeaderSize = chunkId + 1;
						chunkIdHeaderSize += nChunkHeaderSize;
						// The extra id bytes have not all arrived: rewind to the chunk start and
						// stop, saving the rest as left-over with neededLen 0.
						if(index + chunkIdHeaderSize > rawDataLen)
						{
							index = dataStart;
							break;
						}
						chunkId = BufferUtils.byteArrayToInt(rawData, index, nChunkHeaderSize, true);
						chunkId += 64;
						index += nChunkHeaderSize - 1;
					}
					// AMFObjs live in the client's list indexed by chunk id, padded with nulls so
					// chunkId is a valid index, and so survive between calls.
					if(currentAMFObjId != chunkId)
					{
						obj = chunkId >= amfObjs.size() ? null : (AMFObj)amfObjs.get(chunkId);
						if(obj == null)
						{
							obj = new AMFObj(chunkId, client.getObjectEncoding());
							for(; amfObjs.size() <= chunkId; amfObjs.add(null));
							amfObjs.set(chunkId, obj);
						}
						currentAMFObjId = chunkId;
					}
					// The whole base header must be present before any of it is read.
					if(index + baseHeaderSize > rawDataLen)
					{
						index = dataStart;
						break;
					}
					index++;
					long currentTimecode = -1L;
					if(baseHeaderSize >= 4)
					{
						// 3-byte timecode; the value 0xFFFFFF sets the long flag, meaning a 4-byte
						// timecode follows the header. 1-byte headers keep the flag from the id's
						// earlier header.
						currentTimecode = BufferUtils.byteArrayToInt(rawData, index, 3, false);
						obj.setLongTimecode(currentTimecode == 0xffffffL);
						index += 3;
					}
					if(baseHeaderSize >= 8)
					{
						// 8 and 12-byte headers carry the message size and a type byte; 12-byte
						// ones add the 4-byte source.
						int objSize = BufferUtils.byteArrayToInt(rawData, index, 3, false);
						index += 3;
						obj.setSize(objSize);
						obj.setType(0xff & rawData[index]);
						index++;
					}
					if(baseHeaderSize == 12)
					{
						obj.setSrc(BufferUtils.byteArrayToInt(rawData, index, 4, true));
						index += 4;
					}
					if(obj.isLongTimecode())
					{
						if(index + 4 > rawDataLen)
						{
							index = dataStart;
							break;
						}
						currentTimecode = BufferUtils.byteArrayToLong(rawData, index, 4, false);
						index += 4;
					}
					currentAMFObjSrc = obj.getSrc();
					int currentAMFObjType = obj.getType();
					// Payload of this chunk is the smaller of receiveChunkSize and the bytes still
					// missing. Example: size 300, chunk size 128, 256 already held gives 44.
					int currentAMFObjLen = receiveChunkSize;
					// A header of 4 or more bytes starts a new message, so the id must not be
					// halfway through one; the fill level restarts at 0.
					if(baseHeaderSize >= 4)
					{
						if(!obj.isByteContainerEmpty())
						{
							String verStr = client.getFlashVer();
							if(verStr == null)
								verStr = "unknown";
							String dataSnapshot = "";
							if(dataStart >= 0)
							{
								int dumpBufferLen = 128;
								if(dumpBufferLen > rawDataLen - dataStart)
									dumpBufferLen = rawDataLen - dataStart;
								if(dumpBufferLen > 0)
									dataSnapshot = BufferUtils.encodeHexString(rawData, dataStart, dumpBufferLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error((new StringBuilder()).append("packetSizeReset (client:").append(client.getClientId()).append(":").append(verStr).append(")").append(" hs:").append(headerSize).append(" buffer[l/s]:").append(obj.getByteContainerLevel()).append("/").append(obj.getSize()).append(" bytes:").append(dataSnapshot).toString());
							if(!errFlag)
								errFlag = true;
							killConnection(vhost, client);
						}
						obj.setByteContainerLevel(0);
					}
					int remainingLen = obj.getSize() - obj.getByteContainerLevel();
					if(remainingLen < 0)
					{
						String verStr = client.getFlashVer();
						if(verStr == null)
							verStr = "unknown";
						String dataSnapshot = "";
						if(dataStart >= 0)
						{
							int dumpBufferLen = 128;
							if(dumpBufferLen > rawDataLen - dataStart)
								dumpBufferLen = rawDataLen - dataStart;
							if(dumpBufferLen > 0)
								dataSnapshot = BufferUtils.encodeHexString(rawData, dataStart, dumpBufferLen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error((new StringBuilder()).append("Bad block size (client:").append(client.getClientId()).append(":").append(verStr).append("):").append(headerSize).append(":").append(obj.getByteContainerLevel()).append(":").append(dataSnapshot).toString());
						if(!errFlag)
							errFlag = true;
						killConnection(vhost, client);
						remainingLen = 0;
					}
					if(currentAMFObjLen > remainingLen)
						currentAMFObjLen = remainingLen;
					// Payload incomplete: neededLen counts missing bytes and index rewinds so the
					// header is kept too. Example: 128 needed and 50 present gives neededLen 78.
					if(index + currentAMFObjLen > rawDataLen)
					{
						neededLen = currentAMFObjLen - (rawDataLen - index);
						index = dataStart;
						break;
					}
					// -1 means the header had no timecode, so the stored one is reused; otherwise
					// 4 and 8-byte short timecodes are stored for later 1-byte chunks.
					if(currentTimecode == -1L)
						currentTimecode = obj.getTimecode();
					else
					if(baseHeaderSize < 12 && !obj.isLongTimecode())
						obj.setTimecode(currentTimecode);
					// Only the first chunk of a message moves the absolute timecode: set outright
					// when long, set from a 12-byte header with rollover handling, else increased
					// by the delta.
					boolean firstChunk = obj.isByteContainerEmpty();
					if(firstChunk)
					{
						long previousAbsTC = obj.getAbsTimecode();
						String msg = "";
						if(obj.isLongTimecode())
						{
							msg = "long";
							obj.setAbsTimecodeLong(currentTimecode);
						} else
						if(baseHeaderSize == 12)
						{
							// Splits the stored absolute timecode into whole multiples of
							// 0x1000000 and the low 24 bits.
							long overflow = obj.getAbsTimecode();
							long lower = overflow & 0xffffffL;
							overflow &= ~0xffffffL;
							// a short timecode just below the 24-bit rollover right after a rollover is taken as belonging to the previous period
							if(overflow > 0L && lower <= TIMEROLLOVERSLOP && currentTimecode >= 0x1000000L - TIMEROLLOVERSLOP)
							{
								// Example: stored 0x1000064 (low part 100, at most 250) and new
								// 0xFFFFA0 (at least 0xFFFF06) gives 0x1000000 - 0x1000000 +
								// 0xFFFFA0 = 0xFFFFA0.
								long workaround = (overflow - 0x1000000L) + currentTimecode;
								msg = "weird";
								obj.setAbsTimecodeLong(workaround);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn((new StringBuilder()).append("RequestProcessData: timecode backtrack: ovfl:").append(overflow).append(" short:").append(lower).append(" new:").append(currentTimecode).append(" adj:").append(workaround).toString());
							} else
							{
								msg = "short";
								obj.setAbsTimecodeShort(currentTimecode);
								if(previousAbsTC == 0L)
									obj.setTimecode(currentTimecode);
							}
						} else
						{
							msg = "inc";
							obj.incAbsTimecode(currentTimecode);
						}
					}
					obj.incByteContainerLevel(currentAMFObjLen);
					// A full container ends the message; level and long flag reset for the id's
					// next message.
					boolean lastChunk = obj.isByteContainerFull();
					if(lastChunk)
					{
						obj.setByteContainerLevel(0);
						obj.setLongTimecode(false);
					}
					// Audio (8), video (9) and data (18, 15) with a non-zero source go to that
					// stream, but only when the stream's client is this client.
					if((currentAMFObjType == 8 || currentAMFObjType == 9 || currentAMFObjType == 18 || currentAMFObjType == 15) && currentAMFObjSrc > 0)
					{
						if(currentAMFObjSrc != streamId)
							stream = streams == null ? null : streams.getStream(client, currentAMFObjSrc);
						if(stream != null)
						{
							IClient streamClient = stream.getClient();
							if(streamClient != null && streamClient.getClientId() != client.getClientId())
								stream = null;
						}
						if(stream != null)
						{
							streamId = currentAMFObjSrc;
							int obj_size = obj.getSize();
							if(currentAMFObjType == 8)
							{
								// The first chunk opens the stream's packet with the full size,
								// absolute timecode and header size; every chunk then appends its
								// payload.
								if(firstChunk)
								{
									stream.setAudioSize(obj_size);
									stream.setAudioTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
								}
								stream.addAudioData(rawData, index, currentAMFObjLen);
							} else
							if(currentAMFObjType == 9)
							{
								if(firstChunk)
								{
									stream.setVideoSize(obj_size);
									stream.setVideoTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
								}
								stream.addVideoData(rawData, index, currentAMFObjLen);
							} else
							if(currentAMFObjType == 18 || currentAMFObjType == 15)
							{
								if(firstChunk)
								{
									stream.setDataType(currentAMFObjType);
									stream.setDataSize(obj_size);
									stream.setDataTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
								}
								stream.addDataData(rawData, index, currentAMFObjLen);
							}
							if(firstChunk)
							{
								// Estimates bytes on the wire once per message: payload, header
								// and one byte per chunk boundary. Example: size 1000, header 12,
								// chunk size 128 gives 1000 + 12 + 7 = 1019.
								int mediaBytes = obj_size + headerSize + obj_size / receiveChunkSize;
								client.incrementMediaInBytes(mediaBytes);
								stream.incrementMediaInBytes(mediaBytes);
							}
						} else
						{
							streamId = -1;
						}
					}
					// Audio and video stop here; types 18 and 15 also reach the function
					// collection below.
					if(currentAMFObjType != 8 && currentAMFObjType != 9)
						if(currentAMFObjType == 1)
						{
							// The new size takes effect for the chunks still left in this call as
							// well as later calls; a value of zero or less is an error.
							int newReceiveChunkSize = BufferUtils.byteArrayToInt(rawData, index);
							if(newReceiveChunkSize > 0)
							{
								receiveChunkSize = newReceiveChunkSize;
								client.setReceiveChunkSize(receiveChunkSize);
							} else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error((new StringBuilder()).append("Bad chunk size (client:").append(client.getClientId()).append("): ").append(newReceiveChunkSize).toString());
								if(!errFlag)
									errFlag = true;
								killConnection(vhost, client);
							}
						} else
						if(currentAMFObjType == 3)
						{
							int bytesReceived = BufferUtils.byteArrayToInt(rawData, index);
						} else
						if(currentAMFObjType == 4)
						{
							// First two bytes are the control type; each branch reads fixed
							// offsets past them.
							int controlType = BufferUtils.byteArrayToInt(rawData, index, 2);
							if(controlType == 3)
							{
								int streamId2 = BufferUtils.byteArrayToInt(rawData, index + 2, 4);
								int bufferTime = BufferUtils.byteArrayToInt(rawData, index + 6, 4);
								// Buffer time for stream 0 goes to the client; for others a type
								// 20 "setBufferTime" message is built so it is handled like a
								// client call with the stream id as source.
								if(streamId2 == 0)
									client.setBufferTime(bufferTime);
								else
								{
									AMFDataList reply = new AMFDataList();
									reply.add(new AMFDataItem("setBufferTime"));
									reply.add(new AMFDataItem(0.0D));
									reply.add(new AMFDataItem());
									reply.add(new AMFDataItem((double)bufferTime));
									byte buff[] = reply.serialize();
									RequestFunction reqFunc = new RequestFunction();
									reqFunc.setSize(buff.length);
									reqFunc.setSrc(streamId2);
									reqFunc.setType(20);
									reqFunc.setTimecode(obj.getAbsTimecode());
									reqFunc.setWmsNumber(chunkId);
									reqFunc.addData(buff, 0, buff.length);
									functions.add(reqFunc);
								}
							} else
							if(controlType == 6)
							{
								int referenceTime = BufferUtils.byteArrayToInt(rawData, index + 2, 4);
								// The received 4-byte value is written big-endian after fixed
								// bytes and queued as a response to the client.
								byte trueRef[] = {
									2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 
									0, 0, 0, 7, (byte)(0xff & referenceTime >> 24), (byte)(0xff & referenceTime >> 16), (byte)(0xff & referenceTime >> 8), (byte)(0xff & referenceTime)
								};
								ResponseFunction respFunc = new ResponseFunction(client);
								respFunc.addBytes(trueRef);
								client.getRespFunctions().add(respFunc);
							} else
							if(controlType == 7)
							{
								int referenceTime = BufferUtils.byteArrayToInt(rawData, index + 2, 4);
								client.handlePingResult(referenceTime, true);
							}
						} else
						if(currentAMFObjType == 20 || currentAMFObjType == 17 || currentAMFObjType == 18 || currentAMFObjType == 15 || currentAMFObjType == 19 || currentAMFObjType == 16)
						{
							// Function-type messages are gathered per chunk id; a size of zero or
							// less sets the error flag, which ends parsing after this chunk.
							k = new Integer(chunkId);
							RequestFunction reqFunc = (RequestFunction)pendingFunctions.get(k);
							if(obj.getSize() <= 0)
							{
								String verStr = client.getFlashVer();
								if(verStr == null)
									verStr = "unknown";
								String dataSnapshot = "";
								if(dataStart >= 0)
								{
									int dumpBufferLen = 128;
									if(dumpBufferLen > rawDataLen - dataStart)
										dumpBufferLen = rawDataLen - dataStart;
									if(dumpBufferLen > 0)
										dataSnapshot = BufferUtils.encodeHexString(rawData, dataStart, dumpBufferLen);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error((new StringBuilder()).append("Zero sized function (client:").append(client.getClientId()).append(":").append(verStr).append("): type:").append(currentAMFObjType).append(" size:").append(obj.getSize()).append(" index:").append(index).append(":").append(dataSnapshot).toString());
								if(!errFlag)
									errFlag = true;
							}
							// A new function starts when none is pending for this id or a new
							// message begins; it joins functions only when its size is positive.
							boolean startNewFunction = reqFunc == null;
							if(!startNewFunction)
								startNewFunction = firstChunk;
							if(startNewFunction)
							{
								reqFunc = new RequestFunction();
								reqFunc.setSize(obj.getSize());
								reqFunc.setSrc(obj.getSrc());
								reqFunc.setType(currentAMFObjType);
								reqFunc.setTimecode(obj.getAbsTimecode());
								reqFunc.setWmsNumber(chunkId);
								reqFunc.setHeaderSize(headerSize);
								pendingFunctions.put(k, reqFunc);
								if(obj.getSize() > 0)
									functions.add(reqFunc);
							}
							if(reqFunc != null)
							{
								reqFunc.addData(rawData, index, currentAMFObjLen);
								// The last chunk completes the function, so later chunks on this
								// id start a new one.
								if(lastChunk)
									pendingFunctions.remove(k);
							} else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error("Function missing");
								if(!errFlag)
									errFlag = true;
							}
						}
					// Steps past the payload; the loop goes on while bytes remain and no error is
					// set.
					index += currentAMFObjLen;
				} while(index < rawDataLen && !errFlag);
				// Unparsed bytes from the rewind points above are saved with neededLen for the
				// next call.
				if(index < rawDataLen && !errFlag)
					client.setLeftOverData(rawData, index, rawDataLen - index, neededLen);
			}
			// Any error drops all functions found, including those rejoined from the client.
			if(errFlag)
				functions.clear();

			for(Iterator functionIterator = functions.iterator(); functionIterator.hasNext();)
			{
				RequestFunction f = (RequestFunction)functionIterator.next();
				if(f.isPartial())
				{
					// Incomplete functions are stored by chunk id so the next call rejoins them as
					// pending.
					client.addPartialFunction(new Integer(f.getWmsNumber()), f);
					functionIterator.remove();
				}
			}

		}
		catch(Exception e)
		{
			// Any exception drops the functions and removes the client.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error((new StringBuilder()).append("processNextRequest: error: ").append(e.toString()).toString());
			e.printStackTrace();
			functions.clear();
			killConnection(vhost, client);
		}
		finally
		{
			// Released on every exit, so callers must not use the buffer afterwards; view chunks
			// read its array only before this point.
			byteBuffer.release();
		}
	}

	/**
	 * A byte array with a start index and an end offset; copies start at 0, so there the offset
	 * equals the length.
	 */
	public static class ContentChunk
	{

	    public byte myData[];
	    public int myDataLen;
	    public int index;

	    public ContentChunk()
	    {
	        myData = null;
	        myDataLen = 0;
	        index = 0;
	    }
	}

}
