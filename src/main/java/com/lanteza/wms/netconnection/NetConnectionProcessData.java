/*
 * Reassembles chunked protocol messages from bytes read on a connection, feeding audio, video and
 * data payloads into media streams, handling control messages in place, and assembling command,
 * data and shared object messages into RequestFunction objects that are sent to
 * NetConnectionProcessFunctions. State that spans calls lives on the connection: unparsed tail
 * bytes, partly assembled functions, per-chunk-stream AMFObj header state and the receive chunk
 * size. Each call prepends the stored tail and restores the partial functions, then parses chunks
 * until the input ends or a chunk is incomplete. Afterwards it stores the new tail and the
 * still-partial functions back on the connection.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

/**
 * Holds no state of its own; everything that must survive between reads is kept on the
 * INetConnection passed in.
 */
public class NetConnectionProcessData
{
    /**
     * The caller's requests list gets the restored partial functions and each new function with a
     * positive size. Functions dispatched on their last chunk are removed from it, and partial
     * ones are moved back to the connection before returning.
     */
    @SuppressWarnings("unchecked")
    public static void processNextRequest(INetConnection connection, ByteBuffer buf, int bytesReadActual, int bytesRead, List requests)
    {
        try
        {
            int dataOffset = 0;
            int dataLen = 0;
            int endBytesRead = 0;

            byte data[] = null;
            int dataIndex = 0;
            int bytesLeft = 0;
            int bytesReadCopy = 0;
            AMFObj amfo = null;

            // Left-over bytes are cleared here and set again at the end only if parsing stops
            // partway through a chunk, so the same bytes are never parsed twice.
            byte[] leftOverData = connection.getLeftOverData();
            connection.clearLeftOverData();
            
            if(leftOverData != null)
            {
            	// The new bytes are taken as the last bytesRead bytes before the buffer limit.
            	// Example: limit 1000, bytesRead 200, 30 left-over bytes gives a 230-byte array
            	// with left-over at 0..29 and buffer bytes 800..999 at 30..229.
            	bytesReadCopy = leftOverData.length + bytesRead;
            	data = new byte[bytesReadCopy];
            	System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
            	buf.position(buf.limit() - bytesRead);
            	buf.get(data, leftOverData.length, bytesRead);
            }
            else
            {
                bytesReadCopy = bytesRead;
            	// Where possible the buffer's backing array is used without copying; array() can
            	// throw for buffers without one, which falls through to the copy below.
            	try	{
                	data = buf.array();
                    // Here bytesReadCopy becomes an end index rather than a length. Example: limit
                    // 1000, bytesRead 200 gives dataOffset 800 and bytesReadCopy 1000.
                    dataOffset = buf.limit() - bytesRead;
                    bytesReadCopy += dataOffset;
            	}
            	catch(Exception e) {}
            	if(data == null) {
            		data = new byte[bytesRead];
                	buf.position(buf.limit() - bytesRead);
                	buf.get(data);
            	}
            }
            
            // dataIndex starts at the first unparsed byte and bytesReadCopy is the exclusive end
            // for every bounds check below.
            dataIndex = dataOffset;
            bytesLeft = bytesReadCopy - dataOffset;

            // Functions being assembled, keyed by chunk stream number; seeded with the partials
            // saved by the previous call, which also go back into requests.
            Map reqFuncMap = new HashMap();
            Map<Integer, RequestFunction> partialFunctions = connection.getPartialFunctions();
            for (Integer key : partialFunctions.keySet())
            {
            	reqFuncMap.put(key, partialFunctions.get(key));
            	requests.add(partialFunctions.get(key));
            }
			connection.clearPartialFunctions();
            
			List reqAMFObjs = connection.getReqAMFObjs();			
			MediaStreamMap mediaStreams = connection.getStreams();
			int receiveChunkSize = connection.getReceiveChunkSize();
			// amfoStreamId caches which chunk stream amfo belongs to, and strmSrc caches which
			// message stream mediaStream was looked up for, so consecutive chunks skip the
			// lookups.
			int amfoStreamId = -1;
			int strmSrc = -1;
			IMediaStream mediaStream = null;
			int type = -1;
			// Makes sure close() is called at most once per call even if several errors are found.
			boolean closeConnection = false;
			IMediaStream targetMediaStream = null;
			
			while(true)
            {
                // Start of this chunk; every incomplete-data exit resets dataIndex here so the
                // whole chunk is kept as left-over and reparsed next time.
                int ls = dataIndex;
          	  
                // Parse the header size and store it locally
                switch (data[dataIndex] & 0xC0)
                {
                // big header
                case 0x00:
                    // The top two bits of the first byte choose the header length counted from
                    // that byte: 12 holds 3 timestamp, 3 length, 1 type and 4 stream-id bytes; 8
                    // drops the stream id; 4 keeps only the timestamp; 1 is the bare first byte.
                    dataOffset = 12;
                    break;

                // medium header
                case 0x40:
                    dataOffset = 8;
                    break;

                // small header
                case 0x80:
                    dataOffset = 4;
                    break;

                // smallest header
                case 0xC0:
                    dataOffset = 1;
                    break;

                // error
                default:
                    // The masked value has only four possible results, all handled above, so this
                    // branch cannot be reached.
                    String hex = Integer.toHexString(0x000000FF & data[dataIndex]);
                    WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("Bad header:"+hex + " offset:" + dataIndex);
                    if(!closeConnection)
                    {
                    	connection.close();
                    	closeConnection = true;
                    }
            }

              // get the obj number off the header
              dataLen = 0;

              // less than 64
              int oNumber = 0x3F & data[dataIndex];

              // Low six bits 0 or 1 mean the chunk stream number continues in one or two following
              // bytes, giving numbers from 64 upward. Example: first byte 0x01 gives dataLen 2 and
              // oNumber = 64 plus the value of the next two bytes.
              if (oNumber <= 1)
              {
                  dataIndex++;
                  dataLen = oNumber + 1;

                  if (dataIndex + dataLen > bytesReadCopy)
                  {
                      dataIndex = ls;
                      break;
                  }

                  oNumber = 64 + BufferUtils.byteArrayToInt(data, dataIndex, dataLen, true);

                  // Leaves dataIndex on the last id byte, so the increment at the header start
                  // steps past it exactly as in the one-byte case.
                  dataIndex += dataLen - 1;
              }

              if (amfoStreamId != oNumber)
              {

                  // reqAMFObjs is indexed by chunk stream number and padded with nulls so set()
                  // can reach the index. Each AMFObj keeps the last header fields, which shorter
                  // headers inherit.
                  amfo = oNumber < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(oNumber) : null;

                  if (amfo == null)
                  {
                      amfo = new AMFObj(oNumber, connection.getObjectEncoding());
                      while (reqAMFObjs.size() <= oNumber)
                      {
                          reqAMFObjs.add(null);
                      }
                      reqAMFObjs.set(oNumber, amfo);
                  }

                  amfoStreamId = oNumber;
              }

              // check if whole header is available
              if (dataIndex + dataOffset + dataLen > bytesReadCopy)
              {
                  dataIndex = ls;
                  break;
              }

              dataIndex++;

              // -1 marks a header without a timestamp field; it is replaced by the stored timecode
              // after the size checks.
              long tStamp = -1;

              // small
              if (dataOffset >= 4)
              {
                  tStamp = BufferUtils.byteArrayToInt(data, dataIndex, 3, false);
                  // A 3-byte value of 0xFFFFFF flags a 4-byte extended timestamp after the header.
                  amfo.setLongTimecode(tStamp == 0xFFFFFF);
                  dataIndex += 3;
              }

              // medium
              if (dataOffset >= 8)
              {
                  endBytesRead = BufferUtils.byteArrayToInt(data, dataIndex, 3, false);
                  dataIndex += 3;
                  amfo.setSize(endBytesRead);
                  amfo.setType(0x000000FF & data[dataIndex]);
                  dataIndex++;
              }

              // large
              if (dataOffset == 12)
              {
                  amfo.setSrc(BufferUtils.byteArrayToInt(data, dataIndex, 4, true));
                  dataIndex += 4;
              }

              // The flag can also be left over from an earlier chunk of the same message, so a
              // 1-byte continuation header still reads the 4 extended bytes; it is cleared when
              // the message completes.
              if (amfo.isLongTimecode())
              {
                  if (dataIndex + 4 > bytesReadCopy)
                  {
                      dataIndex = ls;
                      break;
                  }
                  tStamp = BufferUtils.byteArrayToLong(data, dataIndex, 4, false);
                  amfo.setTimecode(tStamp);
                  dataIndex += 4;
              }
              
              int objSrc = amfo.getSrc();
              type = amfo.getType();
              
              int chunkSize = receiveChunkSize;

              // A header of 4 or more bytes begins a new message, so any bytes still accumulated
              // mean the previous message was cut short, and the connection is closed.
              if (dataOffset >= 4)
              {
            	  if(!amfo.isByteContainerEmpty())
            	  {
            		  WMSLoggerFactory.getLogger(RequestProcessData.class).error("packetSizeReset: "+dataOffset+":"+amfo.getByteContainerLevel());
            		  if(!closeConnection)
            		  {
            			  connection.close();
            			  closeConnection = true;
            			  break;
                    }
            	  }
            	  amfo.setByteContainerLevel(0);
              }

              // Remaining payload of the current message; this chunk carries at most that much.
              // Example: size 300, chunk size 128, 256 already received gives sizeLeft 44, so
              // chunkSize becomes 44.
              int sizeLeft = amfo.getSize() - amfo.getByteContainerLevel();
              if(sizeLeft < 0)
            	{
            		WMSLoggerFactory.getLogger(RequestProcessData.class).error("Bad block size: "+sizeLeft);
                if(!closeConnection)
                {
                	connection.close();
                	closeConnection = true;
                	break;
                }
                
                sizeLeft = 0;
              }

              // trim the current chunk if needed
              if (chunkSize > sizeLeft)
                  chunkSize = sizeLeft;

              // The chunk payload must be fully present before anything is consumed or fed to a
              // stream.
              if (dataIndex + chunkSize > bytesReadCopy)
              {
                  dataIndex = ls;
                  break;
              }

              // For 4- and 8-byte headers the field read is stored as the stream's timecode;
              // 1-byte headers reuse the stored one.
              if (tStamp == -1)
                  tStamp = amfo.getTimecode();
              else if (dataOffset < 12 && !amfo.isLongTimecode()) amfo.setTimecode(tStamp);

              // Absolute timecodes advance only on a message's first chunk, so continuation chunks
              // don't add their delta again.
              boolean firstBlock = amfo.isByteContainerEmpty();
              if (firstBlock)
              {

                  long baseTS = amfo.getAbsTimecode();
                  String baseTSM = "";
                  if (amfo.isLongTimecode())
                  {
                      // An extended timestamp sets the absolute timecode directly.
                      amfo.setAbsTimecodeLong(tStamp);
                      baseTSM = "long";
                  }
                  else if (dataOffset == 12)
                  {
                      long bts = amfo.getAbsTimecode();
                      // bts1 is the part of the absolute timecode above 24 bits, bts2 the low 24
                      // bits.
                      long bts1 = bts & ~0xFFFFFFL;
                      long bts2 = bts & 0x000000FFFFFFL;
					  // absolute timecode just wrapped past 24 bits but the new timecode is from before the wrap
					  if(bts1 > 0 && bts2 <= 250 && tStamp >= 16776966L)
					  {
						  // Example: absolute 0x1000064 (bts1 0x1000000, bts2 100) with new value
						  // 16777000, which is within 250 of the 24-bit maximum, gives nts
						  // 16777000, keeping the time just before the wrap instead of jumping
						  // forward a full 24-bit cycle.
						  long nts = bts1 - 0x1000000 + tStamp;
						  amfo.setAbsTimecodeLong(nts);
						  WMSLoggerFactory.getLogger(RequestProcessData.class).warn("RequestProcessData: timecode backtrack: ovfl:"+bts1+" short:"+bts2+" new:"+tStamp+" adj:"+nts);
						  baseTSM = "weird";
					  }
                      else
                      {
                     	  amfo.setAbsTimecodeShort(tStamp);
                     	  // first timecode
                     	  if(baseTS == 0)
                     	  {
                     		  // With no earlier absolute timecode, the first value also becomes
                     		  // the stream's timecode so later deltas start from it.
                     		  amfo.setTimecode(tStamp);
                     	  }                        
                     	  
                     	  baseTSM = "short";
					  }
                  }
                  else
                  {
                      // 4- and 8-byte headers carry a delta added to the absolute timecode.
                      amfo.incAbsTimecode(tStamp);
                      baseTSM = "inc";
                  }
              }

              // Done after firstBlock was read, so firstBlock still reflects the state before this
              // chunk.
              amfo.incByteContainerLevel(chunkSize);

              boolean lastBlock = amfo.isByteContainerFull();

              if (lastBlock)
              {
            	  // A finished message resets the container so the next chunk on this stream
            	  // starts a new message.
            	  amfo.setByteContainerLevel(0);
                  amfo.setLongTimecode(false);
              }

              // audio (8), video (9) and data (18, 15) messages for a stream
              if ((type == 8 || type == 9 || type == 18 || type == 15) && objSrc > 0)
              {
            	  if(objSrc != strmSrc)
            	  {
            		  // A target stream set on the connection takes over from the lookup by stream
            		  // id; the cast requires the connection to be a NetConnection.
            		  targetMediaStream = ((NetConnection)connection).getTargetStream();
                    mediaStream = targetMediaStream != null ? targetMediaStream : mediaStreams.getStream(connection, objSrc);
                  }
                  if (mediaStream != null)
                  {
                	  strmSrc = objSrc;
                	  int size = amfo.getSize();
                	  // The first chunk opens a packet with the full message size and absolute
                	  // timecode, then each chunk's payload is appended.
                	  if (type == 8)
                      {
                          if (firstBlock)
                          {
                              mediaStream.setAudioSize(size);
                              mediaStream.setAudioTC(amfo.getAbsTimecode());
                              mediaStream.startAudioPacket();
                          }
                          mediaStream.addAudioData(data, dataIndex, chunkSize);
                      }
                      else if (type == 9)
                      {
                          if (firstBlock)
                          {
                              mediaStream.setVideoSize(size);
                              mediaStream.setVideoTC(amfo.getAbsTimecode());
                              mediaStream.startVideoPacket();
                          }
                          mediaStream.addVideoData(data, dataIndex, chunkSize);
                      }
                      else if (type == 18 || type == 15)
                      {
                          if (firstBlock)
                          {
                        	  // Types 18 and 15 also match the function branch below, so these
                        	  // messages both reach the stream and are assembled as functions.
                        	  mediaStream.setDataType(type);
                        	  mediaStream.setDataSize(size);
                			  mediaStream.setDataTC(amfo.getAbsTimecode());
                              mediaStream.startDataPacket();
                          }
                          mediaStream.addDataData(data, dataIndex, chunkSize);
                      }
                      
                      ((NetConnection)connection).incrementMediaInBytes(chunkSize);
				  }
				  else
				  {
					  // Resetting the cache makes the next media chunk try the lookup again.
					  strmSrc = -1;
				  }
              }

              if (type == 8 || type == 9)
              {
            	  // do nothing
              }
              // set chunk size
              else if (type == 1)
              {
            	  // The new size is used at once for later chunks in this call through the local
            	  // copy and kept on the connection for later calls. A value of zero or less
            	  // closes the connection.
            	  int newChunkSize = BufferUtils.byteArrayToInt(data, dataIndex);
            	  if (newChunkSize <= 0)
            	  {
            		  WMSLoggerFactory.getLogger(RequestProcessData.class).error("Bad chunk size: " + newChunkSize);
            		  if(!closeConnection)
            		  {
            			  connection.close();
            			  closeConnection = true;
            			  break;
            		  }
            	  }
            	  else
            	  {
            		  receiveChunkSize = newChunkSize;
            		  connection.setReceiveChunkSize(receiveChunkSize);
            		  
            		  WMSLoggerFactory.getLogger(RequestProcessData.class).debug("setReceiveChunkSize: " + receiveChunkSize);
            	  }
              }
              // bytes read
              else if (type == 3)
              {
            	  int bytesRecvd = BufferUtils.byteArrayToInt(data, dataIndex);
              }
              // user control message
              else if (type == 4)
              {
            	  // The first two bytes give the event type. Type 3 carries a stream id and a
            	  // buffer length, which are turned into a setBufferTime command and run through
            	  // the normal function path with that stream id.
            	  int cmdType = BufferUtils.byteArrayToInt(data, dataIndex, 2);
            	  if(cmdType == 3)
	              {
	                  int strmSrc2 = BufferUtils.byteArrayToInt(data, dataIndex+2, 4);
	                  int bufLen = BufferUtils.byteArrayToInt(data, dataIndex+6, 4);
	                  
					  AMFDataList list = new AMFDataList();
					  list.add(new AMFDataItem("setBufferTime"));
					  list.add(new AMFDataItem(0.0));
					  list.add(new AMFDataItem());
					  list.add(new AMFDataItem((double)bufLen));
					  byte sb[] = list.serialize();                    

					  RequestFunction req = new RequestFunction();
					  req.setSize(sb.length);
					  req.setSrc(strmSrc2);
					  req.setType(20);
					  req.setTimecode(amfo.getAbsTimecode());
					  req.setWmsNumber(oNumber);
					  req.addData(sb, 0, sb.length);
					  
					  List rlist1 = new ArrayList();
					  rlist1.add(req);
					  NetConnectionProcessFunctions.processFunctions(connection, rlist1);
					  
	              }
	              else if(cmdType == 6)
	              {
	                  int strmSrc2 = BufferUtils.byteArrayToInt(data, dataIndex+2, 4);
	                  
	                  // The reply is a fixed prefix followed by the four bytes of the received
	                  // value, most significant first, queued on the connection's response list.
	                  byte rb[] = new byte[] {
	                		  0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07,
	                		  (byte)(0xFF & strmSrc2 >> 24),
	                		  (byte)(0xFF & strmSrc2 >> 16),
	                		  (byte)(0xFF & strmSrc2 >> 8),
	                		  (byte)(0xFF & strmSrc2)};
	                  ResponseFunction resp = new ResponseFunction(connection);
	                  resp.addBytes(rb);

	                  connection.getRespFunctions().add(resp);
	              }
            	  else if(cmdType == 7)
            	  {
            		  // The four bytes after the event type are handed to the ping handling as the
            		  // returned value.
            		  int pongTS = BufferUtils.byteArrayToInt(data, dataIndex+2, 4);
            		  connection.handlePingResult(pongTS, true);
            	  }
            }
            // command, data and shared object messages
            else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
            {
                // Any function already being assembled on this chunk stream.
                RequestFunction req = (RequestFunction)reqFuncMap.get(new Integer(oNumber));

                if(amfo.getSize() <= 0)
                {
                	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("Zero sized function (netConnection): type:"+type+" size:"+amfo.getSize()+" index:"+dataIndex);
                    if(!closeConnection)
                    {
                        connection.close();
                        closeConnection = true;
                        break;
                    }
                }

                // start a new function on the first chunk or when none is pending
                if (req == null || firstBlock)
                {
                    req = new RequestFunction();
                    req.setSize(amfo.getSize());
                    req.setSrc(amfo.getSrc());
                    req.setType(type);
                    req.setTimecode(amfo.getAbsTimecode());
                    req.setWmsNumber(oNumber);
                    reqFuncMap.put(new Integer(oNumber), req);
	                // Zero-sized functions are kept in the map only, never in requests.
	                if(amfo.getSize() > 0) requests.add(req);
                }

                if (req != null)
                {
                    req.addData(data, dataIndex, chunkSize);

                    if (lastBlock)
                    {
                        // A complete function is dispatched at once and removed from both requests
                        // and the map so the next message on this chunk stream starts fresh.
                        List rlist1 = new ArrayList();
                        rlist1.add(req);
                        NetConnectionProcessFunctions.processFunctions(connection, rlist1);
                        requests.remove(req);
                        reqFuncMap.remove(new Integer(oNumber));
                    }
                }
                else
                {
					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("Function missing");
				}
			}

            // Moves past the payload; reaching exactly the end leaves no tail to store.
            dataIndex += chunkSize;

            if(dataIndex >= bytesReadCopy)
            	break;
        }
        
        // Only an early break leaves unparsed bytes, which are kept from the chunk start saved in
        // ls.
        if(dataIndex < bytesReadCopy)
        	connection.setLeftOverData(data, dataIndex, bytesReadCopy - dataIndex);

        // Functions still missing data go back onto the connection under their chunk stream number
        // and out of the caller's list; the next call restores them before parsing.
        Iterator<RequestFunction> it = requests.iterator();
        while(it.hasNext())
        {
        	RequestFunction req = (RequestFunction)it.next();
        	if(req.isPartial())
        	{
        		connection.addPartialFunction(new Integer(req.getWmsNumber()), req);
        		it.remove();
        	}
        }
        
    }
    catch (Exception e)
    {
		// Any exception during parsing logs and closes the connection.
		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("processNextRequest: error: " + e.toString());
        e.printStackTrace();
        connection.close();
    }
    finally
    {
        // The buffer is released on every path, including when data was its backing array.
        buf.release();
    }
}
}
