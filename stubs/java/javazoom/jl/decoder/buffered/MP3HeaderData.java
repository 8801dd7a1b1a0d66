// Stand-in for the MP3 header state of the buffered JLayer decoder (not served by any registry): the fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	int version = 0;
	int layer = 0;
	int protectionBit = 0;
	int bitrateIndex = 0;
	int sampleFrequency = 0;
	int paddingBit = 0;
	int mode = 0;
	int syncHeader = 0;
}
