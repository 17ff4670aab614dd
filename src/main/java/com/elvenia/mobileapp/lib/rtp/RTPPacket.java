/*
 * Holds one RTP packet as a byte buffer plus the header fields decoded from it or destined for it.
 * The create*packet builders make outgoing packets: they size the buffer and keep header values in
 * fields, InitRTPHeader writes those fields into the first 12 bytes, and Setpayload and Setmarker
 * fill in the rest. The createRTPPacket overloads make incoming packets: they copy the received
 * bytes and parse version, payload type, sequence, SSRC, timestamp and payload offset from the
 * header. Packets are ordered by an extended sequence set from outside, compared as unsigned
 * 64-bit values.
 */
package com.elvenia.mobileapp.lib.rtp;

import android.support.annotation.NonNull;

public class RTPPacket implements Comparable<RTPPacket>
{
    /**
     * Size of the fixed RTP header with no CSRC list and no extension. The outgoing builders and
     * Setpayload assume exactly this header length.
     */
    public static final int RTP_PACKET_MIN_HEADER_SIZE = 12;

   // Rtp Info.
   private     int         m_iVersion = 0;              // rtp version info. 2-bit
   private     boolean     m_bAccessPoint = false;
   private     long        m_lPayloadType;             // payload format. 7-bit
   private     long        m_lSyncSource;              // Synchronisation source ID. 4-bytes
   private     int         m_iSequenceNumber;          // 16-bits
   /**
    * Set only through setExtendedSequence and used as the key in compareTo, so packets left at the
    * default 0 all compare equal.
    */
   private     long        m_lExtendedSequence;
   private     long        m_lTimestamp;               // RTP timestamp
   private     long        m_lPresentationTimeStamp;   // presentation timestamp

   private     long        m_iNTPTimeSec = 0;           // NTP time: seconds
   private     long        m_iNTPTimeFracSec  = 0;      // NTP time: fractional seconds

   /**
    * Stays 0 for packets from the outgoing builders and for chat packets, because only header
    * parsing sets it.
    */
   private     int         m_payloadOffset = 0;
   private     byte[]      m_Data;

   // Internal Info.
   private     long        m_lRtpClockRate = 0;        // rtp clock rate
   private     long        m_lExtendedTimeStamp;       // extended timestamp
   private     int         m_iExtTimeStamp;            // int version of the timestamp read from the header

   private     long        m_lReceiptTime;             // time RTP packet received
   private     int         m_iSize;                    // size of entire packet
   private     int         m_iPayloadSize;             // size of payload, i.e. RTP header removed.

   /**
    * constructor. use the static creators.
    */
   private RTPPacket()
   {}

   private RTPPacket(long aTimeStamp, int aReceiptTime, int asequence, int aformat, int async_src, int aPayload)
   {
       m_lTimestamp =aTimeStamp;
   }

    /**
     * Builds an outgoing packet with 12 header bytes ahead of aPayloadSize payload bytes. The
     * header values go only into fields, so InitRTPHeader must run before the bytes are used, and
     * only the low 16 bits of the sequence reach the buffer.
     */
    public static RTPPacket createpacket( long aTimeStamp, long aReceiptTime, long asequence, int aformat,
                                   long asyncsource, int aPayloadSize)
    {
        RTPPacket result = new RTPPacket();
        result.m_lTimestamp = aTimeStamp;
        result.m_lReceiptTime = aReceiptTime;
        result.m_iSequenceNumber = (int)asequence;
        result.m_iSize = RTP_PACKET_MIN_HEADER_SIZE + aPayloadSize;
        result.m_Data = new byte[RTP_PACKET_MIN_HEADER_SIZE + aPayloadSize];
        result.m_lSyncSource = asyncsource;
        result.m_iPayloadSize = aPayloadSize;
        result.m_lPayloadType = aformat;

        return result;
    }

    /**
     * Works like createpacket, but the size passed in already includes the 12-byte header; for
     * example 1412 gives a 1400-byte payload, and anything below 12 gives a negative payload size.
     */
    public static RTPPacket createpacketWithRTPHeader( long aTimeStamp, long aReceiptTime, long asequence, int aformat,
                                    long asyncsource, int aPayloadSizewithRTPHeader)
    {
        RTPPacket result = new RTPPacket();
        result.m_lTimestamp = aTimeStamp;
        result.m_lReceiptTime = aReceiptTime;
        result.m_iSequenceNumber = (int)asequence;
        result.m_iSize = aPayloadSizewithRTPHeader;
        result.m_Data = new byte[aPayloadSizewithRTPHeader];
        result.m_lSyncSource = asyncsource;
        result.m_iPayloadSize = aPayloadSizewithRTPHeader - RTP_PACKET_MIN_HEADER_SIZE;
        result.m_lPayloadType = aformat;

        return result;
    }

