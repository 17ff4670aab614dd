package com.elvenia.mobileapp.lib.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class AACEncodeDecode {
	private static final boolean VERBOSE = true;
	private static final String LOG_TAG = AACEncodeDecode.class.getSimpleName();
	
	private String mediaType = "audio/mp4a-latm";	//advance audio codec
	private MediaCodec mediaCodec;
	
	private BufferedOutputStream outputStream;
	
	public AACEncodeDecode() {
		File f = new File(Environment.getExternalStorageDirectory(), "/mviewRecording/audio_encoded.aac");
		touch(f);
		try {
			// FileOutputStream truncates an existing file, so each instance starts a new
			// recording.
			outputStream = new BufferedOutputStream(new FileOutputStream(f));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		getEncoderNamesForType(mediaType);
		
		try {
			mediaCodec = MediaCodec.createEncoderByType(mediaType);
		} catch (IOException e) {
			e.getMessage();
		}

		
		int []kAACProfiles = {
	            2 /* AAC Low Complexity */,
	            5 /* AAC HE (SBR) */,
	            39 /* AAC ELD */ };
	    int []kSampleRates = {8000,11025,22050,44100,48000};
	    int []kBitRates = {64000,128000};
	    
	    MediaFormat format = MediaFormat.createAudioFormat(mediaType, kSampleRates[3], 1);
	    format.setInteger(MediaFormat.KEY_AAC_PROFILE, kAACProfiles[0]);
	    format.setInteger(MediaFormat.KEY_BIT_RATE, kBitRates[0]);
	    // This overrides the 44100 given to createAudioFormat, so the encoder runs mono at 8000
	    // Hz. That matches profile 2, freqIdx 11 and chanCfg 1 in addADTStoPacket; change both
	    // places together.
	    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, kSampleRates[0]);
	    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
	    
	    mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	    
	    mediaCodec.start();
	}
	
	public void close(){
		try{
			// The codec must be stopped before it is released, and the stream flushed before it is
			// closed.
			drainToEndOfStream();
			mediaCodec.stop();
			mediaCodec.release();
			outputStream.flush();
			outputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private synchronized void drainToEndOfStream() throws IOException {
		int inputBufIndex = mediaCodec.dequeueInputBuffer(-1);
		mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (true) {
			int outputBufIndex = mediaCodec.dequeueOutputBuffer(info, -1);
			if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				codecOutputBuffers = mediaCodec.getOutputBuffers();
				continue;
			}
			if (outputBufIndex < 0) continue;
			if (info.size > 0)
				writeAdtsFrame(codecOutputBuffers[outputBufIndex], info);
			mediaCodec.releaseOutputBuffer(outputBufIndex, false);
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
		}
	}

	private List<String> getEncoderNamesForType(String mime) {
		LinkedList<String> list = new LinkedList<String>();
		
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
	
			if (!info.isEncoder()) {
				continue;
			}
	
			// Only OMX codecs are considered.
			if (!info.getName().startsWith("OMX.")) {
				if(VERBOSE) Log.d(LOG_TAG,"skipping '" + info.getName() + "'.");
				continue;
			}
	
			String[] supportedTypes = info.getSupportedTypes();
	
			for (int j = 0; j < supportedTypes.length; ++j) {
				if (supportedTypes[j].equalsIgnoreCase(mime)) {
					list.push(info.getName());
					break;
				}
			}
		}
	
		return list;
	}

	public synchronized void offerEncoder(short[] input, int nShorts ) {
	    if (VERBOSE) Log.d(LOG_TAG,nShorts+" is coming");
	    try {
	    	int nConsumedShorts = 0;
	        ByteBuffer[] codecInputBuffers  = mediaCodec.getInputBuffers();
	        ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();
	        
	        // submit 
	        while(nConsumedShorts<nShorts) {
	            // A timeout of -1 blocks until an input buffer is free.
	            int inputBufIndex = mediaCodec.dequeueInputBuffer(-1);
	            ByteBuffer buffer = codecInputBuffers[inputBufIndex];
	            buffer.clear();

	            int sampleSize =
	                    buffer.capacity();
	            int nSubmittedShorts = 0;
	            // Each short takes 2 bytes; a buffer is filled to capacity and the rest goes into
	            // further buffers.
	            while(nConsumedShorts<nShorts && (nSubmittedShorts+1)*2<=sampleSize) {
	            	buffer.putShort(input[nConsumedShorts]);
	            	nSubmittedShorts++;
	            	nConsumedShorts++;
	            }
	            if (VERBOSE) Log.d(LOG_TAG,"queued "+(nSubmittedShorts*2)+" bytes of input data.");
	            // Every input buffer is queued with presentation time 0 and no flags.
	            mediaCodec.queueInputBuffer(inputBufIndex, 0, nSubmittedShorts*2, 0, 0);
	        }

	        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	        // A timeout of 0 drains only the output ready now; later output is written on later
	        // calls. A negative index, including the info codes, ends the loop.
	        int outputBufIndex = mediaCodec.dequeueOutputBuffer(info, 0);
	        while (outputBufIndex >= 0) {
	            writeAdtsFrame(codecOutputBuffers[outputBufIndex], info);
	            
	            mediaCodec.releaseOutputBuffer(outputBufIndex, false);
	            outputBufIndex = mediaCodec.dequeueOutputBuffer(info, 0);

	        } 
	        
	    }catch (Throwable t) {
	        t.printStackTrace();
	    }
	} 
	
	/**
	 * Writes the encoded frame in outBuf behind its ADTS header; codec configuration data is not
	 * written.
	 */
	private void writeAdtsFrame(ByteBuffer outBuf, MediaCodec.BufferInfo info) throws IOException {
	    int outBitsSize   = info.size;
	    // The frame length in the ADTS header counts the 7 header bytes, so data is copied
	    // in at offset 7.
	    int outPacketSize = outBitsSize + 7; // 7 is ADTS size
	    outBuf.position(info.offset);
	    outBuf.limit(info.offset + outBitsSize);
	    
	    byte[] data = new byte[outPacketSize]; //space for ADTS header included
	    addADTStoPacket(data,outPacketSize);
	    outBuf.get(data, 7, outBitsSize);
	    // The position is reset to info.offset before the buffer goes back to the codec.
	    outBuf.position(info.offset);
	    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
	    	outputStream.write(data,0,data.length);
	    if (VERBOSE) Log.d(LOG_TAG,data.length+" bytes written");
	}

	/**
	 * Add ADTS header at the beginning of each and every AAC packet.
	 * This is needed as MediaCodec encoder generates a packet of raw
	 * AAC data.
	 *
	 * Note the packetLen must count in the ADTS header itself.
	 * See: http://wiki.multimedia.cx/index.php?title=ADTS
	 *
	 * 	Byte 0
	 * 
	 *  	AAAA AAAA
	 *
	 *  Byte 1
	 *	 
	 * 	AAAA BCCD  
	 * 	
	 * 	     1111 1001 = f9
	 * 
	 *  Byte 2
	 * 
	 *	EEFF FFGH 
	 * 	0110 1100 = 6c
	 *  
	 *  Byte 3
	 * 
	 *	HHIJ KLMM
	 *  0100 0000 + len >> 11
	 *  
	 *  Byte 4 
	 * 
	 * 	MMMM MMMM
	 *  	len >> 3
	 *  
	 * Byte 5
	 * 
	 *	MMMN NNNN
	 *  len << 5 + 0x1F
	 *  
	 * Byte 6
	 * 
	 *  NNOO OOOO
	 *  0xFC 
	 *  
	 *  
	 * A = Sync Word = 0xFFF, all bits must be 1 
	B = MPEG Version, 1 for Mpeg2, 0 for Mpeg4, here 1 
	C = Layer = 0 
	D = protection absent = 1
	E = profile 1 Main profile, 2 LC profile, 3 SSR profile
	F F F F = Mpeg4 Sampling index, here 11  
	G = Private, here 0 
	H = Mpeg4 Channel index, here 1
	I = Originality, set to 0 when encoding, ignore when decoding
	J= Home, set to 0 when encoding, ignore when decoding
	K= Copyrighted id 
	L= Copyright id 
	M M M M M M M M M M M M M = frame length = headers + data
	NNNNNNNNNNN = buffer fullness = hex 7ff for VBR
	OO = no of Aac frame alwaysset to 0which means there are total 1 frame data chunk in the packet
	 */
	 private void addADTStoPacket(byte[] packet, int packetLen) {
	     int profile = 2;  //AAC LC
	     int freqIdx = 11;  //8KHz
	     int chanCfg = 1;  //MPEG-4 Audio Channel Configuration. 1 Channel front-center
	     packet[0] = (byte)0xFF;
	     packet[1] = (byte)0xF9;
	     packet[2] = (byte)(((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
	     // The 13-bit frame length is spread over bytes 3 to 5, so packetLen must stay below 8192.
	     // For 100 bytes, bytes 2 to 5 are 0x6C, 0x40, 0x0C and 0x9F.
	     packet[3] = (byte)(((chanCfg&3)<<6) + (packetLen>>11));
	     packet[4] = (byte)((packetLen&0x7FF) >> 3);
	     packet[5] = (byte)(((packetLen&7)<<5) + 0x1F);
	     packet[6] = (byte)0xFC;
	}
	 
	public void touch(File f){
		try {
		// Creates the file only if it does not exist; an IOException is printed and not thrown.
		if(!f.exists())
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
