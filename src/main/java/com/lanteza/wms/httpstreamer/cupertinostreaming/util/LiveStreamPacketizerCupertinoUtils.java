/*
 * Supplies the fixed strings used to build HLS-style M3U8 playlists and media chunk URLs for a
 * live packetizer, plus helpers that turn a stream mode into a chunk file extension, recover a
 * chunk index from its filename, and AES-encrypt a chunk in place. getEncInfo reads a per-stream
 * key file and returns a CupertinoEncInfo, or null when no usable URL and key are found.
 * encryptChunk takes that object and does nothing when it is null, so a stream without a key file
 * passes through unencrypted. The only shared state is the static initProvider flag, which makes
 * the security-provider setup run on the first encryption call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Set to false after the first encryptChunk call that has encryption info, whether or not
	 * adding the provider succeeded, so the setup is not attempted again.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = 
		LiveStreamPacketizerCupertinoUtils.PLAYLISTSTARTSTR + CRLF_STR +
		LiveStreamPacketizerCupertinoUtils.PLAYLISTSTOPSTR;

	public static final String PLAYLISTSTARTSTR = "#EXTM3U";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "#E";
	public static final String PLAYLISTSTREAMINF = "#EXT-X-STREAM-INF"; 

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "{ext}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";	
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * The two placeholders inside this template are meant to be replaced with
	 * ENCMETHODPLACEHOLDERPLACHOLDER and ENCKEYPLACEHOLDERPLACHOLDER values, for example
	 * ENCMETHOD_DEFAULT and the key URL from getEncInfo.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";	
	
	/**
	 * For index 7 and extension ".ts" this expands to "media_7.ts", which chunkFilenameToIndex
	 * turns back into 7.
	 */
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + EXTPLACEHOLDER;
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";	
	
	/**
	 * Mode 2 gives ".mp3", mode 3 gives ".aac", and every other value, including negative ones,
	 * falls back to ".ts".
	 */
	static public String streamModeToFileExtension(int streamMode)
	{
		String extension = ".ts";
		switch(streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				extension = ".mp3";
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				extension = ".aac";
				break;
		}
		return extension;
	}
	
	/**
	 * Returns the index of a chunk based
	 * on the chunk's filename.
	 * 
	 * @param 	filename the chunk filename
	 * @return	an integer representing the
	 * 					chunk's index.
	 */
	static public int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		// The index is the text between the last underscore and the last dot, so "media_12.ts"
		// gives 12, while "media_x.ts", "media12.ts" or "a.b_3" give -1 because parsing fails or
		// the positions are out of order.
		int startPos = filename.lastIndexOf("_");
		if (startPos >= 0)
		{
			int endPos = filename.lastIndexOf(".");
			if (endPos >= 0 && startPos < endPos)
			{
				String tsStr = filename.substring(startPos+1, endPos);
				try {
					index = Integer.parseInt(tsStr);
				}
				catch(Exception e) {}
			}
		}
		return index;
	}
	
	static public void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
		// Init security provider
		if(initProvider)
		{
			// Init crypto
			try
			{
				Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.flushPackets: addBouncyCastleSecurityProvider: " + e.toString());
		    	}
			initProvider = false;
		}	
		
		try
		{
			// The key bytes come from the 32-character hex key decoded in getEncInfo, giving a
			// 16-byte AES-128 key.
			SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), "AES");
			
		//	IV - Uses big endian byte order (most signif first)
			long chunkIndex = chunk.getChunkIndex();
			
		    byte[] iv = new byte[16];
		    // Only the lower eight bytes carry the chunk index, so chunk 5 gets an IV whose first
		    // fifteen bytes are zero and whose last byte is 5, giving each chunk its own IV.
		    BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
		    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			
		//	Encrypt using cipher block chaining based on a key
		    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		    
		    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
		    
		    List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		    
		    List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
		    int bytesRead = 0;
		    int bytesEncrypted = 0;
		    int blockCount = blockList.size();
		    for(int i=0; i<blockCount; i++)
		    {
		    	LiveStreamingCupertinoBlock block = blockList.get(i);
		    	bytesRead += block.getLen();
			    byte[] bytesOut = null;
			    // Only the last block goes through doFinal, which adds the PKCS7 padding, so the
			    // whole chunk is encrypted as one continuous CBC stream across block boundaries.
			    if (i == blockCount-1)
			    {
				    bytesOut = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
			    }
			    else
			    {
			    	bytesOut = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
			    }
			    
			    // update can return null when it has taken in too little input to emit a full
			    // cipher block, so such blocks add nothing to the new list and their bytes come
			    // out with a later block.
			    if (bytesOut != null)
			    {
			    	bytesEncrypted += bytesOut.length;
			    	LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(bytesOut, 0, bytesOut.length);
			    	newBlockList.add(newBlock);
			    }
		    }
		    
		    // The list is replaced only after every block is encrypted; an empty block list is
		    // replaced by another empty list.
		    chunk.setBlockList(newBlockList);
		}
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertinoUtils.encryptChunk: AES-128 encryption: " + e.toString());
			// A chunk that could not be encrypted is emptied, so it is never served in the clear.
			chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
	    }		
	}
	
	static public CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String url = null;
		String key = null;
		byte[] keyBytes = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		// The key file is named after the stream, so a stream "live1" is looked up as
		// "<streamKeyPath>/live1.key".
		File keyFile = new File(streamKeyPath + "/" + streamName + ".key");
		if (keyFile.exists())
		{
			Map<String, String> encKeyData = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			url  = encKeyData.get("url");
			// The URL keys are tried in a fixed order, "url", "uri", then the two
			// cupertinostreaming-aes128 forms, and the first non-null value wins.
			if (url == null)
			{
				url = encKeyData.get("uri");
				if (url == null)
				{
					url  = encKeyData.get("cupertinostreaming-aes128-url");
					if (url == null)
						url = encKeyData.get("cupertinostreaming-aes128-uri");
				}
			}
				
			key = encKeyData.get("key");
			if (key == null)
				key = encKeyData.get("cupertinostreaming-aes128-key");
				
			if (key != null)
			{
				// A valid key is 32 hex characters, which decode to 16 bytes; any other length is
				// only logged and leaves keyBytes null.
				if (key.length() == 32)
				{
					keyBytes = BufferUtils.decodeHexString(key);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.init: Key length incorrect. Must be 16 bytes (32 characters) long ["+keyFile+"]: " + key.length());
				}	
			}
		}
		CupertinoEncInfo ret = null;
		// Both a URL and a valid key must have been found, otherwise null is returned and
		// encryptChunk leaves chunks unencrypted.
		if (url != null && keyBytes != null)
			ret = new CupertinoEncInfo(key,keyBytes, url);
		
		return ret;
	}	
		
}