    /**
     * Builds a packet with no header: buffer, size and payload size all equal aPayloadSize.
     * InitRTPHeader and Setpayload both assume a 12-byte header, so they don't fit this layout.
     */
    public static RTPPacket createChatpacket( long aTimeStamp, long aReceiptTime, long asequence, int aformat,
                                               long asyncsource, int aPayloadSize)
    {
        RTPPacket result = new RTPPacket();
        result.m_lTimestamp = aTimeStamp;
        result.m_lReceiptTime = aReceiptTime;
        result.m_iSequenceNumber = (int)asequence;
        result.m_iSize =  aPayloadSize;
        result.m_Data = new byte[aPayloadSize];
        result.m_lSyncSource = asyncsource;
        result.m_iPayloadSize = aPayloadSize ;
        result.m_lPayloadType = aformat;

        return result;
    }

   /**
    * Copies data[offset, offset+length) into a buffer the packet owns and then parses the header
    * from that copy. length must be at least 12, and must also cover any CSRCs and extension
    * header, or parsing indexes past the buffer.
    */
   public static RTPPacket createRTPPacket(long aReceiptTime, byte[] data, int offset, int length)
   {
      RTPPacket   result = new RTPPacket();
      result.m_Data = new byte[length];                  // copy in the data and tidy up
      System.arraycopy(data, offset, result.m_Data, 0, length);

      result.m_lReceiptTime = aReceiptTime;

      result.m_payloadOffset = result.InitFromBuffer();
      result.m_iPayloadSize = length - result.m_payloadOffset;
      result.m_iSize = length;

      return result;
   }

    /**
     * Allocates pktlength bytes but copies only length of them, so length must not exceed
     * pktlength. Bytes past length stay zero, and both sizes come from pktlength.
     */
    public static RTPPacket createRTPPacket(long aReceiptTime, int pktlength, byte[] data, int offset, int length)
    {
        RTPPacket   result = new RTPPacket();
        result.m_Data = new byte[pktlength];                  // copy in the data and tidy up
        System.arraycopy(data, offset, result.m_Data, 0, length);

        result.m_lReceiptTime = aReceiptTime;

        result.m_payloadOffset = result.InitFromBuffer();
        result.m_iPayloadSize = pktlength - result.m_payloadOffset;
        result.m_iSize = pktlength;

        return result;
    }

    public static RTPPacket createRTPPacket(long aReceiptTime, int pktlength, byte[] data, int offset, int length,int chatChannel)
    {
        RTPPacket   result = new RTPPacket();
        result.m_Data = new byte[pktlength];                  // copy in the data and tidy up
        System.arraycopy(data, offset, result.m_Data, 0, length);

        result.m_lReceiptTime = aReceiptTime;
        // On the chat path no header is parsed, so version, payload type, SSRC, sequence and
        // timestamp keep their default of 0.
        if(chatChannel ==  -1)
        {
            // chat data has no RTP header: the whole packet is payload
            result.m_payloadOffset = 0;
            result.m_iPayloadSize = pktlength;
        }
        else
        {
            result.m_payloadOffset = result.InitFromBuffer();
            result.m_iPayloadSize = pktlength - result.m_payloadOffset;
        }
        result.m_iSize = pktlength;

        return result;
    }

    public void setNTPTime(long ntpTimeSec, long ntpTimeFracSec)
    {
        m_iNTPTimeSec = ntpTimeSec;
        m_iNTPTimeFracSec = ntpTimeFracSec;
    }

    public long getNTPTimeSec()
    {
        return m_iNTPTimeSec;
    }

    public long getNTPTimeFracSec()
    {
        return m_iNTPTimeFracSec;
    }

    /**
     * Parses the header in network byte order and returns the payload offset, filling version,
     * payload type, SSRC, sequence and both timestamp fields along the way. For a first byte of
     * 0x80 the version is (0x80 & 0xc0) >> 6 = 2.
     */
    private int InitFromBuffer()
    {
        int     sequence,
                payloadOffset;

        m_iVersion = m_Data[0] & 0xff;
        m_iVersion = (m_iVersion & 0xc0) >> 6;

        // The mask drops the marker bit, leaving only the 7-bit payload type.
        m_lPayloadType = m_Data[1] & 0x7f;

        // Bytes 8-11 are the SSRC.
        m_lSyncSource = (m_Data[8] & 0xff) << 24  |  (m_Data[9] & 0xff) << 16  |  (m_Data[10] & 0xff) << 8  | m_Data[11] & 0xff;

        sequence = m_Data[2] & 0xff;
        m_iSequenceNumber = sequence << 8  |  m_Data[3] & 0xff;

        // Example: a CSRC count of 2 plus an extension whose length field is 3 gives 12 + 2*4 + (4
        // + 3*4) = 36.
        payloadOffset = RTP_PACKET_MIN_HEADER_SIZE + (ContributingSourceCount() * 4) + HeaderExtensionCount();

        extractTimeStamp();

        return payloadOffset;
    }

    /**
     * The low four bits of byte 0 are the CSRC count, 0 to 15, and each CSRC takes 4 bytes.
     */
    private int ContributingSourceCount()
    {
        return (m_Data[0]) & 0x0f;
    }

    // return the size in bytes of the RTP header extension, including its 4-byte header. zero if no extension
    private int HeaderExtensionCount()
    {
        int numberOfExtensionData;

        numberOfExtensionData = 0;

        // Bit 0x10 of byte 0 flags an extension. Its header sits right after the CSRC list, and
        // bytes 2-3 of that header give the body length in 32-bit words.
        if( (m_Data[0] & 0x10) == 0x10)
        {
            int extOffset = RTP_PACKET_MIN_HEADER_SIZE + (ContributingSourceCount() * 4);
            numberOfExtensionData  = 4 + 4 * (((m_Data[extOffset + 2] & 0xff) << 8) | (m_Data[extOffset + 3] & 0xff));
        }

        return numberOfExtensionData;
    }

    /**
     * Reads bytes 4-7 as an unsigned big-endian 32-bit value, first lifting each signed byte into
     * 0..255 by adding 256 when it is negative. Bytes FF 00 00 01 give 4278190081 in the long
     * field and -16777215 in the int field.
     */
    private long extractTimeStamp()
    {
        long timestamp;

        timestamp = 0x00;
        long  t1, t2, t3, t4;

        t1 = m_Data[4];
        t1 = t1 < 0 ? t1+256 : t1;
        t2 = m_Data[5];
        t2 = t2 < 0 ? t2+256 : t2;
        t3 = m_Data[6];
        t3 = t3 < 0 ? t3+256 : t3;
        t4 = m_Data[7];
        t4 = t4 < 0 ? t4+256 : t4;


        timestamp = t1 << 24 | t2 << 16 | t3 << 8 | t4;

        m_iExtTimeStamp = (int)timestamp;                  // store int version for decode sessions
        m_lTimestamp = timestamp;                          // store long version

        return timestamp;
    }

   public int TimeStamp_int()
   {
      return m_iExtTimeStamp;
   }

   public int Size()
   {
      return m_iSize;
   }

   /**
    * Writes the builder fields into the 12-byte header. Byte 0 becomes 0x80 (version 2, no
    * padding, extension or CSRCs) and byte 1 is cleared, which erases any marker set earlier, so
    * call Setmarker after this. Values changed with SetTimeStamp(long) or SetSyncSource(long)
    * reach the buffer only through a later call here.
    */
   public void InitRTPHeader()
   {
      m_Data[0] = (byte) 0x80;
      m_Data[1] = (byte) 0x00;

      SetSequence(m_iSequenceNumber);
      SetPayloadFormat((int) m_lPayloadType);
      SetSyncSource();
      SetTimeStamp();
   }

   public void FormatReceivedRTPData()
   {

   }

   /**
    * Writes the low 16 bits big-endian: 70000 (0x11170) goes out as 0x11 0x70, which reads back as
    * 4464.
    */
   private void SetSequence(int aSequence)
   {
      m_Data[2] = (byte)((aSequence >> 8) & 0xff);
      m_Data[3] = (byte)(aSequence & 0xff);
   }

   private void SetPayloadFormat(int aFormat)
   {
      // aFormat must stay within 0..127, because a larger value would carry into the marker bit.
      m_Data[1] = (byte)((m_Data[1] & 0x80) + aFormat); // keep the marker bit
   }

   private void SetTimeStamp()
   {
      m_Data[4] = (byte)(( m_lTimestamp >> 24 ) & 0xff);
      m_Data[5] = (byte)(( m_lTimestamp >> 16 ) & 0xff);
      m_Data[6] = (byte)(( m_lTimestamp >>  8 ) & 0xff);
      m_Data[7] = (byte)(m_lTimestamp & 0xff);
   }

   private void SetSyncSource()
   {
      m_Data[8]  = (byte)(( m_lSyncSource >> 24 ) & 0xff);
      m_Data[9]  = (byte)(( m_lSyncSource >> 16 ) & 0xff);
      m_Data[10] = (byte)(( m_lSyncSource >>  8 ) & 0xff);
      m_Data[11] = (byte)( m_lSyncSource & 0xff);
   }


   public long SyncSource()
   {
      return m_lSyncSource;
   }

   public void SetSyncSource(long aSyncSource)
   {
      m_lSyncSource = aSyncSource;
   }

   public int SequenceNum()
   {
      return m_iSequenceNumber;
   }

   public long GetTimeStamp()
   {
      return m_lTimestamp;
   }

   public void SetTimeStamp( long aTimeStamp )
   {
      m_lTimestamp = aTimeStamp;
   }

   public long getReceiptTime()
   {
      return m_lReceiptTime;
   }

   public void SetReceiptTime(long aReceiptTime)
   {
      m_lReceiptTime = aReceiptTime;
   }

   public long Format()
   {
      return m_lPayloadType;
   }

   public byte[] data()
   {
      return m_Data;
   }

   public int Version()
   {
      return m_iVersion;
   }

   /**
    * Sets or clears only the top bit of byte 1, leaving the payload type bits as they are. The
    * buffer must hold at least 2 bytes.
    */
   public void Setmarker(boolean aMarker)
   {
      if( aMarker == true )
      {
         m_Data[1] = (byte)(m_Data[1] | 0x80);
      }
      else
      {
         m_Data[1] = (byte)(m_Data[1] & ~0x80);
      }
   }

   public boolean Marker()
   {
      return (m_Data[1] & 0x80) == 0x80;
   }

   public void SetAccessPoint(boolean aAP)
   {
      m_bAccessPoint = aAP;
   }

   public boolean AccessPoint()
   {
      return m_bAccessPoint;
   }

   public int PayloadSize()
   {
      return m_iPayloadSize;
   }

   /**
    * Sets rtp payload content
    *
    * @param aInput payload
    * @param aSize payload size
    */
   public void Setpayload(byte[] aInput, int aSize)
   {
       // Always copies to offset 12, so it suits only packets without CSRCs or extension, and
       // aSize must fit in the buffer length minus 12.
       System.arraycopy(aInput, 0, m_Data, RTP_PACKET_MIN_HEADER_SIZE, aSize);
   }

   public void setExtendedRtpTimeStamp(long aExtendedTimeStamp)
   {
      m_lExtendedTimeStamp = aExtendedTimeStamp;
   }

   public long GetExtendedTimeStamp()
   {
      return m_lExtendedTimeStamp;
   }

   // offset of the payload within the packet data
   public int PayloadOffset()
   {
      return m_payloadOffset;
   }

   public void setExtendedSequence(long aValue)
   {
      m_lExtendedSequence = aValue;
   }

   public long getExtendedSequence()
   {
      return m_lExtendedSequence;
   }

   public long getClockRate()
   {
      return m_lRtpClockRate;
   }

   public void setRtpClockRate(long rtpClockRate)
   {
      m_lRtpClockRate = rtpClockRate;
   }

   public long getPresentationTimeStamp()
   {
      return this.m_lPresentationTimeStamp;
   }

   public void setPresentationTimeStamp(long presentationTimeStamp)
   {
      this.m_lPresentationTimeStamp = presentationTimeStamp;
   }

   /**
    * Orders packets by the extended sequence, not the 16-bit header sequence, so
    * setExtendedSequence must be called on both packets first.
    */
   @Override
   public int compareTo(@NonNull RTPPacket another) {
      long sequence1 = this.getExtendedSequence();
      long sequence2 = another.getExtendedSequence();

      return compareSequenceNumbers(sequence1, sequence2);
   }

   // Compares two sequence numbers as unsigned values.
   // Returns: 0 if equal, -1 if a < b, +1 if a > b
   public static int compareSequenceNumbers(long seq1, long seq2)
   {
      // Starts at +1, which is the answer whenever the values differ and seq1 is not unsigned-less
      // than seq2.
      int     result = 1;

      if( seq1 == seq2 )
         result = 0;

      else if ( isLessThanUnsigned(seq1, seq2) == true )
         result = -1;

      return result;
   }

   // Unsigned less-than comparison of two longs.
   private static boolean isLessThanUnsigned(long n1, long n2)
   {
      boolean comp;
      comp = n1 < n2;
      // When both values have the same sign, signed order equals unsigned order. When exactly one
      // is negative, that one has the top bit set and is the larger unsigned value, so the result
      // flips: n1 = -1 and n2 = 1 compare less as signed but not less as unsigned.
      if (n1 < 0L != n2 < 0L) {
         comp = !comp;
      }

      return comp;
   }
}
